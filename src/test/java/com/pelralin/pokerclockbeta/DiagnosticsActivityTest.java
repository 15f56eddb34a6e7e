/*
 * Checks that the launcher opens the diagnostics page, that it shows the CrashDiagnostics summary
 * and, after its details button, the details. It also checks that its two start buttons launch
 * MainActivity with the compatibility extra false and then true, and that the page lists that
 * latest start in the matching mode when it resumes.
 */
package com.pelralin.pokerclockbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {
    @Test
    public void launcherShowsReportAndStartsClockInBothModes() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // The package's launch intent must resolve to the diagnostics page, not to the clock.
        assertEquals(DiagnosticsActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<DiagnosticsActivity> page = Robolectric.buildActivity(DiagnosticsActivity.class, launch).setup();
        assertTrue(Host.screen(page.get()).contains(CrashDiagnostics.summary(page.get())));

        Host.button(page.get(), "详细信息").performClick();
        assertTrue(Host.screen(page.get()).contains(CrashDiagnostics.details(page.get())));

        String[] modes = {"普通模式", "兼容模式"};
        String[] buttons = {"开始计时测试", "兼容模式测试"};
        for (int index = 0; index < 2; index++) {
            Host.button(page.get(), buttons[index]).performClick();
            Intent started = shadowOf(page.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(index == 1, started.getBooleanExtra(MainActivity.EXTRA_COMPATIBILITY_MODE, false));
            // Only creating the clock is enough for it to record the start that the resumed page
            // then shows.
            Robolectric.buildActivity(MainActivity.class, started).create();
            // Pausing and resuming makes the page re-read what the clock just recorded.
            page.pause().resume();
            assertTrue(Host.screen(page.get()).contains("最近启动：") && Host.screen(page.get()).contains(" / " + modes[index]));
        }
    }
}
