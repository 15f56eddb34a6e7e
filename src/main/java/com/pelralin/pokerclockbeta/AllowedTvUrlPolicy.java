/*
 * Validates URLs for the TV page. isAllowed accepts only https links to an official host on the
 * default port or 443, with the exact official path, no user info and no fragment.
 * isTrustedNativePrompt builds on it to judge a prompt from a loaded page against its boot URL and
 * nonce. setVerifiedTvBase only checks a value through TvUpdateManifest.
 */
package com.pelralin.pokerclockbeta;

import java.net.URI;

final class AllowedTvUrlPolicy {
    static final String OFFICIAL_HOST = "tv-host.example";
    static final String OFFICIAL_PATH = "/clock-beta-tv";

    private AllowedTvUrlPolicy() {
    }

    /**
     * Any parse failure, missing piece or mismatch yields false instead of an exception.
     */
    static boolean isAllowed(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            // The query is not checked, so the official path with a query passes, while the same
            // path with a trailing slash fails the exact raw-path match.
            return "https".equalsIgnoreCase(scheme)
                && host != null
                && TvEndpointSelection.isOfficialHost(host)
                && (port == -1 || port == 443)
                && uri.getRawUserInfo() == null
                && OFFICIAL_PATH.equals(uri.getRawPath())
                && uri.getRawFragment() == null;
        } catch (Exception unused) {
            return false;
        }
    }

    // A prompt is trusted only from the allowed boot page with a matching nonce, and only when it
    // targets a blank page, the allowed page itself or the bare root of the same https host.
    static boolean isTrustedNativePrompt(String pageUrl, String targetUrl,
                                         String bootUrl, String nonce, String pageNonce) {
        // The page must equal the boot URL as a plain string, so a form that differs only in
        // letter case or in writing port 443 out is rejected.
        if (!isAllowed(pageUrl) || !pageUrl.equals(bootUrl)
            || nonce == null || nonce.isEmpty() || !nonce.equals(pageNonce)) {
            return false;
        }
        if ("".equals(targetUrl)
            || "data:text/html;charset=utf-8;base64,".equals(targetUrl)) {
            return true;
        }
        // Checked after the blank cases, so a null target is refused here.
        if (targetUrl == null) {
            return false;
        }
        try {
            URI target = new URI(targetUrl);
            // The page URL already passed isAllowed, so it parses and its host is non-null.
            URI source = URI.create(pageUrl);
            if (!"https".equalsIgnoreCase(target.getScheme())
                || !source.getHost().equalsIgnoreCase(target.getHost())
                || target.getPort() != -1 && target.getPort() != 443
                || target.getRawUserInfo() != null
                || target.getRawFragment() != null) {
                return false;
            }
            if (isAllowed(targetUrl)) {
                return true;
            }
            // Otherwise only the bare root passes: an empty or "/" path with no query. A query on
            // the root, or any other path on the same host, is refused.
            String path = target.getRawPath();
            return (path == null || path.isEmpty() || "/".equals(path))
                && target.getRawQuery() == null;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Throws IllegalArgumentException when TvUpdateManifest.isTvBase rejects the value, and
     * returns with no other effect when it accepts it.
     */
    static void setVerifiedTvBase(String value) {
        if (!TvUpdateManifest.isTvBase(value)) {
            throw new IllegalArgumentException("Invalid TV endpoint");
        }
    }
}
