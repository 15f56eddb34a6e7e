/*
 * Installs the crash handler as soon as the application process is created.
 */
package com.pelralin.pokerclockbeta;

import android.app.Application;

public final class DiagnosticApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashDiagnostics.install(this);
    }
}
