/*
 * Hosts a WebView that shows either a bundled asset page named in the launch intent, the state
 * saved before a restart, or a default URL from resources. PageClient records the current and last
 * URLs, shows a progress spinner in the refresh menu item while a page loads, and swaps a failed
 * current page for about:blank plus a retry dialog. It also sends non-web schemes such as tel,
 * sms, mailto, geo, market, vnd.youtube and app links to external apps. ChromeClient answers page
 * geolocation requests, parking the callback and origin in fields until the location-permission
 * result for request code 1 arrives. Lifecycle callbacks pause and resume the WebView by
 * reflection and stop or start cookie syncing.
 */
package com.mivorio.dev377547.app659475;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website407897 extends MivorioActivity {
	/**
	 * -1 marks the index as not yet resolved; onCreate resolves it once through
	 * ActivityIdResolver.
	 */
	int activityIndex = -1;
	WebView webView;
	MenuItem refreshItem;
	private boolean resumed;
	/**
	 * Last non-blank URL whose load started; refresh and the retry dialog reload it, and
	 * showOfflineDialog uses it to tell whether an error concerns the displayed page.
	 */
	private String currentUrl;
	private int savedIndex = -1;
	/**
	 * When true, sms and smsto links skip launchUriIntent, and any unmatched scheme goes through
	 * the fallback branch of handleUrlScheme.
	 */
	private boolean customSchemeHandling = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished, so a menu created during a load can
	 * still show the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView's geolocation setting in onCreate and whether ChromeClient can ever
	 * grant a location prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * One flag drives five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation request: set before permissions are asked, invoked and then cleared in
	 * onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it; lookup, access and
	 * invocation failures are all ignored, and a null webView, as after onRenderProcessGone, makes
	 * the call a no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignore) {
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (activityIndex == -1) {
			activityIndex = ActivityIdResolver.resolve(this);
		}
		setToolbarTitle(R.string.Website407897_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		// Mixed-content mode and third-party cookies are set only from Lollipop on, because those
		// settings exist only from that API level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
				// With zoomEnabled true, pinch zoom works without on-screen controls, and pages
				// use a wide viewport zoomed out to fit the screen.
				webView.getSettings().setBuiltInZoomControls(zoomEnabled);
				webView.getSettings().setDisplayZoomControls(false);
				webView.getSettings().setSupportZoom(zoomEnabled);
				webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
				webView.getSettings().setUseWideViewPort(zoomEnabled);
				// Hands a download URL and its MIME type to any activity that can view them; if
				// none exists, IntentHelper.openUrl gets the bare URL instead.
				class DownloadListenerImpl implements android.webkit.DownloadListener {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException anfe)
				{
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		}
		webView.setDownloadListener(new DownloadListenerImpl());
		
		String page = "";
		Intent launch = getIntent();
		if(launch != null) {
			page = launch.getStringExtra("com.mivorio.dev377547.app659475.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			String url = "file:///android_asset/Website407897" + page;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website407897_webview_content));
		}

		// The banner ad goes into the content layout here and again in onDelayedAdLoad.
		LinearLayout root = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, root, AdConfig.AdPlacement.BANNER);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A load that started before the menu existed could not set the spinner, so it is applied
		// now.
		if (pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout root = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, root, AdConfig.AdPlacement.BANNER);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		// Back steps through the WebView's history first and only leaves the activity when no
		// earlier page remains.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, ev);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Reloading currentUrl rather than calling reload() matters after an error:
					// the view then shows about:blank, which currentUrl never holds.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a parked callback and origin is handled here; every other
		// result goes to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			// Location counts as granted only if the results are non-empty and every entry is
			// granted, so [GRANTED, DENIED] gives false and an empty array, from an interrupted
			// request, also gives false.
			boolean granted = true;
			if (grantResults.length > 0) {
				for (int r : grantResults) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			// The third argument false keeps the WebView from retaining the decision, and clearing
			// the fields ensures the callback is answered only once here.
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		if (webView != null) {
			// Saves the back-forward list so onCreate can restore it when no page extra is
			// present.
			webView.saveState(icicle);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static MivorioActivity.ParentHelper navHelper = new MivorioActivity.ParentHelper();


	@Override
	protected boolean isParentReachable() {
	        return navHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website407897_activity_title);
	}


	/**
	 * Replaces the refresh icon with a progress layout; before the menu exists refreshItem is null
	 * and nothing happens.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}



    final class PageClient extends WebViewClient {

        /**
         * URL most recently routed by handleUrlScheme or the launch helpers; the about:blank
         * branch replays it.
         */
        String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {}

		// When the failing URL is the current page, blank it and offer a retry
		private void showOfflineDialog(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				// The dialog is only built while the activity is resumed and not finishing, so no
				// dialog opens over a backgrounded or closing screen; the blank page is loaded
				// either way.
				if (resumed && !isFinishing()) {
					final android.support.v7.app.AlertDialog.Builder bld = new android.support.v7.app.AlertDialog.Builder(Website407897.this);
					bld.setTitle("No Internet connection");
					bld.setMessage("Please check your connection and try again.");
					bld.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry reads currentUrl when clicked, not when the dialog was built.
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					bld.create().show();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history once the blank placeholder finishes leaves nothing for onKeyDown's
			// canGoBack to step back to.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) {
			// about:blank is not recorded, so after an error currentUrl still names the failed
			// page for refresh and retry.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showOfflineDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showOfflineDialog(view, request.getUrl().toString());
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		

		/**
		 * A crashed or killed renderer leaves the WebView unusable; it is destroyed and nulled,
		 * which the null checks elsewhere depend on, and returning true tells the system the app
		 * handled it and should not be killed.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();

				webView = null;
			}

			return true;
		}

        /**
         * Records lastUrl before trying; any launch failure shows a toast and returns false,
         * though the callers in handleUrlScheme ignore the result.
         */
        private boolean launchUriIntent(Uri uri, String defaultScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, defaultScheme);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Same pattern with an explicit action; a message of 0 suppresses the toast.
         */
        private boolean launchActionIntent(String action, Uri uri, int message) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception e) {
                if (message != 0) {
                    Toast.makeText(getApplicationContext(),
                            message, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

		/**
		 * Returns true when the navigation is consumed and the WebView must not load it, and false
		 * to let the WebView load it. Checks run in order: app links, tel, sms (unless custom
		 * handling), mailto, geo, market, vnd.youtube, the custom fallback, the asset path,
		 * about:blank, then plain URLs.
		 */
		private boolean handleUrlScheme(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website407897.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // tel links open the dialer with ACTION_DIAL, which does not place a call, and are
                // consumed even when no dialer exists.
                Uri tel = IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432);
                launchActionIntent(Intent.ACTION_DIAL, tel, R.string.dialer_not_available);
                return true;
            }
            // With custom handling on, sms links skip this branch and reach the fallback branch
            // below.
            if (!customSchemeHandling) {
                if ("sms".equals(scheme) || "smsto".equals(scheme)) {
                    launchUriIntent(IntentFactory.buildUri(uri, 5432), scheme);
                    return true;
                }
            }
            if ("mailto".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchActionIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // With custom handling on, any URI reaching this point is opened outside the WebView
            // unless UriUtils.isInternalUri flags it.
            if (customSchemeHandling) {
                String fallbackUrl = null;
                Uri fallbackUri = null;
                try {
                    // Internal URIs are left for the WebView to load.
                    if (UriUtils.isInternalUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    fallbackUri = IntentFactory.toFallbackUri(uri);
                    fallbackUrl = fallbackUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                    return true;
                } catch (Exception exception) {
                    // Every exception path consumes the navigation; the toast names the fallback
                    // URI when conversion succeeded, and otherwise the original URI.
                    if (UriUtils.isInternalUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (fallbackUri != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = fallbackUrl;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        }
                    }
                    lastUrl = url;
                    return true;
                }
            }
            // This asset path always loads inside the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Re-dispatch the last URL if it used one of the handled schemes, otherwise reload it
                boolean isOk = false;
                uri = Uri.parse(lastUrl);
                if (uri != null) {
                    scheme = uri.getScheme();
                    if ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                        isOk = true;
                    }
                }
                if (!isOk) {
                    view.loadUrl(lastUrl);
                } else {
                    handleUrlScheme(view, uri);
                }
                // about:blank itself is always consumed, whether the last URL is reloaded or
                // dispatched again.
                return true;
            } else {
                // Ordinary URLs are recorded and loaded by the WebView itself.
                lastUrl = url;
                return false;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            // From API 24 on, the request variant is used and delegates directly.
            return handleUrlScheme(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // A null or empty URL is consumed (true) and never loaded; only lastUrl changes.
            boolean result = true;
            if (url != null) {
                if (url.equals("")) {
                    lastUrl = url;
                } else {
                    result = handleUrlScheme(view, Uri.parse(url));
                }
            } else {
                lastUrl = url;
            }
            return result;
        }

	}

	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation disabled, each prompt is denied at once and not remembered.
			if (geolocationEnabled) {
				boolean needRequest = false;
				if (ContextCompat.checkSelfPermission(Website407897.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(Website407897.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					needRequest = true;
				}
				// If both permissions are already held, the origin is granted without asking the
				// user.
				if (!needRequest) {
					callback.invoke(origin, true, false);
				}
				else {
					// Parked so the permission result or the rationale dialog can answer later.
					geoCallback = callback;
					geoOrigin = origin;
					// If Android says a rationale is due, an explanation dialog comes first: OK
					// requests the permissions, while Cancel or dismissing the dialog denies the
					// origin.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website407897.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website407897.this, Manifest.permission.ACCESS_COARSE_LOCATION))
					{
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website407897.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website407897.this)
								.setMessage(msg)
								.setPositiveButton(android.R.string.ok, onClick)
								.setNegativeButton(android.R.string.cancel, onClick)
								.setOnCancelListener(onCancel)
								.create()
								.show();
					}
					else {
						// No rationale is needed, so the permissions are requested directly and
						// the answer arrives in onRequestPermissionsResult under code 1.
						ActivityCompat.requestPermissions(Website407897.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

	}
}
