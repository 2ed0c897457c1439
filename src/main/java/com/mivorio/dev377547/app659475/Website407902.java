/*
 * Shows one web page screen in a WebView and sends links with special schemes to other apps. The
 * page comes from a bundled asset named by an intent extra, else from saved state, else from a
 * default URL in resources. WebClient decides for each navigation whether the WebView loads it or
 * an Intent is launched, and keeps lastUrl and lastPageUrl, which the refresh item and the offline
 * dialog reuse. ChromeClient answers page location prompts and parks the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it under
 * request code 1. The lifecycle methods pause and resume the WebView, start and stop cookie
 * syncing, and keep the resumed flag that decides whether the offline dialog may appear.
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
import android.webkit.DownloadListener;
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

public class Website407902 extends MivorioActivity {
    /**
     * Static, so all instances share one helper; only isParentReachable uses it.
     */
    private static ParentHelper helper = new ParentHelper();

    /**
     * URL of the last page that started loading, about:blank excluded; refresh reloads it and
     * showOfflineDialog compares failing URLs against it.
     */
    private String lastPageUrl;
    /**
     * True between onResume and onPause; showOfflineDialog shows its dialog only while this is
     * set.
     */
    private boolean resumed;
    WebView webView;
    MenuItem refreshItem;

    /**
     * -1 marks an index not yet resolved.
     */
    int activityIndex = -1;

    private int pendingRequestCode = -1;
    /**
     * With false, sms and smsto links go to launchExternalIntent and the externalHandling branch
     * of handleUrlOverride is never reached; with true, sms links fall through to that branch.
     */
    private boolean externalHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built while a page is already
     * loading can still show the spinner.
     */
    private boolean loadingPage = false;
    /**
     * When false, the WebView geolocation setting stays off and every page location prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Both permissions are requested together under request code 1.
     */
    private static String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Drives four WebView settings at once: built-in zoom, zoom support, overview mode and wide
     * viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a location prompt between the permission request and its result;
     * onRequestPermissionsResult clears the pair after answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Resolved only on the first creation, while activityIndex still holds its initial -1.
        if (activityIndex == -1)
            activityIndex = ActivityIdResolver.resolve(this);
        setToolbarTitle(R.string.Website407902_activity_title);
        // Must run before the CookieSyncManager.getInstance() calls in onResume, onPause and
        // onPageFinished, which need an existing instance.
        CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The path is built from the package name, giving "/data/data/" + package + "/databases/".
		webView.getSettings().setDatabasePath("/data/data/" +
				getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode is only available in API 21+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		// Plugin state is set only on API levels above 7.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);

        // Built-in zoom stays on when zoomEnabled is true, but the on-screen buttons are hidden,
        // so only pinch zoom is left.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to any app that views the URL with its MIME type; if none is found,
        // IntentHelper.openUrl opens the plain URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigatePage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigatePage = intent.getStringExtra("com.mivorio.dev377547.app659475.NAVIGATION_PAGE");
        }

        // The asset extra takes priority, so saved state is ignored whenever the extra is set;
        // otherwise saved state beats the default URL.
        if (navigatePage != null && !navigatePage.equals("")) {
            String assetUrl = "file:///android_asset/Website407902" + navigatePage;
            webView.loadUrl(assetUrl);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website407902_webview_content));
            }
        }

        // onDelayedAdLoad repeats this same load into the same layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

    @Override protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website407902_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

	/**
	 * The refresh item is captured here so startRefreshing and onPageFinished can swap its action
	 * view later.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
        if (loadingPage) {
            startRefreshing();
        }
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Replaces the refresh icon with a progress layout; before the menu exists refreshItem is null
     * and this does nothing, which onCreateOptionsMenu makes up for through loadingPage.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

	@Override protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

	@Override public void onDestroy() {
        super.onDestroy();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Back walks the WebView history first and leaves the screen only when there is none; webView
	 * is null after the renderer is gone.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Loading lastPageUrl instead of reloading matters after an error: the WebView then shows
	 * about:blank, which reload would repeat, while lastPageUrl still holds the failed page.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					if (lastPageUrl != null) {
						webView.loadUrl(lastPageUrl);
					} else {
						webView.reload();
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public void onPause() {
		super.onPause();
        // Pauses the WebView through reflection, then stops cookie syncing until onResume starts
        // it again.
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}

    /**
     * Only request code 1 with a pending prompt is handled here. The prompt is granted only when
     * every result is granted, so [GRANTED, DENIED] gives false, and an empty result array, as
     * when the request is interrupted, is treated as denied.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = true;
            if (grantResults.length > 0) {
                for (int gr : grantResults) {
                    if (gr != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The last argument false tells the WebView not to remember the decision, so the
            // origin is asked again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Cleared so a later result with code 1 cannot answer the same callback twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

    /**
     * Uses reflection to invoke the WebView's pause/resume methods.
     *
     * @param methodName - should be onPause or onResume.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod looks up a public method with no arguments; every lookup or call
                // failure is ignored, so pausing or resuming then has no effect.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Written into the same bundle that onCreate restores from, but only when no asset
			// extra is given.
			webView.saveState(outState);
		}
	}

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();
    }

	/**
	 * lastUrl records the last URL handed to handleUrlOverride or to an Intent; a later
	 * about:blank navigation replays it.
	 */
	final class WebClient extends WebViewClient {
		String lastUrl = "";

        /**
         * Reacts only when the failing URL is the current page, so errors for other URLs are
         * ignored. The page is swapped for about:blank, which onPageStarted does not record, so
         * lastPageUrl still holds the failed URL for Retry.
         */
        private void showOfflineDialog(final WebView view, String failingUrl) {
            if (lastPageUrl != null && lastPageUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                // No dialog is built while the activity is paused or closing.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website407902.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (lastPageUrl != null) {
                                view.loadUrl(lastPageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Returns true when the app handled the URL, so the WebView does not load it, and false to
         * let the WebView load it. The checks run in order: app links, then tel, sms, mailto, geo,
         * market and vnd.youtube, each launched externally after its URI goes through
         * IntentFactory.buildUri with the constant shown, then the externalHandling branch, and
         * last the two special URLs.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website407902.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                // Recorded even when opening failed, so an about:blank navigation can retry it.
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links open the dialer with the number already entered, not a direct call.
                Uri dialUri = IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432);
                launchIntentAction(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.buildUri(uri, 5432);
                launchExternalIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.buildUri(uri, 5418);
                launchIntentAction(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.buildUri(uri, 5418);
                launchIntentAction(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.buildUri(uri, 5432);
                launchIntentAction(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.buildUri(uri, 5383);
                launchIntentAction(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                Uri fallbackUri = null;
                try {
                    if (!UriUtils.isInternalUri(uri)) {
                        fallbackUri = IntentFactory.toFallbackUri(uri);
                        url = fallbackUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), url);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        lastUrl = url;
                        return false;
                    }
                } catch (Exception e) {
                    if (UriUtils.isInternalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
                                UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(lastUrl);
                boolean externalIntent = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        externalIntent = true;
                    }
                }
                if (externalIntent) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            lastUrl = url;
            return false;
        }

        /**
         * API 24+ overload; both overloads route through handleUrlOverride.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

		@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and recorded as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrlOverride(view, Uri.parse(url));
            }
		}

		@Override public void onLoadResource(WebView view, String url) {
			// Ignore.
		}

		@Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so lastPageUrl keeps the real page that the blank screen
            // replaced.
            if (!url.equals("about:blank")) {
                lastPageUrl = url;
            }

            loadingPage = true;
            startRefreshing();
		}

		/**
		 * Ends the loading state set in onPageStarted and removes the spinner.
		 */
		@Override public void onPageFinished(WebView view, String url) {
            loadingPage = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

		    // Flushes cookies from memory to storage after each finished page.
		    CookieSyncManager.getInstance().sync();

            // Once the blank error page has loaded, history is cleared, so onKeyDown finds no page
            // to go back to.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
		}

        /**
         * Older overload; both error overloads go to showOfflineDialog with the failing URL.
         */
        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showOfflineDialog(view, request.getUrl().toString());
        }

        /**
         * The WebView is destroyed and the field nulled, and returning true reports the crash as
         * handled; the null checks in onKeyDown, onOptionsItemSelected, invokeWebViewMethod and
         * onSaveInstanceState depend on this.
         */
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * lastUrl is recorded before the launch, so an about:blank replay works even after a
         * failed launch. Any exception shows a toast, and the method returns whether the activity
         * started.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Same pattern with a plain action Intent; the toast appears only when a message resource
         * id other than 0 is given.
         */
        private boolean launchIntentAction(String action, Uri uri, int errorMessageResId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
	}

	final class ChromeClient extends WebChromeClient {
		@Override public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each time a page exceeds its database quota it gets twice its estimated size, so an
			// estimate of 5 MB grants 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

        /**
         * With geolocation off the prompt is denied at once. If both permissions are already
         * granted it is allowed. Otherwise the callback is stored and both permissions are
         * requested, with an explanation dialog first when the system says to show one.
         */
        @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website407902.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website407902.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any dialog or request so that the OK, Cancel and result paths
                    // can all reach the callback.
                    Website407902.this.pendingGeoCallback = callback;
                    Website407902.this.pendingGeoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website407902.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website407902.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 matches the check in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Website407902.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, or dismissing the dialog below, denies through
                                        // the stored callback without asking the system.
                                        Website407902.this.pendingGeoCallback.invoke(Website407902.this.pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Website407902.this.pendingGeoCallback.invoke(Website407902.this.pendingGeoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website407902.this);
                        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website407902.this, locationPermissions, 1);
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
	}
}
