/*
 * Serves one HTML page and a JSON command endpoint to phones on the same private IPv4 network.
 * start binds to a site-local address on a free port and runs an accept thread that hands each
 * connection to a small worker pool, while a timer closes connections still open after eight
 * seconds. A POST is checked by readRequest, registered under a fresh random token in the shared
 * pending map, and passed to the Listener; the worker then waits until reply supplies a response
 * for that token or the wait times out. stop tears down the socket, pool, timer, open clients and
 * waiting requests, and all shared state is guarded by the instance monitor.
 */
package com.pelralin.pokerclockbeta;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Same-origin HTTP server for phone control over a private LAN. */
final class PhoneControlServer {
    /**
     * Implementations must call reply with the same token within the reply timeout, otherwise the
     * phone receives a 503.
     */
    interface Listener { void onRequest(String token, JSONObject command); }
    interface AddressProvider { InetAddress findAddress() throws IOException; }

    /**
     * Counts every header byte up to and including the blank line, so a request whose 8193rd
     * header byte arrives fails.
     */
    private static final int MAX_HEADERS = 8 * 1024;
    private static final int MAX_BODY = 16 * 1024;
    /**
     * Total budget for reading one request, measured from the start of serve rather than per read.
     */
    private static final int READ_TIMEOUT_MS = 3000;
    /**
     * How long a POST worker waits for reply before answering 503.
     */
    private static final int REPLY_TIMEOUT_MS = 4000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * One-shot hand-off between a worker waiting in serve and the thread calling reply; a released
     * latch with a null response means stop woke the worker without an answer.
     */
    private static final class Pending {
        final CountDownLatch done = new CountDownLatch(1);
        String response;
    }

    private final byte[] page;
    private final Listener listener;
    private final AddressProvider addressProvider;
    /**
     * Entries are removed by serve's finally block or cleared all at once by stop.
     */
    private final Map<String, Pending> pending = new HashMap<>();
    /**
     * Tracked so stop can close every open connection and unblock its worker.
     */
    private final Set<Socket> clients = new HashSet<>();
    /**
     * These per-run fields are replaced together by start and nulled by stop; threads compare
     * their captured socket with server to detect that they belong to an older run.
     */
    private ServerSocket server;
    private Thread acceptor;
    private ThreadPoolExecutor workers;
    private Timer connectionDeadlines;
    private String url;

    PhoneControlServer(byte[] page, Listener listener) {
        this(page, listener, PhoneControlServer::findLanAddress);
    }

    PhoneControlServer(byte[] page, Listener listener, AddressProvider addressProvider) {
        // Cloned so later changes to the caller's array do not alter the served page.
        this.page = page.clone();
        this.listener = listener;
        this.addressProvider = addressProvider;
    }

    /**
     * Returns the current URL when the server is already running on the address just found,
     * otherwise restarts. A failed lookup or a non-LAN address stops any running server before the
     * exception propagates, so no listener stays bound to a stale address.
     */
    synchronized String start() throws IOException {
        final InetAddress address;
        try {
            address = addressProvider.findAddress();
            if (!isLanAddress(address)) {
                throw new IOException("No private LAN address");
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        if (server != null && !server.isClosed()
                && address.equals(server.getInetAddress())
                && acceptor != null && acceptor.isAlive()) return url;
        stop();
        // Port 0 picks a free port; binding to the LAN address alone keeps the server off other
        // interfaces.
        final ServerSocket startedSocket = new ServerSocket(0, 8, address);
        final String host = address.getHostAddress();
        final String requestHostPort = host + ":" + startedSocket.getLocalPort();
        // At most four threads and a SynchronousQueue with no buffering, so a fifth simultaneous
        // connection is rejected and only that connection is dropped; idle threads end after 15
        // seconds.
        final ThreadPoolExecutor startedWorkers = new ThreadPoolExecutor(
                0, 4, 15, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, "PokerClockPhoneRequest");
                    thread.setDaemon(true); return thread;
                });
        final Timer startedDeadlines =
                new Timer("PokerClockPhoneDeadline", true);
        server = startedSocket;
        workers = startedWorkers;
        connectionDeadlines = startedDeadlines;
        url = "http://" + host + ":" + startedSocket.getLocalPort() + "/";
        // The thread uses the captured socket, pool and timer rather than the fields, so a restart
        // cannot mix resources from two runs.
        acceptor = new Thread(() -> {
            try {
                while (!startedSocket.isClosed()) {
                    Socket client = null;
                    try {
                        client = startedSocket.accept();
                        if (!isLanAddress(client.getInetAddress())) { close(client); continue; }
                        final Socket accepted = client;
                        synchronized (PhoneControlServer.this) {
                            // Checked after accept returns, because stop or a restart may have
                            // happened while accept was blocked.
                            if (server != startedSocket) { close(client); continue; }
                            clients.add(client);
                        }
                        // Closes the connection if it is still open after eight seconds.
                        final TimerTask deadline = new TimerTask() {
                            public void run() { close(accepted); }
                        };
                        // Eight seconds exceeds the three-second read plus four-second reply
                        // limits, so it only ends connections whose worker outlasts both.
                        startedDeadlines.schedule(deadline, 8_000L);
                        try {
                            startedWorkers.execute(() -> {
                                try {
                                    serve(accepted, startedSocket, requestHostPort);
                                } finally {
                                    // Cancelling and purging keeps the timer queue from growing by
                                    // one task per finished connection.
                                    deadline.cancel(); startedDeadlines.purge();
                                }
                            });
                        } catch (RuntimeException rejected) {
                            // Rethrown so the catch below sees a non-null client and closes just
                            // this connection.
                            deadline.cancel(); startedDeadlines.purge(); throw rejected;
                        }
                        // The worker now owns the socket, so clearing the local stops the finally
                        // block from closing it.
                        client = null;
                    } catch (IOException ignored) {
                        // A failed accept ends the listener; otherwise only this connection is dropped.
                        if (client == null) break;
                    } catch (RuntimeException rejected) {
                        // A failed accept ends the listener; a rejected hand-off drops only this connection.
                        if (client == null) break;
                    } finally {
                        // Cleans up a connection that was registered but never handed to a worker.
                        if (client != null) {
                            synchronized (PhoneControlServer.this) { clients.remove(client); }
                            close(client);
                        }
                    }
                }
            } finally {
                // If the loop ends while this socket is still current, the whole server is
                // stopped; an older run's acceptor leaves a newer run alone.
                synchronized (PhoneControlServer.this) {
                    if (server == startedSocket) stop();
                }
            }
        }, "PokerClockPhoneAccept");
        acceptor.setDaemon(true); acceptor.start();
        return url;
    }

    /**
     * Safe to call repeatedly. Closing the socket makes accept throw and ends the acceptor;
     * counting down every latch wakes waiting workers with a null response, and shutdownNow
     * interrupts the rest.
     */
    synchronized void stop() {
        if (server != null) {
            try { server.close(); } catch (IOException ignored) { }
        }
        server = null; acceptor = null; url = null;
        for (Pending waiting : pending.values()) waiting.done.countDown();
        pending.clear();
        for (Socket client : clients) close(client);
        clients.clear();
        if (workers != null) workers.shutdownNow();
        workers = null;
        if (connectionDeadlines != null) connectionDeadlines.cancel();
        connectionDeadlines = null;
    }

    /**
     * Returns false when the token is unknown (timed out, finished or cleared by stop), the
     * response is null, an answer was already given, or the UTF-8 encoding exceeds 64 KiB; only
     * the first successful reply is delivered.
     */
    synchronized boolean reply(String token, JSONObject response) {
        Pending waiting = pending.get(token);
        if (waiting == null || response == null || waiting.done.getCount() == 0) return false;
        String encoded = response.toString();
        if (encoded.getBytes(StandardCharsets.UTF_8).length > 64 * 1024) return false;
        waiting.response = encoded;
        waiting.done.countDown();
        return true;
    }

    synchronized boolean isPending(String token) {
        Pending waiting = pending.get(token);
        return server != null && waiting != null && waiting.done.getCount() != 0;
    }

    private void serve(Socket client, ServerSocket startedSocket, String requestHostPort) {
        String token = null;
        try {
            InputStream source = client.getInputStream();
            // The deadline is per connection, not restarted for every byte: a peer
            // trickling one byte at a time must not hold a request worker.
            final long deadlineNanos = System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(READ_TIMEOUT_MS);
            // Each single-byte read recomputes the time left and sets it as the socket timeout, so
            // after 2.9 seconds have passed the next read may block only 100 ms.
            InputStream input = new InputStream() {
                public int read() throws IOException {
                    long remaining = TimeUnit.NANOSECONDS.toMillis(
                            deadlineNanos - System.nanoTime());
                    if (remaining <= 0) throw new SocketTimeoutException();
                    client.setSoTimeout((int) remaining); return source.read();
                }
            };
            Request request = readRequest(input, requestHostPort);
            // readRequest rejects every GET path except "/", so this always serves the page.
            if ("GET".equals(request.method)) {
                writeResponse(client, 200, "text/html; charset=utf-8", page); return;
            }
            Pending waiting = new Pending(); token = random();
            synchronized (this) {
                // Skips registration if the server stopped or restarted since this connection was
                // accepted; the socket is then closed in finally with no response.
                if (server != startedSocket) return; pending.put(token, waiting);
            }
            // Called outside the monitor so reply from another thread can take the lock; a
            // listener that replies synchronously leaves the latch already released, and await
            // returns at once.
            listener.onRequest(token, request.body);
            String response = waiting.done.await(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    ? waiting.response : null;
            // A timeout and a release by stop both produce the fixed 503 body.
            int status = response == null ? 503 : 200;
            if (response == null) response = "{\"ok\":false,\"code\":\"unavailable\"}";
            writeResponse(client, status, "application/json; charset=utf-8",
                    response.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ignored) {
            // Any parsing or validation failure becomes a 400; if the socket is already unusable,
            // the second write fails too and is ignored.
            try { writeResponse(client, 400, "application/json",
                    "{\"ok\":false,\"code\":\"invalid_request\"}".getBytes(StandardCharsets.UTF_8)); }
            catch (IOException alsoIgnored) { /* connection already unusable */ }
        } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        finally {
            // Removing the token here makes later reply calls for it return false.
            synchronized (this) { if (token != null) pending.remove(token); clients.remove(client); }
            close(client);
        }
    }

    /**
     * method is GET or POST; body stays null for GET.
     */
    static final class Request {
        String method;
        JSONObject body;
    }

    /**
     * Reads headers one byte at a time, allowing printable ASCII plus CR, LF and tab. A CR that
     * breaks the terminator restarts matching at one, since it may begin a new one: for
     * \r\n\r\r\n\r\n, matched goes 1, 2, 3, back to 1, then 2, 3, 4.
     */
    static Request readRequest(InputStream input, String expectedHost) throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        byte[] terminator = {'\r', '\n', '\r', '\n'}; int matched = 0;
        while (matched < terminator.length) {
            int value = input.read();
            if (value < 0 || value > 127 || (value < 0x20 && value != '\r' && value != '\n' && value != '\t')) {
                throw new IOException("Invalid header");
            }
            headers.write(value);
            if (headers.size() > MAX_HEADERS) throw new IOException("Header too large");
            if (value == terminator[matched]) matched++;
            else matched = value == '\r' ? 1 : 0;
        }
        // split drops trailing empty strings, so lines holds the request line and headers only; a
        // request with no headers fails here.
        String[] lines = new String(headers.toByteArray(), StandardCharsets.US_ASCII).split("\r\n");
        if (lines.length < 2) throw new IOException("Missing host");
        // A limit of -1 keeps empty pieces, so doubled spaces yield extra fields and fail the
        // count of three.
        String[] first = lines[0].split(" ", -1);
        if (first.length != 3 || !"HTTP/1.1".equals(first[2])) throw new IOException("Invalid request");
        boolean page = "GET".equals(first[0]) && "/".equals(first[1]);
        boolean api = "POST".equals(first[0]) && "/api".equals(first[1]);
        if (!page && !api) throw new IOException("Unknown route");
        Map<String, String> values = new HashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Rejects a line with no colon or one starting with a colon.
            if (colon <= 0) throw new IOException("Invalid header");
            String name = lines[i].substring(0, colon).toLowerCase(Locale.US);
            // A repeated name, in any letter case, fails because put returns the earlier value.
            if (!name.matches("[a-z0-9-]+") || values.put(name, lines[i].substring(colon + 1).trim()) != null)
                throw new IOException("Ambiguous header");
        }
        String origin = values.get("origin");
        if (!expectedHost.equals(values.get("host")) || (origin != null && !("http://" + expectedHost).equals(origin))
                || (api && origin == null) || values.containsKey("transfer-encoding") || values.containsKey("expect")) {
            throw new IOException("Untrusted request");
        }
        String fetchSite = values.get("sec-fetch-site");
        // Absent, same-origin or none values pass.
        if ("cross-site".equals(fetchSite) || "same-site".equals(fetchSite)) throw new IOException("Cross origin request");
        Request request = new Request(); request.method = first[0];
        if (page) {
            // A GET may carry only a Content-Length of 0.
            if (values.containsKey("content-length") && !"0".equals(values.get("content-length")))
                throw new IOException("Unexpected body");
            return request;
        }
        // Parameters such as charset are ignored and the media type is compared without case.
        String[] mediaType = values.get("content-type") == null ? new String[0] : values.get("content-type").split(";", 2);
        if (mediaType.length == 0 || !"application/json".equalsIgnoreCase(mediaType[0].trim()))
            throw new IOException("Expected JSON");
        String lengthText = values.get("content-length");
        // At most five digits keeps parseInt from overflowing; leading zeros pass, so 00020 means
        // 20. Two is the size of {}, the smallest object.
        if (lengthText == null || !lengthText.matches("[0-9]{1,5}")) throw new IOException("Invalid length");
        int length = Integer.parseInt(lengthText);
        if (length < 2 || length > MAX_BODY) throw new IOException("Body too large");
        byte[] body = new byte[length];
        // Reads exactly length bytes; anything sent after them is never read.
        for (int i = 0; i < length; i++) {
            int read = input.read(); if (read < 0) throw new IOException("Incomplete body");
            body[i] = (byte) read;
        }
        try {
            String json = new String(body, StandardCharsets.UTF_8).trim();
            // Only a single JSON object with nothing after it is accepted.
            if (!json.startsWith("{") || !json.endsWith("}")) throw new IOException("Expected object");
            // Outside strings, this scan tracks nesting up to 16, rejects single quotes and fails
            // when a close bracket returns to depth 0 before the last character: for {}{}, depth
            // reaches 0 at index 1, not 3.
            int depth = 0; boolean inString = false; boolean escaped = false;
            for (int i = 0; i < json.length(); i++) {
                char c = json.charAt(i);
                if (inString) {
                    if (escaped) escaped = false;
                    else if (c == '\\') escaped = true;
                    else if (c == '"') inString = false;
                } else if (c == '\'') {
                    throw new IOException("Invalid JSON quote");
                } else if (c == '"') inString = true;
                else if (c == '{' || c == '[') { if (++depth > 16) throw new IOException("JSON too deep"); }
                else if (c == '}' || c == ']') {
                    if (--depth < 0 || (depth == 0 && i != json.length() - 1))
                        throw new IOException("Invalid JSON boundary");
                }
            }
            if (inString || depth != 0) throw new IOException("Incomplete JSON");
            // Runs only after the scan passes; a JSONException from parsing becomes an
            // IOException.
            request.body = new JSONObject(json);
        } catch (JSONException e) { throw new IOException("Invalid JSON"); }
        return request;
    }

    private static void writeResponse(Socket client, int status, String type, byte[] body)
            throws IOException {
        OutputStream output = client.getOutputStream();
        // Every response closes the connection and forbids caching and framing; the policy allows
        // inline script and style, fetches to this origin and data: images only. Any status other
        // than 200 gets the reason text Error.
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n"
                + "Connection: close\r\nCache-Control: no-store\r\n"
                + "X-Content-Type-Options: nosniff\r\nReferrer-Policy: no-referrer\r\n"
                + "X-Frame-Options: DENY\r\n"
                + "Content-Security-Policy: default-src 'none'; script-src 'unsafe-inline'; "
                + "style-src 'unsafe-inline'; connect-src 'self'; img-src data:; "
                + "frame-ancestors 'none'; base-uri 'none'; form-action 'none'\r\n\r\n";
        output.write(head.getBytes(StandardCharsets.US_ASCII));
        output.write(body); output.flush();
    }

    /**
     * Returns the first site-local IPv4 address, in enumeration order, on an interface that is up,
     * not loopback, not virtual and not point-to-point; a null enumeration is treated as no
     * interfaces.
     */
    private static InetAddress findLanAddress() throws IOException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface candidate = interfaces.nextElement();
            if (!candidate.isUp() || candidate.isLoopback() || candidate.isVirtual()
                    || candidate.isPointToPoint()) continue;
            Enumeration<InetAddress> addresses = candidate.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (isLanAddress(address)) return address;
            }
        }
        throw new IOException("No private LAN address");
    }

    static boolean isLanAddress(InetAddress address) {
        // True only for IPv4 site-local addresses (10/8, 172.16/12, 192.168/16); null fails the
        // instanceof test and yields false.
        return address instanceof Inet4Address && address.isSiteLocalAddress()
                && !address.isLoopbackAddress();
    }

    static BitMatrix qr(String value) throws Exception {
        // Rejects null, empty or over-1024-character text before encoding a 384 by 384 matrix.
        if (value == null || value.isEmpty() || value.length() > 1024) {
            throw new IllegalArgumentException("Invalid QR text");
        }
        return new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 384, 384);
    }

    static String random() {
        // 32 secure random bytes become 64 lowercase hex characters, high nibble first: byte 0xA7
        // becomes a7.
        byte[] raw = new byte[32]; RANDOM.nextBytes(raw); char[] out = new char[64];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int i = 0; i < raw.length; i++) {
            out[i * 2] = digits[(raw[i] & 0xff) >>> 4];
            out[i * 2 + 1] = digits[raw[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Closing errors are discarded because the connection is being abandoned anyway.
     */
    private static void close(Socket client) { try { client.close(); } catch (IOException ignored) { } }
}
