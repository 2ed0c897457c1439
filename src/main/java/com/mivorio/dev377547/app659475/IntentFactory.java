package com.mivorio.dev377547.app659475;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the data of the intents that the WebView screens' links start.
 */
public class IntentFactory {
	/**
	 * The intent data for a link: the link with its scheme in lower case, since intent filters
	 * match schemes exactly. The callers pass a number with each kind of link; nothing says what
	 * it means, and it does not change the result.
	 */
	public static Uri buildUri(Uri uri, int code) {
		return uri.normalizeScheme();
	}

	/**
	 * The link to open outside the app: for an intent: link, its browser_fallback_url or else its
	 * data; any other link as it is (scheme in lower case). Throws IllegalArgumentException for an
	 * intent: link that cannot be read or holds no URL.
	 */
	public static Uri toFallbackUri(Uri uri) {
		if (!"intent".equalsIgnoreCase(uri.getScheme())) {
			return uri.normalizeScheme();
		}
		Intent intent;
		try {
			intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		String fallback = intent.getStringExtra("browser_fallback_url");
		if (fallback != null) {
			return Uri.parse(fallback);
		}
		if (intent.getData() == null) {
			throw new IllegalArgumentException("No URL in " + uri);
		}
		return intent.getData();
	}
}
