/*
 * Decides whether a GET subresource may load a notice or background image: an https URL on a fixed
 * storage host pattern, with a hash-shaped path and a signed query. The URI parts are checked by
 * regex first. The query parameters are then decoded, limited to a known set with no repeats, and
 * validated one by one. Any parse or decode error yields false.
 */
package com.pelralin.pokerclockbeta;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

final class NoticeImageUrlPolicy {
  private NoticeImageUrlPolicy() {
  }

	static boolean isAllowedResource(
			String raw, String method, boolean mainFrame) {
		// Main-frame loads, other methods and URLs over 8192 characters are refused before any
		// parsing.
		if (mainFrame || !"GET".equals(method) || raw == null || raw.length() > 8192) {
			return false;
		}
		try {
			URI uri = new URI(raw);
			// The first host label must end in a hyphen and digits, as in "img-42".
			if ("https".equals(uri.getScheme())
					&& uri.getHost() != null
					&& uri.getHost().matches(
					"[a-z0-9][a-z0-9-]*-[0-9]+\\.cos\\.ap-shanghai\\.(?:myqcloud\\.com|tencentcos\\.cn)")
					&& uri.getPort() == -1
					&& uri.getRawUserInfo() == null
					&& uri.getRawFragment() == null
					&& uri.getRawPath().matches(
					"/clock-(?:notice|background)/originals/[a-f0-9]{64}/"
							+ "[a-f0-9]{48}/image\\.(?:png|jpg)")) {
				// Port -1 means no port was written, so even an explicit 443 fails the check.
				String query = uri.getRawQuery();
				if (query == null) return false;
				Map<String, String> parameters = new HashMap<String, String>();
				// The -1 limit keeps empty pieces, so a trailing "&" gives an empty pair that
				// fails the name check.
				for (String pair : query.split("&", -1)) {
					int equals = pair.indexOf('=');
					if (equals <= 0) return false;
					String name = URLDecoder.decode(pair.substring(0, equals), "UTF-8");
					String value = URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
					// Repeating a name, even with the same value, rejects the whole URL.
					if (!knownParameter(name) || parameters.containsKey(name)) {
						return false;
					}
					parameters.put(name, value);
				}
				// Both lists may be empty or hold semicolon-separated lowercase names such as
				// "host;range". The token is optional, but when present it must be printable ASCII
				// with no spaces.
				return "sha1".equals(parameters.get("q-sign-algorithm"))
						&& matches(parameters.get("q-ak"), "[A-Za-z0-9_-]{1,256}")
						&& timeRange(parameters.get("q-sign-time"))
						&& timeRange(parameters.get("q-key-time"))
						&& matches(parameters.get("q-header-list"),
						"(?:[a-z0-9-]+(?:;[a-z0-9-]+)*)?")
						&& matches(parameters.get("q-url-param-list"),
						"(?:[a-z0-9-]+(?:;[a-z0-9-]+)*)?")
						&& matches(parameters.get("q-signature"), "[a-f0-9]{40}")
						&& (!parameters.containsKey("x-cos-security-token")
						|| matches(parameters.get("x-cos-security-token"), "[!-~]+"));
			}
		} catch (Exception ignored) {
			return false;
		}
		return false;
	}

	private static boolean knownParameter(String name) {
		switch (name) {
			case "q-sign-algorithm":
			case "q-ak":
			case "q-sign-time":
			case "q-key-time":
			case "q-header-list":
			case "q-url-param-list":
			case "q-signature":
			case "x-cos-security-token":
				return true;
			default:
				return false;
		}
	}

	private static boolean matches(String value, String pattern) {
		return value != null && value.matches(pattern);
	}

	private static boolean timeRange(String value) {
		// Each number has at most 12 digits, well within the long range, so parseLong cannot
		// overflow. "100;200" passes, while "0;5" and "200;200" fail.
		if (!matches(value, "[0-9]{1,12};[0-9]{1,12}")) return false;
		String[] parts = value.split(";");
		long start = Long.parseLong(parts[0]);
		long end = Long.parseLong(parts[1]);
		return start > 0L && end > start;
  }
}
