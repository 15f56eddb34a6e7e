/*
 * Checks a signed JSON manifest of web content and turns it into a read-only index of files.
 * verify first bounds the raw sizes and checks an RSA SHA-256 signature over the exact bytes. Only
 * then does it parse the JSON and require fixed identity fields, a revision no lower than the
 * caller's minimum, and a native version window. Each file entry needs a safe relative path, a hex
 * digest, a MIME type that matches its extension, sizes within limits, and a unique path and
 * selector. Valid entries are collected into a list plus lookup maps by path and by selector, and
 * sha256 and hex produce digests in the same lowercase form the manifest must use.
 */
package com.pelralin.pokerclockbeta;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebContentManifest {
    static final int MAX_ENVELOPE_BYTES = 352 * 1024;
    static final int MAX_PAYLOAD_BYTES = 256 * 1024;
    static final int MAX_FILES = 512;
    /**
     * These caps are checked against the bytes field each entry declares.
     */
    static final long MAX_FILE_BYTES = 16L * 1024L * 1024L;
    static final long MAX_TOTAL_BYTES = 128L * 1024L * 1024L;
    static final long MAX_HTML_BYTES = 8L * 1024L * 1024L;
    static final long MAX_REVISION = 9007199254740991L;

    final long revision;
    final List<Entry> files;
    /**
     * byPath is a LinkedHashMap, so it keeps manifest order; bySelector keys look like asset=name
     * or voiceAsset=name.
     */
    final Map<String, Entry> byPath;
    final Map<String, Entry> bySelector;

    /**
     * Wraps the collections built in verify in read-only views, so holders of a manifest cannot
     * add or remove entries through these fields.
     */
    private WebContentManifest(
        long revision,
        List<Entry> files,
        Map<String, Entry> byPath,
        Map<String, Entry> bySelector
    ) {
        this.revision = revision;
        this.files = Collections.unmodifiableList(files);
        this.byPath = Collections.unmodifiableMap(byPath);
        this.bySelector = Collections.unmodifiableMap(bySelector);
    }

    /**
     * Every failure throws rather than returning null: IllegalArgumentException for bad sizes or
     * content, GeneralSecurityException for a bad signature, and org.json exceptions for missing
     * or mistyped fields.
     */
    static WebContentManifest verify(
        byte[] manifestBytes,
        byte[] signature,
        PublicKey publicKey,
        long minimumRevision,
        int minimumNativeVersion
    ) throws Exception {
        // Sizes are checked before any signature work or parsing, so oversized input is rejected
        // cheaply.
        if (manifestBytes.length == 0 || manifestBytes.length > MAX_PAYLOAD_BYTES
            || signature.length == 0 || signature.length > 1024) {
            throw new IllegalArgumentException("Invalid resource manifest length");
        }
        // The signature covers the raw bytes, so the JSON is parsed only after it verifies, and
        // any change to the bytes, even whitespace, fails verification.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(manifestBytes);
        if (!verifier.verify(signature)) {
            throw new GeneralSecurityException("Resource signature verification failed");
        }

        JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        // integer rejects values outside the given range, so revision must lie between 1 and
        // MAX_REVISION before it is compared with minimumRevision below.
        long revision = integer(manifest, "revision", 1, MAX_REVISION);
        // minNativeVersionCode must lie between 3901 and minimumNativeVersion: with
        // minimumNativeVersion 3905, a manifest asking for 3902 passes and one asking for 3910
        // throws inside integer. Any minimumNativeVersion below 3901 makes every manifest fail.
        if (integer(manifest, "schemaVersion", 1, 1) != 1
            || !"poker-clock-web-content".equals(manifest.getString("kind"))
            || !"com.pelralin.pokerclockbeta".equals(manifest.getString("packageName"))
            || !"n39-full".equals(manifest.getString("channel"))
            || integer(manifest, "bridgeApi", 1, 1) != 1
            || integer(manifest, "minNativeVersionCode", 3901, minimumNativeVersion)
                > minimumNativeVersion
            || !"modern.html".equals(manifest.getString("entryModern"))
            || !"legacy.html".equals(manifest.getString("entryLegacy"))
            || !"".equals(manifest.getString("notes"))
            || revision < minimumRevision) {
            throw new IllegalArgumentException("Incompatible resource manifest");
        }

        JSONArray array = manifest.getJSONArray("files");
        // At least two entries are needed because both HTML entry points must be listed, and the
        // upper cap bounds the loop.
        if (array.length() < 2 || array.length() > MAX_FILES) {
            throw new IllegalArgumentException("Invalid resource count");
        }
        List<Entry> files = new ArrayList<>();
        Map<String, Entry> byPath = new LinkedHashMap<>();
        Map<String, Entry> bySelector = new HashMap<>();
        Set<String> normalizedPaths = new HashSet<>();
        // The running sum cannot overflow a long: 512 files of 16 MiB is 8 GiB, and the 128 MiB
        // cap ends the loop long before that.
        long totalBytes = 0L;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            String path = item.getString("path");
            String mime = item.getString("mimeType");
            String digest = item.getString("sha256");
            long bytes = integer(item, "bytes", 0, MAX_FILE_BYTES);
            // Paths must also be unique ignoring case, so main.js and Main.JS together are
            // rejected, and HTML files need a non-zero size no larger than MAX_HTML_BYTES.
            if (!safePath(path) || !digest.matches("[0-9a-f]{64}") || !validMime(path, mime)
                || "text/html".equals(mime) && (bytes == 0L || bytes > MAX_HTML_BYTES)
                || byPath.containsKey(path)
                || !normalizedPaths.add(path.toLowerCase(Locale.US))) {
                throw new IllegalArgumentException("Invalid resource file");
            }
            totalBytes += bytes;
            if (totalBytes > MAX_TOTAL_BYTES) {
                throw new IllegalArgumentException("Invalid resource file");
            }

            String selector = null;
            // An entry may carry one selector, asset or voiceAsset, but not both; voice names may
            // end in .mp3, and asset names may not be reserved ones.
            if (item.has("asset") || item.has("voiceAsset")) {
                if (item.has("asset") && item.has("voiceAsset")) {
                    throw new IllegalArgumentException("Ambiguous resource selector");
                }
                String key = item.has("asset") ? "asset" : "voiceAsset";
                String value = item.getString(key);
                if (!value.matches("asset".equals(key)
                    ? "[a-z0-9][a-z0-9-]{0,95}" : "[a-z0-9][a-z0-9-]{0,90}(\\.mp3)?")
                    || ("asset".equals(key) && reservedAsset(value))) {
                    throw new IllegalArgumentException("Invalid resource selector");
                }
                // The selector keeps its key, so asset intro-1 becomes asset=intro-1, and the same
                // name under asset and voiceAsset does not collide.
                selector = key + "=" + value;
                if (bySelector.containsKey(selector)) {
                    throw new IllegalArgumentException("Duplicate resource selector");
                }
            }
            Entry entry = new Entry(path, bytes, digest, mime, selector);
            files.add(entry);
            byPath.put(path, entry);
            if (selector != null) {
                bySelector.put(selector, entry);
            }
        }
        // Both entry points must be present, typed text/html, and reachable only by path, never
        // through a selector.
        for (String entry : new String[] {"modern.html", "legacy.html"}) {
            if (!byPath.containsKey(entry) || !"text/html".equals(byPath.get(entry).mimeType)
                || byPath.get(entry).selector != null) {
                throw new IllegalArgumentException("Missing resource entry point");
            }
        }
        return new WebContentManifest(revision, files, byPath, bySelector);
    }

    /**
     * Only boxed whole-number types pass, so strings, fractional numbers and any other numeric
     * type are refused even when the value is in range; for example "5" given as a JSON string
     * fails the type check.
     */
    static long integer(JSONObject object, String name, long minimum, long maximum) throws Exception {
        Object raw = object.get(name);
        if (!(raw instanceof Byte) && !(raw instanceof Short)
            && !(raw instanceof Integer) && !(raw instanceof Long)) {
            throw new IllegalArgumentException("Expected exact integer: " + name);
        }
        long value = ((Number) raw).longValue();
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("Integer outside bounds: " + name);
        }
        return value;
    }

    /**
     * Accepts only slash-separated relative paths of up to 180 characters whose segments start
     * with a letter or digit. manifest.json, payload.json and any path beginning with state. are
     * refused in any letter case.
     */
    static boolean safePath(String path) {
        if (path == null || path.length() > 180
            || !path.matches("[A-Za-z0-9][A-Za-z0-9._-]*(/[A-Za-z0-9][A-Za-z0-9._-]*)*")
            || path.equalsIgnoreCase("manifest.json")
            || path.equalsIgnoreCase("payload.json")
            || path.toLowerCase(Locale.US).startsWith("state.")) {
            return false;
        }
        for (String segment : path.split("/")) {
            if (segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Names equal to these four values, or starting with tv-web-, cannot be used as asset
     * selectors.
     */
    static boolean reservedAsset(String value) {
        return value.equals("tv-update")
            || value.equals("tv-update-n")
            || value.equals("tv-apk")
            || value.equals("tv-apk-n")
            || value.startsWith("tv-web-");
    }

    /**
     * The extension, matched case-insensitively, decides the only accepted MIME type; JavaScript
     * allows two spellings, and a path with an unlisted extension is always invalid.
     */
    private static boolean validMime(String path, String mime) {
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".html")) {
            return "text/html".equals(mime);
        }
        if (lower.endsWith(".js")) {
            return "application/javascript".equals(mime) || "text/javascript".equals(mime);
        }
        if (lower.endsWith(".css")) {
            return "text/css".equals(mime);
        }
        if (lower.endsWith(".json")) {
            return "application/json".equals(mime);
        }
        if (lower.endsWith(".png")) {
            return "image/png".equals(mime);
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg".equals(mime);
        }
        if (lower.endsWith(".webp")) {
            return "image/webp".equals(mime);
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml".equals(mime);
        }
        if (lower.endsWith(".gif")) {
            return "image/gif".equals(mime);
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg".equals(mime);
        }
        if (lower.endsWith(".woff2")) {
            return "font/woff2".equals(mime);
        }
        if (lower.endsWith(".woff")) {
            return "font/woff".equals(mime);
        }
        if (lower.endsWith(".ttf")) {
            return "font/ttf".equals(mime);
        }
        return lower.endsWith(".otf") && "font/otf".equals(mime);
    }

    /**
     * Returns 64 lowercase hex characters, the form the sha256 field must match in verify.
     */
    static String sha256(byte[] bytes) throws GeneralSecurityException {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xFF maps a negative byte into 0 to 255 before formatting, so byte -1
            // prints as ff, and each byte yields exactly two characters.
            builder.append(String.format(Locale.US, "%02x", value & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Holds one validated manifest file; selector is null when the entry has neither an asset nor
     * a voiceAsset key.
     */
    static final class Entry {
        final String path;
        final long bytes;
        final String sha256;
        final String mimeType;
        final String selector;

        Entry(String path, long bytes, String sha256, String mimeType, String selector) {
            this.path = path;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.mimeType = mimeType;
            this.selector = selector;
        }
    }
}
