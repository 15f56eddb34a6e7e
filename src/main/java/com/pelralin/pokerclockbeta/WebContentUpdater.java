package com.pelralin.pokerclockbeta;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

/**
 * Fetches the signed web bundle from the selected site into the WebContentStore, and hands out
 * the newest stored snapshot that has not failed, or the newest stored one when all have failed.
 */
final class WebContentUpdater {
    private final TvEndpointSelection endpoints;
    private final PublicKey releaseKey;
    private final WebContentStore store;
    private volatile HttpURLConnection connection;
    private volatile boolean closed;

    WebContentUpdater(Activity activity, TvEndpointSelection endpoints) throws Exception {
        this.endpoints = endpoints;
        // The same release key as TvAppUpdater: the installed app's first signing certificate.
        releaseKey = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
            activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNATURES).signatures[0].toByteArray())).getPublicKey();
        store = new WebContentStore(new File(activity.getFilesDir(), "web-content"), releaseKey);
    }

    /**
     * Runs off the main thread, once per document. A failed fetch falls back to what is stored.
     */
    WebContentStore.Bundle session() throws IOException {
        if (closed) throw new IOException("Closed");
        try {
            fetch(endpoints.tvBase());
        } catch (Exception ignored) {
            // The newest usable stored snapshot is used instead.
        }
        WebContentStore.Bundle bundle = store.newestUsable();
        if (bundle == null) throw new IOException("No usable web content");
        return bundle;
    }

    private void fetch(String base) throws Exception {
        byte[] envelope = get(base + "?asset=tv-web-manifest", WebContentManifest.MAX_ENVELOPE_BYTES);
        WebContentManifest manifest = WebContentStore.verify(envelope, releaseKey, store.newestRevision());
        if (store.contains(manifest.revision)) return;
        File folder = store.temporary();
        try {
            for (WebContentManifest.Entry entry : manifest.files) {
                byte[] bytes = get(base + "?asset=tv-web-file&path=" + URLEncoder.encode(entry.path, "UTF-8"),
                    (int) entry.bytes);
                if (bytes.length != entry.bytes || !WebContentManifest.sha256(bytes).equals(entry.sha256)) {
                    throw new IOException("Resource file does not match its manifest");
                }
                write(new File(folder, entry.path), bytes);
            }
            write(new File(folder, WebContentStore.ENVELOPE), envelope);
        } catch (Exception error) {
            WebContentStore.delete(folder);
            throw error;
        }
        store.commit(folder, manifest.revision);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
        }
    }

    private byte[] get(String address, int limit) throws Exception {
        if (closed || !TvUpdateManifest.isHttps(address)) throw new IOException("Resource address refused");
        HttpURLConnection next = (HttpURLConnection) new URL(address).openConnection();
        // Kept so close() can disconnect and unblock a read in flight.
        connection = next;
        try {
            next.setInstanceFollowRedirects(false);
            next.setConnectTimeout(5000);
            next.setReadTimeout(15000);
            next.setRequestProperty("Accept-Encoding", "identity");
            if (next.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Resource unavailable");
            return WebContentStore.readBounded(next.getInputStream(), limit);
        } finally {
            next.disconnect();
            connection = null;
        }
    }

    void markHealthy(WebContentStore.Bundle bundle) {
        store.markHealthy(bundle);
    }

    /** The next session then takes the newest earlier snapshot that has not failed. */
    void markFailed(WebContentStore.Bundle bundle) {
        store.markFailed(bundle);
    }

    /** Ends a download in flight; no session after it. */
    void close() {
        closed = true;
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
    }
}
