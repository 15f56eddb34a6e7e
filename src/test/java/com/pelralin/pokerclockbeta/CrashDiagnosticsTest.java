package com.pelralin.pokerclockbeta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Alone in its class: the handler is installed once per process, with the first Application. */
@RunWith(RobolectricTestRunner.class)
public class CrashDiagnosticsTest {
    @BeforeClass
    public static void platformHandler() {
        // On a device the runtime's own handler is there before the app chains in.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
    }

    @Test
    public void uncaughtExceptionAppearsWithoutItsMessage() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("secret-token", new java.io.IOException("secret-address"));
        });
        crashing.start();
        crashing.join();

        ActivityController<DiagnosticsActivity> page = Robolectric.buildActivity(DiagnosticsActivity.class).setup();
        assertFalse(Host.screen(page.get()).contains("Java 异常：未捕获到记录"));
        Host.button(page.get(), "详细信息").performClick();
        String details = Host.screen(page.get());
        assertTrue(details.contains("java.lang.IllegalStateException\n  at "));
        assertTrue(details.contains("原因：java.io.IOException"));
        assertTrue(details.contains("该次阶段：诊断页 / 尚未测试"));
        assertFalse(details.contains("secret"));
    }
}
