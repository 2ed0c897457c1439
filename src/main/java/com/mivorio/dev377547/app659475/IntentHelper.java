package com.mivorio.dev377547.app659475;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts what the WebView screens' links ask for: one of the app's own screens for a mivorio:
 * link, the messaging app for an sms: or smsto: link, and another app for a URL opened outside
 * the app.
 */
public class IntentHelper {
	/** The extra that names the asset page a WebView screen opens instead of its start page. */
	public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev377547.app659475.NAVIGATION_PAGE";

	/**
	 * Opens the screen that a link mivorio://ClassName/page names: ClassName is one of
	 * R.array.activity_000_classes (in any case), and the path, when there is one, goes in the
	 * NAVIGATION_PAGE extra (the screen opens file:///android_asset/ClassName/page). False when
	 * the link names no such screen or the screen cannot be started.
	 */
	public static boolean openUri(Activity activity, Uri uri) {
		String name = uri.getHost();
		if (name == null) {
			return false;
		}
		for (String screen : activity.getResources().getStringArray(R.array.activity_000_classes)) {
			if (screen.equalsIgnoreCase(name)) {
				Intent intent = new Intent();
				intent.setClassName(activity, activity.getPackageName() + "." + screen);
				String page = uri.getPath();
				if (page != null && page.length() > 1) {
					intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
				}
				try {
					activity.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * The intent for an sms: or smsto: link: ACTION_SENDTO to the link's number under the given
	 * scheme, with the link's body parameter (sms:123?body=Hello) as the message text.
	 */
	public static Intent createIntent(Uri uri, String scheme) {
		String part = uri.getEncodedSchemeSpecificPart();
		String body = null;
		int query = part.indexOf('?');
		if (query >= 0) {
			for (String param : part.substring(query + 1).split("&")) {
				if (param.startsWith("body=")) {
					body = Uri.decode(param.substring(5));
				}
			}
			part = part.substring(0, query);
		}
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(part), null));
		if (body != null) {
			intent.putExtra("sms_body", body);
		}
		return intent;
	}

	/**
	 * Opens a URL in another app (ACTION_VIEW). Throws ActivityNotFoundException when no app takes
	 * it.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
