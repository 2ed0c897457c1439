/*
 * Shows a web page inside a WebView and routes links that need other apps out through intents.
 * onCreate sets up the WebView and loads one of three sources: an asset page named in an intent
 * extra, a saved state, or a URL from string resources. NavigationClient checks every navigation
 * and records the last handled URL in lastUrl, so a later about:blank navigation can replay it. A
 * failed main-page load is swapped for a blank page and a retry dialog. ChromeClient answers
 * geolocation prompts, parking the callback in fields while runtime permissions are requested, and
 * onRequestPermissionsResult answers it with request code 1.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev377547.app659475.AdConfig.AdPlacement;

import java.lang.reflect.InvocationTargetException;

public class Website407901 extends MivorioActivity {
	
	WebView webView;
	/**
	 * -1 means not yet resolved; onCreate fills it in once per instance.
	 */
	int activityIndex = -1; 
	/**
	 * The last URL, other than about:blank, that began loading as a page. Refresh and the offline
	 * retry reload it, and showOfflineDialog compares it with the failing URL.
	 */
	private String currentUrl;
	private int requestCode = -1;
	/**
	 * When true, handleUrl sends every non-internal URL not caught by an earlier scheme branch to
	 * another app. sms and smsto links then take that path instead of launchUriIntent.
	 */
	private boolean useExternalHandlers = false;
	/**
	 * True between onPageStarted and onPageFinished, so a menu created during a load can still
	 * show the progress view.
	 */
	private boolean loading = false;
	MenuItem refreshItem;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * True between onResume and onPause; the offline dialog is only shown while this is true.
	 */
	private boolean resumed;
	/**
	 * The pending geolocation prompt waiting on a runtime permission result.
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();
	/**
	 * Both location permissions are requested together; the prompt is granted only if every
	 * returned result is granted.
	 */
	private static String [] locationPermissions = new String[] {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	// Calls a no-argument WebView method by name, ignoring any failure
	private void invokeWebViewMethod(String methodName) {
		// webView is null after onRenderProcessGone destroys it, so lifecycle calls must skip it.
		// A method missing from this WebView version is silently not called.
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		invokeWebViewMethod("onPause");
		// Pairs with startSync in onResume. The CookieSyncManager instance is created in onCreate,
		// which runs before either.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	/**
	 * Replaces the refresh item with a progress layout; onPageFinished puts it back by setting the
	 * action view to null. This does nothing until onCreateOptionsMenu has stored refreshItem.
	 */
	protected final void startRefreshAnimation() { 
		if (refreshItem != null) 
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	} 
	
    final class ChromeClient extends WebChromeClient 
    { 
        @Override 
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, 
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
        { 
            // Grants twice the estimated size, for example an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        } 

        @Override 
        public void onGeolocationPermissionsShowPrompt(String origin, 
                GeolocationPermissions.Callback callback) 
        { 
            // Disabled means deny. Enabled with both permissions held means grant at once (see
            // below). Otherwise the answer waits for the user.
            if (geolocationEnabled) { 
                if (ContextCompat.checkSelfPermission(Website407901.this, android.Manifest.permission.ACCESS_FINE_LOCATION) 
                            != PackageManager.PERMISSION_GRANTED 
                        || ContextCompat.checkSelfPermission(Website407901.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) 
                            != PackageManager.PERMISSION_GRANTED) { 
                    // Stored so the dialog listeners or onRequestPermissionsResult can answer
                    // later; both branches below return without calling callback.
                    geoCallback = callback; 
                    geoOrigin = origin; 
                    // Android reports a rationale after the user has denied before, so an
                    // explanation dialog comes first; otherwise the system request is shown
                    // directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website407901.this, 
                                android.Manifest.permission.ACCESS_FINE_LOCATION) 
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website407901.this, 
                                android.Manifest.permission.ACCESS_COARSE_LOCATION)) { 
                        String question = getString(R.string.location_permission_request); 
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() { 
                            @Override 
                            public void onClick(DialogInterface dialog, int which) { 
                                switch (which) { 
                                    case DialogInterface.BUTTON_POSITIVE: 
                                        // Request code 1 must match the check in
                                        // onRequestPermissionsResult, or the stored callback is
                                        // never answered.
                                        ActivityCompat.requestPermissions(Website407901.this, 
                                                locationPermissions, 1); 
                                        break; 

                                    case DialogInterface.BUTTON_NEGATIVE: 
                                        // Declining denies with retain false, so the page can ask
                                        // again next time.
                                        geoCallback.invoke(geoOrigin, false, false); 
                                        break; 

                                    default: 
                                        break; 
                                } 
                            } 
                        }; 

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() { 
                            @Override 
                            public void onCancel(DialogInterface dialog) { 
                                // Dismissing the dialog without a button also denies, so the page
                                // is not left waiting on the prompt.
                                geoCallback.invoke(geoOrigin, false, false); 
                            } 
                        }; 

                        AlertDialog.Builder builder = new AlertDialog.Builder(Website407901.this); 
                        builder.setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
                        builder.create().show(); 
                        return; 
                    } 
                    else { 
                        ActivityCompat.requestPermissions(Website407901.this, locationPermissions, 1); 
                        return; 
                    } 
                } 
                callback.invoke(origin, true, false); 
            } 
            else { 
                callback.invoke(origin, false, false); 
            } 
        } 
    } 
    
	final class NavigationClient extends WebViewClient 
	{ 
		/**
		 * Starts empty. It holds the last URL handled or passed through, which the about:blank
		 * branch replays.
		 */
		String lastUrl = ""; 
		
		// Hands special schemes to other apps; returns true when the WebView must not load the URL itself
		private boolean handleUrl(WebView view, Uri uri) { 
			// Branches are tried in order and the first match wins. For example, a tel link always
			// goes to the dialer whatever useExternalHandlers says.
			String scheme = uri.getScheme(); 
			String url = uri.toString(); 

			// True is returned even when opening fails, so the WebView never loads an app link
			// itself; the failure only shows a toast.
			if (UriUtils.isAppLink(uri)) { 
				if (!IntentHelper.openUri(Website407901.this, uri)) { 
					Toast.makeText( 
							getApplicationContext(), 
							getString(R.string.failed_to_open_url, 
									UriUtils.getDisplayUrl(uri)), 
							Toast.LENGTH_SHORT).show(); 
				} 
				lastUrl = uri.toString(); 
				return true; 
			} 
			else if ("tel".equals(scheme)) { 
				// ACTION_DIAL opens the dialer with the number filled in rather than placing a
				// call. launchIntent's result is ignored and true is returned either way.
				launchIntent(Intent.ACTION_DIAL, 
						IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), 
						R.string.dialer_not_available); 
				return true; 
			} 
			else if (!useExternalHandlers && ("sms".equals(scheme) || "smsto".equals(scheme))) { 
				launchUriIntent( 
						IntentFactory.buildUri(uri, 5432), 
						scheme); 
				return true; 
			} 
			else if ("mailto".equals(scheme)) { 
				launchIntent(Intent.ACTION_VIEW, 
						IntentFactory.buildUri(uri, 5418), 
						R.string.no_email_clients_configured); 
				return true; 
			} 
			else if ("geo".equals(scheme)) { 
				launchIntent(Intent.ACTION_VIEW, 
						IntentFactory.buildUri(uri, 5418), 
						R.string.no_app_found_to_open_map_location); 
				return true; 
			} 
			else if ("market".equals(scheme)) { 
				launchIntent(Intent.ACTION_VIEW, 
						IntentFactory.buildUri(uri, 5432), 
						R.string.no_app_found_to_open_market_link); 
				return true; 
			} 
			else if ("vnd.youtube".equals(scheme)) { 
				launchIntent(Intent.ACTION_VIEW, 
						IntentFactory.buildUri(uri, 5383), 
						R.string.no_app_found_to_open_url); 
				return true; 
			} 

			else if (useExternalHandlers) { 
				Uri fallbackUri = null; 
				String fallbackUrl = null; 
				try { 
					// Internal URIs stay in the WebView; nothing is launched for them.
					if (UriUtils.isInternalUri(uri)) { 
						lastUrl = url; 
						return false; 
					} 
					// If the conversion throws, fallbackUri stays null, and the catch below uses
					// that to pick which URL its toast names.
					fallbackUri = IntentFactory.toFallbackUri(uri); 
					fallbackUrl = fallbackUri.toString(); 
					try { 
						IntentHelper.openUrl(view.getContext(), fallbackUrl); 
					} 
					catch (ActivityNotFoundException e) { 
						Toast.makeText( 
								getApplicationContext(), 
								R.string.no_app_found_to_open_url, 
								Toast.LENGTH_SHORT).show(); 
					} 

					lastUrl = fallbackUrl; 
					return true; 
				} 
				catch (Exception e) { 
					if (UriUtils.isInternalUri(uri)) { 
						Toast.makeText( 
								getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), 
								Toast.LENGTH_SHORT).show(); 
						lastUrl = url; 
						return true; 
					} 
					else if (fallbackUri != null) { 
						Toast.makeText( 
								getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)), 
								Toast.LENGTH_SHORT).show(); 
						lastUrl = fallbackUrl; 
						return true; 
					} 
					else { 
						Toast.makeText( 
								getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), 
								Toast.LENGTH_SHORT).show(); 
						lastUrl = url; 
						return true; 
					} 
				} 
			} 
			else if ("file:///android_asset/webkit/".equals(url)) { 
				return false; 
			} 
			else if ("about:blank".equalsIgnoreCase(url)) { 
				Uri lastUri = Uri.parse(lastUrl); 
				if (lastUri != null) { 
					String lastScheme = lastUri.getScheme(); 
					if ("mivorio".equals(lastScheme) || 
							"tel".equals(lastScheme) || 
							"mailto".equals(lastScheme) || 
							"geo".equals(lastScheme) || 
							"market".equals(lastScheme) || 
							"vnd.youtube".equals(lastScheme) || 
							"sms".equals(lastScheme) || 
							"smsto".equals(lastScheme) 
							) { 
						handleUrl(view, lastUri); 
					} 
					else { 
						view.loadUrl(lastUrl); 
					} 
				} 
				else { 
					view.loadUrl(lastUrl); 
				} 
				return true; 
			} 
			else { 
				// Ordinary URLs load in the WebView and become the URL to replay.
				lastUrl = url; 
				return false; 
			} 
		} 

		@TargetApi(Build.VERSION_CODES.N) 
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { 
			// On API 24 and up the request already carries a parsed Uri.
			return handleUrl(view, request.getUrl()); 
		} 

		@SuppressWarnings("deprecation") 
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) { 
			// A null or empty URL is stored as lastUrl and blocked by returning true.
			if (urlString != null && !urlString.equals("")) { 
				return handleUrl(view, Uri.parse(urlString)); 
			} 
			else { 
				lastUrl = urlString; 
			} 
			return true; 
		} 

		private boolean launchIntent(String action, Uri uri, int errorMessageResource) { 
			// lastUrl is set before launching, so it records the attempt even when no activity
			// handles the intent. An errorMessageResource of 0 suppresses the toast.
			lastUrl = uri.toString(); 
			try { 
				Intent intent = new Intent(action, uri); 
				startActivity(intent); 
				return true; 
			} 
			catch (Exception e) { 
				if (errorMessageResource != 0) { 
					Toast.makeText( 
							getApplicationContext(), 
							errorMessageResource, 
							Toast.LENGTH_SHORT).show(); 
				} 
				return false; 
			} 
		} 

		private boolean launchUriIntent(Uri uri, String scheme) { 
			lastUrl = uri.toString(); 
			try { 
				// IntentHelper builds the intent for the given sms scheme; any failure shows the
				// generic no-app toast.
				Intent intent = IntentHelper.createIntent(uri, scheme); 
				startActivity(intent); 
				return true; 
			} 
			catch (Exception e) { 
				Toast.makeText( 
						getApplicationContext(), 
						R.string.no_app_found_to_open_url, 
						Toast.LENGTH_SHORT).show(); 
				return false; 
			} 
		} 

		private void showOfflineDialog(final WebView view, String errorUrl) { 
			// Only errors for the main page react; sub-resource failures carry other URLs and are
			// ignored. The blank page hides the error page, and the dialog appears only while the
			// activity is resumed and not finishing.
			if (currentUrl != null && currentUrl.equals(errorUrl)) { 
				view.loadUrl("about:blank"); 
				if (resumed) { 
					if (!isFinishing()) { 
						AlertDialog.Builder builder = new AlertDialog.Builder(Website407901.this); 
						builder.setTitle("No Internet connection"); 
						builder.setMessage("Please check your connection and try again."); 
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) { 
								if (currentUrl != null) { 
									// currentUrl still holds the failed page, because
									// onPageStarted does not overwrite it with about:blank.
									view.loadUrl(currentUrl); 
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
		} 

		@SuppressWarnings("deprecation") 
		@Override 
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
			showOfflineDialog(view, failingUrl); 
		} 

		@TargetApi(Build.VERSION_CODES.N) 
		@Override 
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { 
			// The newer overload passes the request's URL as a string, so the same currentUrl
			// comparison applies.
			showOfflineDialog(view, request.getUrl().toString()); 
		} 

		@Override 
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) { 
			// Destroys the WebView and nulls the shared field, which other methods check before
			// use. Returning true tells the system the crash was handled, so the app process is
			// not killed.
			if (webView != null) { 
				webView.destroy(); 
				webView = null; 
			} 

			return true; 
		} 

		@Override 
		public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) { 
			return super.shouldInterceptRequest(view, urlString);
		} 

		@Override 
		public void onLoadResource(WebView view, String url) { 
		} 

		@Override 
		public void onPageStarted(WebView view, String url, Bitmap favicon) { 
			// about:blank is skipped so refresh and retry still target the real page.
			if (!url.equals("about:blank")) { 
				currentUrl = url; 
			} 
			loading = true; 
			startRefreshAnimation(); 
		} 

		@Override 
		public void onPageFinished(WebView view, String url) { 
			loading = false; 
			if (refreshItem != null) { 
				MenuItemCompat.setActionView(refreshItem, null); 
			} 

			// Cookies are flushed after each finished page.
			CookieSyncManager.getInstance().sync();

			// Clearing history once the blank page finishes makes canGoBack false, so Back falls
			// through to the activity instead of returning to the failed page.
			if (url.equals("about:blank")) { 
				view.clearHistory(); 
			} 
		} 
	} 
	
    @Override 
    public String[] getParentClassNamesArray() { 
        return getResources().getStringArray(R.array.activity_000_classes);
    } 

    @Override 
    protected boolean isParentReachable() { 
        return parentHelper.isReachable(this, "material"); 
    } 

    @Override 
    protected void setContentView() { 
        setContentView(R.layout.webview_main); 
    } 

    @Override 
    protected boolean getHandleCustomWindowColor() { 
        return false; 
    } 

    @Override 
    protected boolean isToolbarEnabled() { 
        return true; 
    } 

    @Override 
    protected boolean isDetailActivity() { 
        return false; 
    } 

    @Override 
    protected String getActivityTitleForAnalytics() { 
        return getString(R.string.Website407901_activity_title); 
    } 

    @Override 
    protected String getActivityTypeForAnalytics() { 
        return "Website"; 
    } 

    @Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
		if (activityIndex == -1) { 
			activityIndex = ActivityIdResolver.resolve(this); 
		} 

        setToolbarTitle(R.string.Website407901_activity_title);
		
		// Must run before any CookieSyncManager.getInstance() call in onPause, onResume or
		// onPageFinished.
		CookieSyncManager.createInstance(this); 

		webView = (WebView) findViewById(R.id.webView1); 

		webView.setWebChromeClient(new ChromeClient()); 

		if (geolocationEnabled) { 
			webView.getSettings().setGeolocationEnabled(true); 
		} 
		webView.setWebViewClient(new NavigationClient()); 
		webView.getSettings().setJavaScriptEnabled(true); 
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
		webView.getSettings().setLightTouchEnabled(true); 
		webView.getSettings().setDatabaseEnabled(true); 
		// The database path is built from the package name inside the app's data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/"); 
		webView.getSettings().setDomStorageEnabled(true); 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); 
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true); 
		} 
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { 
			webView.getSettings().setPluginState(WebSettings.PluginState.ON); 
		} 
		// All zoom settings follow zoomEnabled. Display controls are always hidden, so pinch zoom
		// works without on-screen buttons.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled); 
		webView.getSettings().setDisplayZoomControls(false); 
		webView.getSettings().setSupportZoom(zoomEnabled); 
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled); 
		webView.getSettings().setUseWideViewPort(zoomEnabled); 
		webView.setDownloadListener(new DownloadListener() { 
			@Override 
			public void onDownloadStart(String url, String userAgent, 
					String contentDisposition, String mimetype, 
					long contentLength) { 
				// A download is handed to an app that can view its URL and MIME type. If no such
				// app exists, the plain URL is opened instead.
				Intent i = new Intent(Intent.ACTION_VIEW); 
				i.setDataAndType(Uri.parse(url), mimetype); 
				try { 
					startActivity(i); 
				} 
				catch (ActivityNotFoundException e) { 
					// No app handles this content type 
					IntentHelper.openUrl(webView.getContext(), url); 
				} 
			} 
		});
		String pageName = "";
		Intent intent = getIntent(); 
		if (intent != null) { 
			pageName = intent.getStringExtra("com.mivorio.dev377547.app659475.NAVIGATION_PAGE"); 
		} 
		if (pageName != null && !pageName.equals("")) { 
			String url = "file:///android_asset/Website407901" + pageName; 
			webView.loadUrl(url);
		} 
		else { 
			if (savedInstanceState != null) { 
				webView.restoreState(savedInstanceState); 
			} 
			else { 
				webView.loadUrl(getString(R.string.Website407901_webview_content)); 
			} 
		} 
		// Create the AdView 
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout); 
		// Loads a banner into contentAdLayout; onDelayedAdLoad repeats this later.
		AdLoader.load(this, layout, AdPlacement.BANNER); 
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater optionsMenuInflater = getMenuInflater();
		optionsMenuInflater.inflate(R.menu.webview_options_menu, menu);

		// Stored so page callbacks can swap its action view. If a load is already running, the
		// progress view is applied at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
	    // Create the AdView
	    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, layout, AdPlacement.BANNER);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and leaves the activity only when there is
		// none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		
		if (itemId == R.id.refresh) {
			if (webView != null) { 
				// currentUrl is preferred over reload because after an error the WebView holds
				// about:blank, which reload would just repeat.
				if (currentUrl != null) { 
					webView.loadUrl(currentUrl); 
				} 
				else { 
					webView.reload(); 
				} 
			} 
	
			return true;
		}
		else {
		    return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {  
			// Writes into the same bundle that onCreate restores when no page extra is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onBackPressed() {	
		super.onBackPressed();
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) { 
        // Only request code 1 with a pending prompt is handled here; everything else goes to the
        // superclass. An empty result array, as from an interrupted request, counts as denied.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) { 
            boolean granted = false; 
            if (grantResults.length > 0){ 
                granted = true; 
                for (int result : grantResults) { 
                    if (result != PackageManager.PERMISSION_GRANTED) { 
                        granted = false; 
                        break; 
                    } 
                } 
            } 
            geoCallback.invoke(geoOrigin, granted, false); 
            // Cleared so a later result cannot answer the same prompt twice.
            geoCallback = null; 
            geoOrigin = null; 
        } 
        else { 
            super.onRequestPermissionsResult(requestCode, permissions, grantResults); 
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

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
