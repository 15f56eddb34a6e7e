/*
 * Rewrites an HTML page so that quoted voice-asset routes point at base64 data URLs built from the
 * bundle's MPEG audio files. inline picks the manifest entries whose route appears in the page and
 * caps their declared sizes, then inlineUrls does the replacement in manifest order.
 */
package com.pelralin.pokerclockbeta;

import android.util.Base64;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class LegacyVoiceAssets {
	static String inline(String html, WebContentStore.Bundle bundle)
			throws IOException {
		LinkedHashMap<String, String> values =
				new LinkedHashMap<String, String>();
		long total = 0L;
		for (WebContentManifest.Entry entry :
				bundle.manifest.files) {
			if (entry.selector == null ||
					!entry.selector.startsWith("voiceAsset=") ||
					!"audio/mpeg".equals(entry.mimeType)) {
				continue;
			}
			String route = TvEndpointSelection.TV_PATH + "?" + entry.selector;
			// Only routes that appear inside double quotes count toward the limit or get replaced.
			if (!html.contains(quotedRoute(route))) continue;
			total += entry.bytes;
			// The sum uses the sizes declared in the manifest. Past 2 MiB (2097152 bytes) it
			// throws before any text is replaced.
			if (total > 2L * 1024L * 1024L) {
				throw new IOException("Legacy voice bundle exceeds inline limit");
			}
			values.put(route, dataUrl(bundle, entry.path));
		}
		return inlineUrls(html, values);
	}

	static String inlineUrls(String html,
													 Map<String, String> dataUrls) {
		String result = html;
		for (Map.Entry<String, String> item : dataUrls.entrySet()) {
			// JSONObject.quote returns the URL already wrapped in quotes, so a quoted route
			// becomes a quoted string literal.
			result = result.replace(quotedRoute(item.getKey()),
					JSONObject.quote(item.getValue()));
		}
		return result;
	}

	private static String quotedRoute(String route) {
		return "\"" + route + "\"";
	}

	static String dataUrl(WebContentStore.Bundle bundle, String path)
			throws IOException {
		// The read passes a bound of 131072 bytes to readBounded, and NO_WRAP keeps the base64 on
		// a single line.
		return "data:audio/mpeg;base64," + Base64.encodeToString(
				WebContentStore.readBounded(bundle.open(path), 131072),
				Base64.NO_WRAP);
	}
}
