/*
 * Checks the audio-check dialog against a shadowed WebView. A long press of the confirm key opens
 * it and installs the player with a sample table, and the test then feeds fake snapshots through
 * the last JavaScript callback to watch buttons and text follow. Ordinary mode serves voice
 * samples from a site route while compatibility mode inlines all four samples as data URLs.
 * Closing the dialog must dispose the page's player.
 */
package com.pelralin.pokerclockbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AudioDiagnosticsTest extends ClockTestBase {
    /**
     * A snapshot of a loaded, idle player; the dialog enables its buttons once it sees one.
     */
    private static final String IDLE = "{\"moduleLoaded\":true,\"kind\":\"\",\"outcome\":\"idle\",\"steps\":[],\"active\":false}";

    /** Holds the confirm key for 3 s and returns the sample table that the dialog installs. */
    private JSONObject openDialog() throws Exception {
        long now = SystemClock.uptimeMillis();
        // A down time 3000 ms before the event time makes this single key-up count as a 3-second
        // hold.
        clock.get().dispatchKeyEvent(new KeyEvent(now - 3000, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        assertEquals("声音检测 · N40", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Pulls the JSON argument passed to create out of the last script run in the WebView.
        Matcher install = Pattern.compile("PokerClockAudioCheck\\.create\\((\\{.*\\})\\)\\};return")
            .matcher(shadowOf(Host.webView(clock.get())).getLastEvaluatedJavascript());
        assertTrue(install.find());
        return new JSONObject(install.group(1)).getJSONObject("assets");
    }

    @Test
    public void ordinaryModeInstallsSnapshotTonesAndServedVoiceRoutes() throws Exception {
        launch(false);
        JSONObject assets = openDialog();
        assertTrue(assets.getString("tone-countdown").startsWith("data:audio/mpeg;base64,"));
        assertTrue(assets.getString("tone-countdown-final").startsWith("data:audio/mpeg;base64,"));
        assertEquals("/clock-beta-tv?voiceAsset=silent-prime.mp3", assets.getString("silent-prime"));
        assertEquals("/clock-beta-tv?voiceAsset=prompt-warning-blind.mp3", assets.getString("prompt-warning-blind"));
        WebView view = Host.webView(clock.get());
        // The voice route must be answered by the page's request interceptor with MP3 content.
        assertEquals("audio/mpeg", shadowOf(view).getWebViewClient().shouldInterceptRequest(view,
            Host.request("https://primary-site.example" + assets.getString("prompt-warning-blind"), false)).getMimeType());
    }

    @Test
    public void compatibilityModeInstallsEverySampleAsDataUrl() throws Exception {
        launch(true);
        JSONObject assets = openDialog();
        for (String sample : new String[] {"silent-prime", "prompt-warning-blind", "tone-countdown", "tone-countdown-final"}) {
            assertTrue(assets.getString(sample).startsWith("data:audio/mpeg;base64,"));
        }
    }

    @Test
    public void dialogFollowsThePlayerAndDisposesItOnClose() throws Exception {
        launch(false);
        openDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View content = dialog.getWindow().getDecorView();
        ShadowWebView page = shadowOf(Host.webView(clock.get()));
        // Buttons stay disabled until the page reports a snapshot.
        assertFalse(Host.button(content, "提示音试听").isEnabled());

        // Answers the dialog's pending script with IDLE, as the page would.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(IDLE);
        assertTrue(Host.button(content, "提示音试听").isEnabled());
        Host.button(content, "提示音试听").performClick();
        assertTrue(page.getLastEvaluatedJavascript().contains("return d.player.run(\"tones\");"));
        // Answers the run script with null before the playing snapshot arrives.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        String playing = "{\"moduleLoaded\":true,\"kind\":\"tones\",\"outcome\":\"playing\",\"progressMs\":120,"
            + "\"steps\":[{\"sample\":\"tone-countdown\",\"result\":\"playing\"}],\"active\":true}";
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(playing);
        assertTrue(Host.screen(content).contains(AudioDiagnosticReport.format(new JSONObject(playing))));
        // While a run is active, the other sample button stays disabled.
        assertFalse(Host.button(content, "语音试听").isEnabled());

        Host.button(content, "停止试听").performClick();
        assertTrue(page.getLastEvaluatedJavascript().contains("return d.player.stop();"));
        // No reply comes to the stop script, so after 6 s the dialog shows its no-response notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(Host.screen(content).contains("计时页暂未响应，请拍下结果；可关闭检测。"));

        // The positive button closes the dialog, and closing must dispose the player in the page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.getLastEvaluatedJavascript().contains("return d.player.dispose();"));
    }
}
