package com.pelralin.pokerclockbeta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs the app in its host, Robolectric (mvn -q test -Dtest=AppLauncher). It installs
 * the app's signing certificate, launches the activity that the manifest's launcher intent names
 * and prints what the screen shows. Then, with the site stand-in running, it presses the start
 * button, lets the document load and prints what the WebView got.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Host.installReleaseCertificate(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("== " + launch.getComponent().getShortClassName() + "\n" + Host.screen(activity));

        try (Host.Program site = Host.Program.site()) {
            Host.button(activity, "开始计时测试").performClick();
            Intent start = shadowOf(activity).getNextStartedActivity();
            MainActivity clock = Robolectric.buildActivity(MainActivity.class, start).setup().get();
            ShadowWebView.LoadDataWithBaseURL document = Host.awaitDocument(clock, null);
            String token = Host.token(document.data);
            System.out.println("== MainActivity\nURL: " + document.baseUrl
                + "\ndocument: " + StartupProbe.documentKind(document.data)
                + "\nbridge token: " + (token != null)
                + "\nstartup guard: " + document.data.contains(WebContentStartupGuard.script(document.baseUrl))
                + "\nstartup probe: " + document.data.contains(StartupProbe.script(token)));
        }
    }
}
