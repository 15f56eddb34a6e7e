/*
 * Takes JSON commands from the page and keeps at most one socket connection to a LAN peer,
 * reporting state changes and verified messages back through the Listener as JSON events.
 * handleCommand, stop and emit share the coordinator's lock, so replacing or closing the current
 * Connection never interleaves with delivering an event. Each Connection owns a daemon reader
 * thread that connects, decodes incoming lines and checks signatures, plus a single-thread
 * executor that writes signed frames in order. Events from a Connection that is no longer current,
 * or already closed, are dropped.
 */
package com.pelralin.pokerclockbeta;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * LAN sync client: one signed line-framed connection to a peer on the private LAN. Commands are
 * answered at once on the calling thread; network work runs on the connection's own threads.
 */
final class LanSyncCoordinator {
    interface Listener { void onLanEvent(String payload); }

    private final Listener listener;
    /**
     * Guarded by this; replaced by connect and cleared by stop.
     */
    private Connection current;

    LanSyncCoordinator(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns a JSON reply at once; connect only starts the Connection, and whether it succeeds
     * arrives later as a state event. Any exception, such as malformed JSON or a failure while
     * building a frame, becomes the invalid reply.
     */
    synchronized String handleCommand(String json) {
        try {
            JSONObject command = new JSONObject(json);
            String action = command.optString("action");
            if ("connect".equals(action)) {
                String host = command.optString("host");
                // Read as an Object so a quoted port such as "8080", or a number that is not an
                // Integer, fails the check below.
                Object port = command.opt("port");
                String key = command.optString("key");
                // Only an IPv4 literal is accepted, so no name lookup runs on this thread.
                if (!host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}") || !(port instanceof Integer)
                        || (Integer) port < 1 || (Integer) port > 65535 || key.isEmpty()) {
                    return invalid();
                }
                InetAddress address = InetAddress.getByName(host);
                // A well-formed literal must also pass the LAN-address test before any socket is
                // made.
                if (!PhoneControlServer.isLanAddress(address)) return invalid();
                // The previous connection is closed first so at most one is ever current; its
                // later events no longer match current and are dropped.
                stop();
                current = new Connection(new InetSocketAddress(address, (Integer) port), key);
                return "{\"ok\":true}";
            }
            if ("send".equals(action) && command.opt("message") instanceof String) {
                // True means the frame was queued for the writer thread, not that it reached the
                // peer.
                if (current == null || !current.send(command.getString("message"))) {
                    return "{\"ok\":false,\"code\":\"disconnected\"}";
                }
                return "{\"ok\":true}";
            }
            if ("stop".equals(action)) {
                stop();
                return "{\"ok\":true}";
            }
        } catch (Exception ignored) {
            // Malformed commands are invalid.
        }
        return invalid();
    }

    private static String invalid() {
        return "{\"ok\":false,\"code\":\"invalid\"}";
    }

    /** Closes the connection; it sends no event after this. */
    synchronized void stop() {
        if (current != null) current.close();
        current = null;
    }

    /**
     * The source check drops events from a connection already replaced or stopped; holding the
     * lock means stop cannot run between the check and the callback.
     */
    private synchronized void emit(Connection source, String event) {
        if (current == source && !source.closed) listener.onLanEvent(event);
    }

    private final class Connection {
        private final Socket socket = new Socket();
        private final String key;
        private final ExecutorService writer = Executors.newSingleThreadExecutor();
        private volatile boolean connected;
        private volatile boolean closed;

        Connection(InetSocketAddress address, String key) {
            this.key = key;
            Thread reader = new Thread(() -> run(address), "PokerClockLanSync");
            reader.setDaemon(true);
            reader.start();
        }

        private void run(InetSocketAddress address) {
            try {
                // Blocks this reader thread for up to 5000 ms; a failure lands in the catch below
                // and ends in the closed event.
                socket.connect(address, 5000);
                connected = true;
                emit(this, "{\"type\":\"state\",\"state\":\"connected\"}");
                InputStream input = socket.getInputStream();
                LanSyncFrameDecoder decoder = new LanSyncFrameDecoder();
                byte[] buffer = new byte[8192];
                // Each read chunk goes to the decoder, which calls receive with the lines it
                // completes; a frame may span several chunks.
                for (int read; (read = input.read(buffer)) != -1; ) {
                    decoder.accept(buffer, 0, read, this::receive);
                }
            } catch (Exception ended) {
                // A closed socket, a failed connect or an oversized frame all end the connection.
            }
            // Emitted before close() because emit ignores a closed connection; in the other order
            // the closed event would never be sent. When stop() already closed it, this event is
            // dropped too.
            emit(this, "{\"type\":\"state\",\"state\":\"closed\"}");
            close();
        }

        /** Only a frame whose signature matches the key reaches the page. */
        private void receive(String line) {
            try {
                JSONObject frame = new JSONObject(line);
                String message = frame.getString("message");
                if (LanSyncCrypto.matches(key, message, frame.getString("signature"))) {
                    emit(this, new JSONObject().put("type", "message").put("message", message).toString());
                }
            } catch (Exception ignored) {
                // Malformed or unsigned frames are dropped.
            }
        }

        boolean send(String message) throws Exception {
            // Nothing is queued before the connect succeeds or after close.
            if (!connected || closed) return false;
            byte[] frame = (new JSONObject().put("message", message)
                .put("signature", LanSyncCrypto.hmacHex(key, message)) + "\n").getBytes(StandardCharsets.UTF_8);
            // One writer thread keeps frames in call order and keeps socket writes off the
            // caller's thread.
            writer.execute(() -> {
                try {
                    OutputStream output = socket.getOutputStream();
                    output.write(frame);
                    output.flush();
                } catch (Exception error) {
                    // Closing the socket ends the reader, which reports the connection closed.
                    try { socket.close(); } catch (Exception ignored) { }
                }
            });
            return true;
        }

        void close() {
            // Set first so emit drops any event the reader races in; shutdown lets queued writes
            // still run, but the socket closes at once.
            closed = true;
            writer.shutdown();
            try { socket.close(); } catch (Exception ignored) { }
        }
    }
}
