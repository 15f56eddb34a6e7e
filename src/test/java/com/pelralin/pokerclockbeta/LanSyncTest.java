package com.pelralin.pokerclockbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LanSyncTest extends ClockTestBase {
    /**
     * The event JSON is matched in its escaped form (\") because it sits inside a string literal
     * of the evaluated script.
     */
    private static final String CONNECTED = "{\\\"type\\\":\\\"state\\\",\\\"state\\\":\\\"connected\\\"}";
    private static final String CLOSED = "{\\\"type\\\":\\\"state\\\",\\\"state\\\":\\\"closed\\\"}";

    private String lan(String command) {
        return Host.prompt(clock.get(), "__POKER_CLOCK_LAN_SYNC__", command);
    }

    private String connect(int port) {
        // Every connect uses the key "room-key"; the test signs and verifies frames with that same
        // key.
        return lan("{\"action\":\"connect\",\"host\":\"10.77.0.1\",\"port\":" + port + ",\"key\":\"room-key\"}");
    }

    private ShadowWebView page() {
        return shadowOf(Host.webView(clock.get()));
    }

    /** Waits for the page to get an event through window.handlePokerClockLanMessage. */
    private void awaitEvent(String quoted) throws InterruptedException {
        // String.valueOf keeps the poll from failing while no script has run yet; the second
        // condition proves the event went through the page handler.
        Host.await(() -> String.valueOf(page().getLastEvaluatedJavascript()).contains(quoted)
            && page().getLastEvaluatedJavascript().contains("window.handlePokerClockLanMessage(m)"));
    }

    private static void write(Socket peer, String line) throws Exception {
        // Frames are newline-ended UTF-8 lines, since the relay reads and forwards whole lines.
        peer.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String signed(String key, String message) {
        // An envelope holding the message and its HMAC hex signature under the key; signing with
        // "other-key" yields a signature that "room-key" does not match.
        return "{\"message\":\"" + message + "\",\"signature\":\"" + LanSyncCrypto.hmacHex(key, message) + "\"}";
    }

    @Test
    public void framesCrossTheRelaySignedWithTheKey() throws Exception {
        launch(false);
        // The relay is started on port 0 and prints "ready <port>", so token 1 of that line is its
        // port. The peer joins before the app, so the relay hands the peer every line the app
        // sends.
        try (Host.Program hub = new Host.Program("stubs/lan-hub/LanHub.java", "10.77.0.1", "0");
             Socket peer = new Socket("10.77.0.1", Integer.parseInt(hub.firstLine.split(" ")[1]))) {
            assertEquals("{\"ok\":true}", connect(peer.getPort()));
            // The "ok" reply comes before the socket is open; the CONNECTED event marks the live
            // link, so sending waits for it.
            awaitEvent(CONNECTED);

            assertEquals("{\"ok\":true}", lan("{\"action\":\"send\",\"message\":\"level:3\"}"));
            JSONObject frame = new JSONObject(new BufferedReader(new InputStreamReader(peer.getInputStream(),
                StandardCharsets.UTF_8)).readLine());
            assertEquals("level:3", frame.getString("message"));
            assertTrue(LanSyncCrypto.matches("room-key", "level:3", frame.getString("signature")));

            // A correctly signed "pause" must reach the page as a message event.
            write(peer, signed("room-key", "pause"));
            awaitEvent("{\\\"type\\\":\\\"message\\\",\\\"message\\\":\\\"pause\\\"}");
            // The forged frame gets 300 ms and a main-looper idle to be handled; the last script
            // still holding "pause" shows it raised no event.
            write(peer, signed("other-key", "forged"));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(page().getLastEvaluatedJavascript().contains("pause"));

            // A line one byte over MAX_FRAME_BYTES closes the link with a CLOSED event, after
            // which send answers "disconnected".
            write(peer, "x".repeat(LanSyncFrameDecoder.MAX_FRAME_BYTES + 1));
            awaitEvent(CLOSED);
            assertEquals("{\"ok\":false,\"code\":\"disconnected\"}", lan("{\"action\":\"send\",\"message\":\"late\"}"));
        }
    }

    @Test
    public void invalidCommandsAreRefused() throws Exception {
        launch(false);
        String invalid = "{\"ok\":false,\"code\":\"invalid\"}";
        // Refusals in order: no key, a public address, loopback, port 65536 (above 65535), a
        // non-string message, an unknown action.
        assertEquals(invalid, lan("{\"action\":\"connect\",\"host\":\"10.77.0.1\",\"port\":7000}"));
        assertEquals(invalid, lan("{\"action\":\"connect\",\"host\":\"203.0.113.5\",\"port\":7000,\"key\":\"k\"}"));
        assertEquals(invalid, lan("{\"action\":\"connect\",\"host\":\"127.0.0.1\",\"port\":7000,\"key\":\"k\"}"));
        assertEquals(invalid, lan("{\"action\":\"connect\",\"host\":\"10.77.0.1\",\"port\":65536,\"key\":\"k\"}"));
        assertEquals(invalid, lan("{\"action\":\"send\",\"message\":3}"));
        assertEquals(invalid, lan("{\"action\":\"listen\"}"));
    }

    @Test
    public void stopAndANewDocumentCloseTheConnectionSilently() throws Exception {
        launch(false);
        // The test's own listener acts as the peer, with a backlog of 4, and is reused for both
        // rounds.
        try (ServerSocket peers = new ServerSocket(0, 4, InetAddress.getByName("10.77.0.1"))) {
            for (int round = 0; round < 2; round++) {
                // The app's connection waits in the backlog until accept below takes it.
                connect(peers.getLocalPort());
                awaitEvent(CONNECTED);
                try (Socket peer = peers.accept()) {
                    if (round == 0) {
                        assertEquals("{\"ok\":true}", lan("{\"action\":\"stop\"}"));
                    } else {
                        // Round 1 navigates the WebView to the current document's base URL and
                        // waits for that document to load again.
                        ShadowWebView.LoadDataWithBaseURL document = page().getLastLoadDataWithBaseURL();
                        page().getWebViewClient().shouldOverrideUrlLoading(Host.webView(clock.get()),
                            Host.request(document.baseUrl, true));
                        Host.awaitDocument(clock.get(), document);
                    }
                    // A read of -1 means the app closed its end of the socket.
                    assertEquals(-1, peer.getInputStream().read());
                    Thread.sleep(300);
                    shadowOf(Looper.getMainLooper()).idle();
                    // Closing on stop or on a new document raises no CLOSED event, unlike the
                    // oversized frame above.
                    assertTrue(!String.valueOf(page().getLastEvaluatedJavascript()).contains(CLOSED));
                }
            }
        }
    }
}
