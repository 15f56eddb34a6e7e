/*
 * Stand-in for the clock site (https://primary-site.example/clock-beta-tv and
 * https://mirror-site.example/clock-beta-tv), which is outside the app. One HTTPS server answers
 * for both names; its RSA key also signs what it serves, playing the release key.
 *
 * When it starts it builds and signs the web bundle envelope from its content folder. The files
 * may hold %REVISION%, which becomes the current revision; "revision N" raises it, and
 * "revision N bad-file" serves clock.js altered after signing.
 *   ?asset=tv-web-manifest       the signed envelope {"payload","signature"}
 *   ?asset=tv-web-file&path=P    one file of the bundle
 *   ?asset=tv-update-n           a signed TvUpdateManifest envelope for the APK it was given, on
 *                                the base that the request named; "update R CODE NAME [FAULT]" sets
 *                                its revision, versionCode and versionName, and FAULT bad-signature
 *                                or bad-hash spoils the signature or the APK's SHA-256
 *   ?asset=tv-apk-n              that APK
 * Anything else answers 404.
 *
 * It runs as its own program, as the site does (the tests start it so, in their test network):
 *   java stubs/site/ClockSite.java target/keys/release.p12 release stubs/site/content target/keys/update.apk
 * and then reads commands on standard input: "revision N", "update …". It ends at the end of its input.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class ClockSite {
    private final PrivateKey key;
    private final Path content;
    private final HttpsServer server;
    private volatile Map<String, byte[]> files = new HashMap<>();
    private volatile byte[] envelope;
    private final byte[] apk;
    private volatile String[] update = {"1", "4100", "N41", ""};

    ClockSite(Path keystore, String password, Path content, Path apk) throws Exception {
        this.apk = Files.readAllBytes(apk);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keystore)) {
            store.load(input, password.toCharArray());
        }
        key = (PrivateKey) store.getKey(store.aliases().nextElement(), password.toCharArray());
        this.content = content;
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/clock-beta-tv", this::handle);
        revision(1, false);
    }

    ClockSite start() {
        server.start();
        return this;
    }

    void stop() {
        server.stop(0);
    }

    /** Rebuilds and signs the bundle as the given revision. */
    synchronized void revision(long revision, boolean badFile) throws Exception {
        Map<String, byte[]> next = new TreeMap<>();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(content)) {
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder entries = new StringBuilder();
        for (Path path : paths) {
            String name = content.relativize(path).toString().replace('\\', '/');
            byte[] bytes = Files.readAllBytes(path);
            if (name.endsWith(".html") || name.endsWith(".js")) {
                bytes = new String(bytes, StandardCharsets.UTF_8).replace("%REVISION%", Long.toString(revision))
                    .getBytes(StandardCharsets.UTF_8);
            }
            next.put(name, bytes);
            String file = name.substring(name.lastIndexOf('/') + 1);
            String selector = name.endsWith(".html") ? ""
                : name.startsWith("voice/") ? ",\"voiceAsset\":\"" + file + "\""
                : ",\"asset\":\"" + file.substring(0, file.lastIndexOf('.')) + "\"";
            entries.append(entries.length() == 0 ? "" : ",").append("{\"path\":\"").append(name)
                .append("\",\"mimeType\":\"").append(mime(name)).append("\",\"bytes\":").append(bytes.length)
                .append(",\"sha256\":\"").append(hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                .append('"').append(selector).append('}');
        }
        String payload = "{\"schemaVersion\":1,\"kind\":\"poker-clock-web-content\","
            + "\"packageName\":\"com.pelralin.pokerclockbeta\",\"channel\":\"n39-full\",\"bridgeApi\":1,"
            + "\"minNativeVersionCode\":3901,\"entryModern\":\"modern.html\",\"entryLegacy\":\"legacy.html\","
            + "\"notes\":\"\",\"revision\":" + revision + ",\"files\":[" + entries + "]}";
        envelope = signed(payload);
        if (badFile) next.put("clock.js", "// altered".getBytes(StandardCharsets.UTF_8));
        files = next;
    }

    /** {"payload","signature"}: the payload's bytes and their SHA256withRSA signature, in base64. */
    private byte[] signed(String payload) {
        return signed(payload, payload);
    }

    private byte[] signed(String payload, String signedText) {
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(signedText.getBytes(StandardCharsets.UTF_8));
            return ("{\"payload\":\"" + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signer.sign()) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The update manifest for the APK, on the base that the request named. */
    private byte[] updateManifest(String host) throws Exception {
        String[] current = update;
        String base = "https://" + host.replaceFirst(":443$", "") + "/clock-beta-tv";
        String sha256 = current[3].equals("bad-hash") ? "0".repeat(64) : hex(MessageDigest.getInstance("SHA-256").digest(apk));
        String payload = "{\"schemaVersion\":1,\"packageName\":\"com.pelralin.pokerclockbeta\",\"revision\":" + current[0]
            + ",\"versionCode\":" + current[1] + ",\"versionName\":\"" + current[2] + "\",\"minSdk\":21,\"apkSize\":"
            + apk.length + ",\"apkUrl\":\"" + base + "?asset=tv-apk-n\",\"apkSha256\":\"" + sha256
            + "\",\"notes\":\"计时与遥控改进。\",\"tvUrl\":\"" + base + "\",\"updateUrls\":[\"" + base + "?asset=tv-update-n\"]}";
        return current[3].equals("bad-signature") ? signed(payload, payload + " ") : signed(payload);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String asset = String.valueOf(query.get("asset"));
        byte[] body;
        try {
            body = "tv-web-manifest".equals(asset) ? envelope
                : "tv-web-file".equals(asset) ? files.get(query.get("path"))
                : "tv-update-n".equals(asset) ? updateManifest(exchange.getRequestHeaders().getFirst("Host"))
                : "tv-apk-n".equals(asset) ? apk
                : null;
        } catch (Exception error) {
            throw new IOException(error);
        }
        String type = "tv-web-file".equals(asset) && body != null ? mime(query.get("path"))
            : "tv-apk-n".equals(asset) ? "application/vnd.android.package-archive" : "application/json";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (body != null) output.write(body);
        }
    }

    private static String mime(String name) {
        return name.endsWith(".html") ? "text/html" : name.endsWith(".js") ? "application/javascript"
            : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".css") ? "text/css" : "application/octet-stream";
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }

    public static void main(String[] args) throws Exception {
        ClockSite site = new ClockSite(Paths.get(args[0]), args[1], Paths.get(args[2]), Paths.get(args[3])).start();
        System.out.println("ready");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String[] command = line.trim().split(" ");
            if (command[0].equals("revision")) site.revision(Long.parseLong(command[1]), command.length > 2);
            if (command[0].equals("update")) site.update = new String[] {command[1], command[2], command[3],
                command.length > 4 ? command[4] : ""};
            System.out.println("done " + line.trim());
        }
        site.stop();
    }
}
