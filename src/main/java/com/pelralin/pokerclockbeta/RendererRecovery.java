package com.pelralin.pokerclockbeta;

/** Single-entry, idempotent rollback of a failed WebView. */
final class RendererRecovery {
    interface Actions {
        void invalidatePage();
        void stopServices();
        void detachView();
        void destroyView();
        void returnToNative();
    }

    /**
     * Volatile so a call on any thread sees termination.
     */
    private volatile boolean terminal;

    boolean isActive() { return !terminal; }

    void runIfActive(Runnable action) { if (!terminal) action.run(); }

    /** Stops further page callbacks without running the recovery actions. */
    void terminate() { terminal = true; }

    /**
     * Marking terminal before the actions means a nested or repeated call returns at once; the
     * steps run once, in this order.
     */
    boolean recover(Actions actions) {
        if (terminal) return true;
        terminal = true;
        actions.invalidatePage();
        actions.stopServices();
        actions.detachView();
        actions.destroyView();
        actions.returnToNative();
        return true;
    }
}
