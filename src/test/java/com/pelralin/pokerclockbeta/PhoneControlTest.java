/*
 * Tests the phone-control bridge. The page starts an HTTP server through the prompt
 * "__POKER_CLOCK_PHONE__", sending the bridge token taken from the launched document. A phone's
 * POST to /api reaches the page as a handlePokerClockPhoneRequest script carrying a 64-hex
 * requestId, and the HTTP response stays open until the page sends a "reply" command with that id.
 * The tests also cover Host and Origin checks, the random and qr helpers, and closing the server
 * on stop or on a new document.
 */
package com.pelralin.pokerclockbeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PhoneControlTest extends ClockTestBase {
    /**
     * Set from the launched document before phone() is called; every command must carry it.
     */
    private String token;

    private JSONObject phone(String command) throws Exception {
        // The command is a JSON fragment spliced in after bridgeToken, so callers pass
        // already-quoted members.
        return new JSONObject(Host.prompt(clock.get(), "__POKER_CLOCK_PHONE__",
            "{\"bridgeToken\":\"" + token + "\"," + command + "}"));
    }

    private URI startServer() throws Exception {
        token = Host.token(launch(false).data);
        Host.connectTestNetwork(context);
        return URI.create(phone("\"action\":\"start\"").getString("url"));
    }

    /** One HTTP/1.1 exchange with the server, as a phone's browser sends it. */
    private static String http(URI server, String head, String body) throws IOException {
        try (Socket socket = new Socket(server.getHost(), server.getPort())) {
            // Content-Length counts UTF-8 bytes, not chars. readAllBytes returns only once the
            // server closes the connection.
            socket.getOutputStream().write((head + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length
                + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static CompletableFuture<String> post(URI server, String body) {
        String host = server.getHost() + ":" + server.getPort();
        // Runs on another thread because the response is held until the page replies, and that
        // reply must come from the test thread. The IOException is wrapped because a Supplier
        // cannot throw checked exceptions.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The Origin matches the Host, as in a same-origin browser POST.
                return http(server, "POST /api HTTP/1.1\r\nHost: " + host + "\r\nOrigin: http://" + host
                    + "\r\nContent-Type: application/json", body);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        });
    }

    @Test
    public void phoneRequestsReachThePageAndItsRepliesReachThePhone() throws Exception {
        URI server = startServer();
        assertEquals("http://10.77.0.1:" + server.getPort() + "/", server.toString());
        String page = http(server, "GET / HTTP/1.1\r\nHost: 10.77.0.1:" + server.getPort(), "");
        assertTrue(page.startsWith("HTTP/1.1 200 OK") && page.contains("<button data-action=\"next-level\">"));

        CompletableFuture<String> answered = post(server, "{\"action\":\"next-level\"}");
        WebView view = Host.webView(clock.get());
        Host.await(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains("handlePokerClockPhoneRequest"));
        // In the script the JSON is escaped, so the pattern matches requestId\" : \" and captures
        // the 64 hex chars of the id.
        Matcher request = Pattern.compile("requestId\\\\\"\\s*:\\s*\\\\\"([0-9a-f]{64})").matcher(shadowOf(view).getLastEvaluatedJavascript());
        assertTrue(request.find());
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("next-level"));
        // The page's reply is a JSON object; the pending HTTP response ends with exactly that
        // object as its body.
        assertTrue(phone("\"action\":\"reply\",\"requestId\":\"" + request.group(1) + "\",\"response\":{\"level\":3}").getBoolean("ok"));
        String reply = answered.get();
        assertTrue(reply.startsWith("HTTP/1.1 200 OK") && reply.endsWith("{\"level\":3}"));

        // No reply is sent for this request; get() blocks until the server answers 503 with code
        // "unavailable".
        String unanswered = post(server, "{\"action\":\"start-pause\"}").get();
        assertTrue(unanswered.startsWith("HTTP/1.1 503") && unanswered.endsWith("{\"ok\":false,\"code\":\"unavailable\"}"));
    }

    @Test
    public void wrongHostOrForeignOriginIsRefused() throws Exception {
        URI server = startServer();
        // A Host header that names another host gets 400.
        assertTrue(http(server, "GET / HTTP/1.1\r\nHost: tv.example", "").startsWith("HTTP/1.1 400"));
        String host = "10.77.0.1:" + server.getPort();
        // The Host is correct, but a foreign Origin still gets 400.
        assertTrue(http(server, "POST /api HTTP/1.1\r\nHost: " + host + "\r\nOrigin: http://elsewhere.example"
            + "\r\nContent-Type: application/json", "{}").startsWith("HTTP/1.1 400"));
    }

    @Test
    public void randomAndQrAnswers() throws Exception {
        token = Host.token(launch(false).data);
        // Sixty-four lowercase hex chars, that is 32 random bytes.
        assertTrue(phone("\"action\":\"random\"").getString("value").matches("[0-9a-f]{64}"));
        String image = phone("\"action\":\"qr\",\"text\":\"http://10.77.0.1:8080/\"").getString("dataUrl");
        assertTrue(image.startsWith("data:image/png;base64,"));
        byte[] png = Base64.decode(image.substring("data:image/png;base64,".length()), Base64.DEFAULT);
        // The first four bytes of the PNG signature; ISO-8859-1 maps each byte to one char, so
        // 0x89 compares exactly.
        assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));
        // Empty text yields no image, and the code is "unavailable".
        assertEquals("unavailable", phone("\"action\":\"qr\",\"text\":\"\"").getString("code"));
    }

    @Test
    public void stopOrANewDocumentClosesTheServer() throws Exception {
        URI server = startServer();
        assertTrue(phone("\"action\":\"stop\"").getBoolean("ok"));
        assertRefused(server);

        // After a stop, the server can start again; navigating to the document's base URL must
        // then close it as well.
        server = URI.create(phone("\"action\":\"start\"").getString("url"));
        WebView view = Host.webView(clock.get());
        ShadowWebView.LoadDataWithBaseURL document = shadowOf(view).getLastLoadDataWithBaseURL();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, Host.request(document.baseUrl, true));
        assertRefused(server);
    }

    /** A closed listener may take a moment to go, while its accepting thread wakes up. */
    private static void assertRefused(URI server) throws InterruptedException {
        // Up to 100 tries 20 ms apart, about 2 s. A connect that succeeds means the port still
        // listens; only ConnectException counts as refused.
        for (int attempt = 0; attempt < 100; attempt++) {
            try {
                new Socket(server.getHost(), server.getPort()).close();
                Thread.sleep(20);
            } catch (IOException refused) {
                assertTrue(refused instanceof ConnectException);
                return;
            }
        }
        throw new AssertionError("server still open");
    }
}
