/*
 * Tests how the clock activity answers remote-control keys, its options menu, back presses, the TV
 * identity bridge and a lost renderer. Each test starts MainActivity through the base class's
 * launch, which destroys any earlier activity and waits for the first document handed to the
 * WebView. The test then drives the activity with key events, dialog clicks, shadow WebView
 * callbacks and Host.prompt calls into its WebChromeClient. Files and shared preferences outlive
 * one activity, so a later launch in the same test sees what an earlier one stored.
 */
package com.pelralin.pokerclockbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ClockControlsTest extends ClockTestBase {
    /**
     * Sends one key event straight to the activity and returns whether it consumed it. The down
     * time is set heldMillis before now to model how long the key was held; heldMillis 100 gives
     * downTime = now − 100 and eventTime = now.
     */
    private boolean key(int action, int code, long heldMillis) {
        long now = SystemClock.uptimeMillis();
        return clock.get().dispatchKeyEvent(new KeyEvent(now - heldMillis, now, action, code, 0));
    }

    @Test
    public void menuSwitchesToTheMirrorSite() throws Exception {
        ShadowWebView.LoadDataWithBaseURL primary = launch(false);
        // Only the release of the menu key is sent, so the menu must open on ACTION_UP.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0);
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("电视软件选项", menu.getTitle().toString());
        // The first menu item names the host in use, which is the primary site after an ordinary
        // launch.
        assertEquals("切换网站（当前：primary-site.example）", menu.getItems()[0].toString());
        menu.clickOnItem(0);

        AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
        // The host selector opens with the current host checked, and the primary site is position
        // 0.
        assertEquals(0, selector.getListView().getCheckedItemPosition());
        shadowOf(selector).clickOnItem(1);
        // Picking an item alone changes nothing; the positive button commits the choice and
        // triggers a new load.
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // awaitDocument only accepts a document other than primary, so this times out if the
        // switch did not reload.
        ShadowWebView.LoadDataWithBaseURL mirror = Host.awaitDocument(clock.get(), primary);
        assertEquals("https://mirror-site.example/clock-beta-tv?mode=tv&apk=3601", mirror.baseUrl);
        // The choice is persisted: a fresh TvEndpointSelection built from the same context reads
        // back the mirror host.
        assertEquals("mirror-site.example", new TvEndpointSelection(context).host());
        // On the mirror site, an identity read answers unsupported even though it carries the
        // token taken from the primary document.
        assertEquals("{\"supported\":false}", Host.prompt(clock.get(), "__POKER_CLOCK_TV_IDENTITY__",
            "{\"action\":\"read\",\"bridgeToken\":\"" + Host.token(primary.data) + "\"}"));

        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        selector = ShadowAlertDialog.getLatestAlertDialog();
        // Reopening the selector now shows the mirror, position 1, as checked.
        assertEquals(1, selector.getListView().getCheckedItemPosition());
        // Confirming the host that is already in use is the case under test here.
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame shows that no new document was loaded, because the last load is still the
        // mirror's.
        assertSame(mirror, shadowOf(Host.webView(clock.get())).getLastLoadDataWithBaseURL());
    }

    @Test
    public void startupGuardAcceptsEitherOfficialHost() throws Exception {
        // Runs the guard under node with just enough browser globals: a no-op document.write, a
        // service worker that has a controller and no registrations, and a prompt that logs the
        // action field of each JSON message. Each output line is therefore one action the guard
        // reported. The two timers run after the first call, in the order 0 ms then 10 ms.
        String[] actions = Host.node("globalThis.window = globalThis; globalThis.document = {write() {}};"
            + "Object.defineProperty(globalThis, 'navigator', {value: {serviceWorker: {controller: {},"
            + " getRegistrations: () => Promise.resolve([])}}});"
            + "window.prompt = (channel, value) => console.log(JSON.parse(value).action);"
            + "const guard = " + WebContentStartupGuard.SOURCE + ";"
            + "guard('https://primary-site.example/clock-beta-tv?mode=tv&apk=3601');"
            + "setTimeout(() => guard('https://mirror-site.example/clock-beta-tv?mode=tv&legacy=force&apk=3601'));"
            + "setTimeout(() => guard('https://elsewhere.example/clock-beta-tv'), 10);");
        // Both official hosts report worker-cleared, including the mirror URL with legacy=force,
        // and the other host reports worker-failed.
        assertEquals("worker-cleared,worker-cleared,worker-failed", String.join(",", actions));
    }

    @Test
    public void backGoesToThePageFirstThenHistoryThenExits() throws Exception {
        ShadowWebView.LoadDataWithBaseURL document = launch(false);
        WebView view = Host.webView(clock.get());
        // Two history entries make the WebView able to go back once.
        shadowOf(view).pushEntryToHistory(document.baseUrl);
        shadowOf(view).pushEntryToHistory(document.baseUrl + "#levels");

        // The first back press only asks the page's handler through evaluateJavascript. The page
        // answering "true" means the page handled it, so the WebView does not go back.
        clock.get().onBackPressed();
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("window.handleBetaTvBack()"));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(view).getGoBackInvocations());
        clock.get().onBackPressed();
        // Any answer other than "true" falls back to WebView history, which goes back once here.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        clock.get().onBackPressed();
        // After that one goBack only one entry is left, so a non-true answer now finishes the
        // activity and destroys the WebView.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(clock.get().isFinishing());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void confirmKeysRunThePageHandlerAndDpadKeysReachTheWebView() throws Exception {
        launch(false);
        WebView view = Host.webView(clock.get());
        // The WebView's engine stand-in records the keys that reach it.
        List<Integer> reached = new ArrayList<>();
        // Swaps WebView's private mProvider for a dynamic proxy over the same interfaces. Every
        // call is forwarded to the original engine.
        Field field = WebView.class.getDeclaredField("mProvider");
        field.setAccessible(true);
        Object engine = field.get(view);
        ClassLoader loader = WebView.class.getClassLoader();
        // The delegate interface is looked up by name with WebView's own class loader, so it is
        // the same Class the engine implements.
        Class<?> delegate = Class.forName("android.webkit.WebViewProvider$ViewDelegate", true, loader);
        field.set(view, Proxy.newProxyInstance(loader, engine.getClass().getInterfaces(), (proxy, method, arguments) -> {
            Object value = method.invoke(engine, arguments);
            // Only the view delegate is wrapped. Its dispatchKeyEvent calls are logged into
            // reached before being forwarded, and other results pass through unchanged.
            return !method.getName().equals("getViewDelegate") ? value
                : Proxy.newProxyInstance(loader, new Class<?>[] {delegate}, (inner, call, values) -> {
                    if (call.getName().equals("dispatchKeyEvent")) reached.add(((KeyEvent) values[0]).getKeyCode());
                    return call.invoke(value, values);
                });
        }));

        // The press of the center key is consumed, but nothing is evaluated yet; the page handler
        // runs on release.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0));
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
        // The release after 100 ms held runs handleBetaTvConfirm, and it is consumed too.
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 100));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("window.handleBetaTvConfirm()"));
        // Neither center-key event reached the WebView.
        assertTrue(reached.isEmpty());
        // Direction keys are not intercepted, so DPAD_DOWN is the first key the engine records.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, (int) reached.get(0));
    }

    @Test
    public void tvIdentityNeedsTheTokenAndCompatibilityMirrorsIt() throws Exception {
        String token = Host.token(launch(false).data);
        // A read with no bridgeToken is answered as unsupported.
        assertEquals("{\"supported\":false}", Host.prompt(clock.get(), "__POKER_CLOCK_TV_IDENTITY__", "{\"action\":\"read\"}"));
        String written = Host.prompt(clock.get(), "__POKER_CLOCK_TV_IDENTITY__", "{\"action\":\"write\",\"bridgeToken\":\""
            + token + "\",\"values\":{\"pokerClockBetaTvDeviceId\":\"tv-1\",\"pokerClockBetaTvToken\":\"t-1\"}}");
        // Writing pokerClockBetaTvToken also stores its value under the compatibility key
        // pokerClockLegacyTv20:viewerToken.
        assertTrue(written.contains("\"pokerClockLegacyTv20:viewerToken\":\"t-1\""));
        // A later read with the token returns exactly the JSON the write returned.
        assertEquals(written, Host.prompt(clock.get(), "__POKER_CLOCK_TV_IDENTITY__",
            "{\"action\":\"read\",\"bridgeToken\":\"" + token + "\"}"));

        // Stores only a device id straight into the "tv-identity" preferences. commit() writes
        // synchronously, so the next launch sees it.
        context.getSharedPreferences("tv-identity", 0).edit()
            .putString("values", "{\"pokerClockBetaTvDeviceId\":\"tv-2\"}").commit();
        // A compatibility launch fills in the mirrored pokerClockLegacyTv20:deviceId from the
        // stored tv-2.
        launch(true);
        assertTrue(context.getSharedPreferences("tv-identity", 0).getString("values", "")
            .contains("\"pokerClockLegacyTv20:deviceId\":\"tv-2\""));
    }

    @Test
    public void rendererGoneTearsDownOnceAndReportsOnTheDiagnosticsPage() throws Exception {
        launch(false);
        WebView view = Host.webView(clock.get());
        // The detail reports a crash, with renderer priority 2 at exit.
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 2; }
        };
        // Both calls claim the event. The checks below show that the teardown happened once.
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, detail));
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, detail));
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertTrue(clock.get().isFinishing());
        Intent diagnostics = shadowOf(clock.get()).getNextStartedActivity();
        // Only one activity was started, so the second call did not open the diagnostics page
        // again.
        assertNull(shadowOf(clock.get()).getNextStartedActivity());

        // The diagnostics page is built from the intent the clock sent, and its visible text is
        // read.
        String summary = Host.screen(Robolectric.buildActivity(DiagnosticsActivity.class, diagnostics).setup().get());
        assertTrue(summary.contains(" 渲染器崩溃（本轮）"));
        assertTrue(summary.contains(" 本轮已处理渲染中断"));

        // The only stored snapshot is marked failed; starting again still loads it, and ready clears the mark.
        File failed = new File(context.getFilesDir(), "web-content/1/state.failed");
        // The crash marked the stored revision 1 as failed.
        assertTrue(failed.exists());
        ShadowWebView.LoadDataWithBaseURL again = launch(false);
        assertTrue(again.data.contains("revision 1"));
        assertEquals("{\"ok\":true}", ready(Host.token(again.data)));
        assertFalse(failed.exists());
    }
}
