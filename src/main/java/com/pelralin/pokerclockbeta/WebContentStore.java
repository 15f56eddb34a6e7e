package com.pelralin.pokerclockbeta;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Keeps one folder per verified revision in the app's private files: the signed envelope as
 * manifest.json, the files at their manifest paths, and the marks as state.* files.
 */
final class WebContentStore {
    static final String ENVELOPE = "manifest.json";
    private static final String HEALTHY = "state.healthy";
    private static final String FAILED = "state.failed";

    private final File root;
    private final PublicKey key;

    WebContentStore(File root, PublicKey key) {
        this.root = root;
        this.key = key;
    }

    /** Reads a whole stream and closes it; more than limit bytes throws. */
    static byte[] readBounded(InputStream input, int limit) throws IOException {
        try (InputStream source = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = source.read(buffer)) != -1; ) {
                if (output.size() + read > limit) throw new IOException("Resource too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /** Checks an envelope {"payload","signature"} against the release key. */
    static WebContentManifest verify(byte[] envelope, PublicKey key, long minimumRevision) throws Exception {
        JSONObject json = new JSONObject(new String(envelope, StandardCharsets.UTF_8));
        return WebContentManifest.verify(
            Base64.decode(json.getString("payload"), Base64.NO_WRAP),
            Base64.decode(json.getString("signature"), Base64.NO_WRAP),
            key, minimumRevision, BuildConfig.VERSION_CODE);
    }

    /** The newest revision stored, failed or not; 0 with none. */
    synchronized long newestRevision() {
        long newest = 0L;
        for (long revision : revisions()) newest = Math.max(newest, revision);
        return newest;
    }

    synchronized boolean contains(long revision) {
        return new File(folder(revision), ENVELOPE).isFile();
    }

    /**
     * The newest stored snapshot not marked failed whose envelope verifies again; when all are
     * marked failed, the newest that verifies; else null.
     */
    synchronized Bundle newestUsable() {
        Bundle best = newest(false);
        return best != null ? best : newest(true);
    }

    private Bundle newest(boolean failedToo) {
        Bundle best = null;
        for (long revision : revisions()) {
            if (best != null && revision <= best.manifest.revision) continue;
            File folder = folder(revision);
            if (!failedToo && new File(folder, FAILED).exists()) continue;
            try {
                WebContentManifest manifest = verify(
                    readBounded(new FileInputStream(new File(folder, ENVELOPE)),
                        WebContentManifest.MAX_ENVELOPE_BYTES), key, 1L);
                if (manifest.revision == revision) best = new Bundle(manifest, folder);
            } catch (Exception ignored) {
                // An unreadable or altered snapshot is passed over.
            }
        }
        return best;
    }

    /** A new empty folder for a download in progress. */
    synchronized File temporary() throws IOException {
        File folder = new File(root, "tmp-" + System.nanoTime());
        if (!folder.mkdirs()) throw new IOException("Cannot create resource folder");
        return folder;
    }

    /** Makes a complete download the snapshot of its revision. */
    synchronized void commit(File temporary, long revision) throws IOException {
        if (!temporary.renameTo(folder(revision))) {
            delete(temporary);
            throw new IOException("Cannot store resource snapshot");
        }
    }

    /** Marks the snapshot good, clears its failure mark and removes every older one. */
    synchronized void markHealthy(Bundle bundle) {
        if (bundle == null || !mark(bundle.folder, HEALTHY)) return;
        new File(bundle.folder, FAILED).delete();
        for (long revision : revisions()) {
            if (revision < bundle.manifest.revision) delete(folder(revision));
        }
    }

    synchronized void markFailed(Bundle bundle) {
        if (bundle != null) mark(bundle.folder, FAILED);
    }

    private boolean mark(File folder, String name) {
        try {
            new FileOutputStream(new File(folder, name)).close();
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    private File folder(long revision) {
        return new File(root, Long.toString(revision));
    }

    private long[] revisions() {
        String[] names = root.list();
        if (names == null) return new long[0];
        long[] revisions = new long[names.length];
        int count = 0;
        for (String name : names) {
            if (name.matches("[1-9][0-9]{0,15}")) revisions[count++] = Long.parseLong(name);
        }
        return Arrays.copyOf(revisions, count);
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /** One verified snapshot: its manifest and the files it lists. */
    static final class Bundle {
        final WebContentManifest manifest;
        private final File folder;

        Bundle(WebContentManifest manifest, File folder) {
            this.manifest = manifest;
            this.folder = folder;
        }

        /** Opens a file that the manifest lists, by its path. */
        InputStream open(String path) throws IOException {
            if (!manifest.byPath.containsKey(path)) throw new FileNotFoundException(path);
            return new FileInputStream(new File(folder, path));
        }

        String document(boolean legacy) throws IOException {
            return new String(readBounded(open(legacy ? "legacy.html" : "modern.html"),
                (int) WebContentManifest.MAX_HTML_BYTES), StandardCharsets.UTF_8);
        }
    }
}
