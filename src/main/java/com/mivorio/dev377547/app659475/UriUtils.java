package com.mivorio.dev377547.app659475;

import android.net.Uri;

/**
 * Reads the links that the WebView screens are asked to open: the app's own mivorio: links, the
 * number of a tel: link, the links the WebView shows itself, and the text a toast shows for a link.
 */
public class UriUtils {
	/** Longest link text a toast shows; longer text is cut and ends with an ellipsis. */
	private static final int MAX_DISPLAY_LENGTH = 60;

	/** True for the app's own links, mivorio://ClassName/page (see IntentHelper.openUri). */
	public static boolean isAppLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** The dial data for a tel: link: a tel: URI holding the link's number. */
	public static Uri toDialUri(Uri uri) {
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	/**
	 * True for what the WebView shows itself rather than handing it to another app: the app's
	 * asset pages, about:, data: and javascript: URLs.
	 */
	public static boolean isInternalUri(Uri uri) {
		String scheme = uri.getScheme();
		if ("file".equals(scheme)) {
			return uri.toString().startsWith("file:///android_asset/");
		}
		return "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
	}

	/** The link as a reader sees it, with its escapes (%20 ...) decoded. */
	public static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** Fits a display URL into a toast: trimmed, and cut with an ellipsis when too long. */
	public static String formatDisplayUrl(String url) {
		if (url == null) {
			return "";
		}
		String text = url.trim();
		if (text.length() > MAX_DISPLAY_LENGTH) {
			text = text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
		}
		return text;
	}
}
