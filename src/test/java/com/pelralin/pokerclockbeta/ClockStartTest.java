/*
 * Tests how MainActivity picks, checks and loads the signed web-content snapshot that the site
 * program serves. Snapshots live under files/web-content/<revision>/ with modern.html,
 * manifest.json and the state.healthy or state.failed marker. The tests cover ordinary and
 * compatibility documents, how requests are served, the ready handshake with its bridge token, the
 * fallback from an unready revision, starting with the site down, rejected files, service-worker
 * signals and startup console signals. site.command makes the site publish a new revision, and
 * CrashDiagnostics.summary records which page was committed and the last stage reached.
 */
package com.pelralin.pokerclockbeta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ClockStartTest extends ClockTestBase {
    /**
     * Base URL expected for an ordinary start on the primary site.
     */
    private static final String DOCUMENT = "https://primary-site.example/clock-beta-tv?mode=tv&apk=3601";

    // What the WebView shows of a data: URL: the content ends at the first '#', and %xx escapes are decoded.
    private String errorPage() {
        ShadowWebView.LoadData page = shadowOf(Host.webView(clock.get())).getLastLoadData();
        // Returns "" when nothing was loaded through loadData, so the contains checks fail instead
        // of throwing. For example, "a%20b#x" becomes "a b".
        return page == null ? "" : Uri.decode(page.data.split("#", 2)[0]);
    }

    @Test
    public void ordinaryStartLoadsTheVerifiedModernDocument() throws Exception {
        ShadowWebView.LoadDataWithBaseURL document = launch(false);
        assertEquals(DOCUMENT, document.baseUrl);
        // The history URL equals the base URL, so the document appears as the site page itself.
        assertEquals(document.baseUrl, document.historyUrl);
        assertTrue(document.data.contains("id=\"tvStartupScreen\""));
        assertTrue(document.data.contains(WebContentStartupGuard.SOURCE));
        // The startup probe embedded in the document is the one built for this document's own
        // token.
        assertTrue(document.data.contains(StartupProbe.script(Host.token(document.data))));
        // The verified snapshot is written under revision 1 as modern.html.
        assertTrue(new File(context.getFilesDir(), "web-content/1/modern.html").isFile());
        assertTrue(CrashDiagnostics.summary(context).contains("实际提交页面：普通启动页"));
    }

    @Test
    public void compatibilityStartInlinesTheVoiceRoutes() throws Exception {
        ShadowWebView.LoadDataWithBaseURL document = launch(true);
        assertEquals("https://primary-site.example/clock-beta-tv?mode=tv&legacy=force&apk=3601", document.baseUrl);
        // In compatibility mode the voice clips are inlined as base64 data URLs instead of the
        // ?voiceAsset= routes.
        assertTrue(document.data.contains("prime: \"data:audio\\/mpeg;base64,"));
        assertFalse(document.data.contains("\"/clock-beta-tv?voiceAsset="));
        assertTrue(CrashDiagnostics.summary(context).contains("实际提交页面：兼容页"));
    }

    @Test
    public void pageRequestsAreServedFromTheSnapshotOrBlocked() throws Exception {
        launch(false);
        WebView view = Host.webView(clock.get());
        WebViewClient client = shadowOf(view).getWebViewClient();
        WebResourceResponse script = client.shouldInterceptRequest(view,
            Host.request("https://primary-site.example/clock-beta-tv?asset=clock", false));
        assertEquals("application/javascript", script.getMimeType());
        // readBounded caps each read, here at 4096 bytes, which is enough to find the 'ready'
        // marker in the clock script.
        assertTrue(new String(WebContentStore.readBounded(script.getData(), 4096), "UTF-8").contains("'ready'"));
        WebResourceResponse voice = client.shouldInterceptRequest(view,
            Host.request("https://primary-site.example/clock-beta-tv?voiceAsset=tone-countdown.mp3", false));
        assertEquals("audio/mpeg", voice.getMimeType());
        assertEquals(1251, WebContentStore.readBounded(voice.getData(), 4096).length);
        // An asset that is missing from the snapshot gets a 404 response rather than null, so the
        // WebView does not fetch it from the network.
        assertEquals(404, client.shouldInterceptRequest(view,
            Host.request("https://primary-site.example/clock-beta-tv?asset=missing", false)).getStatusCode());
        WebResourceResponse foreign = client.shouldInterceptRequest(view, Host.request("https://elsewhere.example/x.js", false));
        // A request to a foreign host gets a response whose body is the policy text.
        assertEquals("Blocked by TV URL policy", new String(WebContentStore.readBounded(foreign.getData(), 100), "UTF-8"));
        // A signed object-storage URL of this exact shape returns null, so the WebView fetches it
        // itself. The shape is the path under clock-notice/originals with fixed-length segments,
        // plus the full set of signing query parameters.
        assertNull(client.shouldInterceptRequest(view, Host.request("https://bucket-1250000000.cos.ap-shanghai.myqcloud.com"
            + "/clock-notice/originals/" + "a".repeat(64) + "/" + "b".repeat(48) + "/image.png?q-sign-algorithm=sha1&q-ak=k"
            + "&q-sign-time=1;2&q-key-time=1;2&q-header-list=&q-url-param-list=&q-signature=" + "c".repeat(40), false)));

        // A main-frame navigation to a foreign host is overridden and replaced by an error page
        // loaded through loadData.
        assertTrue(client.shouldOverrideUrlLoading(view, Host.request("https://elsewhere.example/", true)));
        ShadowWebView.LoadData blocked = shadowOf(view).getLastLoadData();
        assertTrue(errorPage().contains("页面已被安全策略拦截"));

        boolean[] cancelled = {false};
        // The handler only records cancel. Proceeding would leave the flag false.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("site", "site", "", ""), DOCUMENT));
        assertTrue(cancelled[0]);
        // The certificate error loads a new error page with the same block message, and the
        // diagnostics record the stage.
        assertNotSame(blocked, shadowOf(view).getLastLoadData());
        assertTrue(errorPage().contains("页面已被安全策略拦截"));
        assertTrue(CrashDiagnostics.summary(context).contains("最后阶段：证书错误已拦截"));
    }

    @Test
    public void readyWithTheTokenMarksTheSnapshotHealthy() throws Exception {
        String token = Host.token(launch(false).data);
        // A wrong token is refused, and no healthy marker is written.
        assertEquals("{\"ok\":false}", ready("wrong"));
        assertFalse(new File(context.getFilesDir(), "web-content/1/state.healthy").exists());
        assertEquals("{\"ok\":true}", ready(token));
        assertTrue(new File(context.getFilesDir(), "web-content/1/state.healthy").exists());
    }

    @Test
    public void unreadyRevisionFallsBackToLegacyThenToThePreviousSnapshot() throws Exception {
        // Revision 1 is marked healthy before revision 2 is published.
        ready(Host.token(launch(false).data));
        // command blocks until the site program confirms that revision 2 is live.
        site.command("revision 2");
        ShadowWebView.LoadDataWithBaseURL modern = launch(false);
        assertTrue(modern.data.contains("revision 2"));

        // Seven seconds of main-looper time with no ready call makes the activity retry the same
        // revision as the legacy page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        ShadowWebView.LoadDataWithBaseURL legacy = Host.awaitDocument(clock.get(), modern);
        assertTrue(legacy.baseUrl.contains("legacy=force") && legacy.data.contains("revision 2"));
        // Another seven seconds without ready gives up: an error page plus a dialog with the same
        // title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(errorPage().contains("电视页面读取失败"));
        assertEquals("电视页面读取失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The unready revision 2 is not used again, and the next launch loads the earlier healthy
        // revision 1.
        assertTrue(launch(false).data.contains("revision 1"));
    }

    @Test
    public void siteDownStartsFromTheStoredSnapshotOrShowsTheErrorPage() throws Exception {
        ready(Host.token(launch(false).data));
        site.close();
        // Cleared so that stopSite does not close the already closed site.
        site = null;
        // With the site down, the stored snapshot still starts the clock.
        assertTrue(launch(false).data.contains("id=\"tvStartupScreen\""));

        // A stored snapshot whose envelope no longer verifies is not used.
        Files.write(new File(context.getFilesDir(), "web-content/1/manifest.json").toPath(),
            "{\"payload\":\"e30=\",\"signature\":\"AA==\"}".getBytes(StandardCharsets.UTF_8));
        clock.destroy();
        // Built directly rather than through launch, because launch waits for a
        // loadDataWithBaseURL document and the error page comes through loadData.
        clock = Robolectric.buildActivity(MainActivity.class).setup();
        Host.await(() -> errorPage().contains("电视页面读取失败"));
    }

    @Test
    public void aFileThatDoesNotMatchItsManifestKeepsTheStoredRevision() throws Exception {
        ready(Host.token(launch(false).data));
        site.command("revision 2 bad-file");
        // Revision 2 has a file that does not match its manifest, so it is rejected and revision 1
        // loads.
        assertTrue(launch(false).data.contains("revision 1"));
        // Nothing of the rejected revision is left in storage; only the directory "1" remains.
        assertArrayEquals(new String[] {"1"}, new File(context.getFilesDir(), "web-content").list());
    }

    @Test
    public void workerClearedReloadsOnceAndWorkerFailedShowsTheErrorPage() throws Exception {
        ShadowWebView.LoadDataWithBaseURL first = launch(false);
        String token = Host.token(first.data);
        assertEquals("{\"ok\":true}", Host.prompt(clock.get(), "__POKER_CLOCK_WEB_CONTENT__",
            "{\"action\":\"worker-cleared\",\"token\":\"" + token + "\"}"));
        ShadowWebView.LoadDataWithBaseURL reloaded = Host.awaitDocument(clock.get(), first);
        assertEquals(DOCUMENT, reloaded.baseUrl);

        Host.prompt(clock.get(), "__POKER_CLOCK_WEB_CONTENT__",
            "{\"action\":\"worker-failed\",\"token\":\"" + Host.token(reloaded.data) + "\"}");
        // The error page comes from posted main-thread work, so the looper is drained first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errorPage().contains("电视页面读取失败"));
        assertTrue(new File(context.getFilesDir(), "web-content/1/state.failed").exists());
    }

    @Test
    public void startupSignalsWithTheTokenAreRecorded() throws Exception {
        String token = Host.token(launch(false).data);
        WebView view = Host.webView(clock.get());
        // Startup signals are console lines N37_STARTUP:<token>:<stage>. A matching token makes
        // the client consume the message and record the stage.
        assertTrue(shadowOf(view).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
            "N37_STARTUP:" + token + ":head", "", 1, ConsoleMessage.MessageLevel.LOG)));
        // A line with another token is not consumed, and its stage is not recorded.
        assertFalse(shadowOf(view).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
            "N37_STARTUP:other:dom", "", 1, ConsoleMessage.MessageLevel.LOG)));
        assertTrue(CrashDiagnostics.summary(context).contains("首段脚本已执行"));
        assertFalse(CrashDiagnostics.summary(context).contains("页面结构已解析"));
    }
}
