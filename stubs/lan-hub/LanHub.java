/*
 * Stand-in for the LAN sync peer that TVs sync through, which is outside the app: a relay that
 * sends each line it gets from a client to every other connected client, unchanged.
 *
 * It runs as its own program on a private LAN address (the tests start it so, in their test
 * network), with port 0 for any free port:
 *   java stubs/lan-hub/LanHub.java 10.77.0.1 0
 * It prints "ready <port>" and ends at the end of its input.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class LanHub {
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    private void relay(Socket client) {
        try (BufferedReader input = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = input.readLine()) != null; ) {
                byte[] frame = (line + "\n").getBytes(StandardCharsets.UTF_8);
                for (Socket other : clients) {
                    if (other == client) continue;
                    try {
                        OutputStream output = other.getOutputStream();
                        synchronized (other) {
                            output.write(frame);
                            output.flush();
                        }
                    } catch (Exception gone) {
                        clients.remove(other);
                    }
                }
            }
        } catch (Exception ended) {
            // The client closed or reset its connection.
        } finally {
            clients.remove(client);
        }
    }

    public static void main(String[] args) throws Exception {
        LanHub hub = new LanHub();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 16, InetAddress.getByName(args[0]));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    // Registered before its lines are read, so every earlier client hears them.
                    hub.clients.add(client);
                    new Thread(() -> hub.relay(client)).start();
                }
            } catch (Exception closed) {
                // The hub is ending.
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("ready " + server.getLocalPort());
        while (System.in.read() != -1) { }
        System.exit(0);
    }
}
