package com.pelralin.pokerclockbeta;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The clock as the app joins it: the site stand-in running and the release certificate installed. */
abstract class ClockTestBase {
    Host.Program site;
    Context context;
    ActivityController<MainActivity> clock;

    @Before
    public void startSite() throws Exception {
        site = Host.Program.site();
        context = RuntimeEnvironment.getApplication();
        Host.installReleaseCertificate(context);
    }

    @After
    public void stopSite() throws Exception {
        if (clock != null) clock.destroy();
        if (site != null) site.close();
    }

    /** Starts the clock as the diagnostics page does and waits for its document. */
    ShadowWebView.LoadDataWithBaseURL launch(boolean compatibility) throws Exception {
        if (clock != null) clock.destroy();
        clock = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)
            .putExtra(MainActivity.EXTRA_COMPATIBILITY_MODE, compatibility)).setup();
        return Host.awaitDocument(clock.get(), null);
    }

    /** The page's ready signal with its bridge token. */
    String ready(String token) {
        return Host.prompt(clock.get(), "__POKER_CLOCK_WEB_CONTENT__", "{\"action\":\"ready\",\"token\":\"" + token + "\"}");
    }
}
