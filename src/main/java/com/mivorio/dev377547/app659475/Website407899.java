/*
 * Hosts one WebView that opens a bundled asset page named by an intent extra, or else a restored
 * saved state, or else a URL from a string resource. ChromeClient handles storage quota and
 * geolocation prompts, and it links WebView geolocation requests to Android runtime permissions
 * through pendingGeoCallback and pendingGeoOrigin. onRequestPermissionsResult completes that
 * request under request code 1. PageClient sends every navigation through handleUrl, which passes
 * special schemes to other apps by intent and keeps lastUrl so that a later about:blank can replay
 * the link. onPageStarted and onPageFinished keep currentUrl, the loading flag and the refresh
 * spinner, which the refresh item and the offline dialog both use.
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
import android.view.KeyEvent;
import android.view.Menu;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website407899 extends MivorioActivity {
    /**
     * Static, so one helper serves every instance; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();

    /**
     * Holds the last non-blank URL whose load started, set in onPageStarted and null until then;
     * refresh, Retry and the error filter in showErrorDialog all read it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the offline dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * -1 means not yet resolved; onCreate resolves it only in that case.
     */
    int activityIndex = -1;
    private int pendingCode = -1;
    /**
     * When false, sms and smsto links go through openExternalUri. When true, those links and every
     * other non-internal URL not matched earlier in handleUrl are sent to another app.
     */
    private boolean externalSchemeHandling = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu that is built during a load can
     * still show the spinner.
     */
    private boolean loading = false;
    /**
     * Set in onCreate and set to null after the render process is gone, which is why later callers
     * check it for null.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so the icon updates skip it until then.
     */
    MenuItem refreshItem;
    /**
     * Controls both the WebView setting in onCreate and the prompt handler; when false, every
     * origin is denied without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Together with pendingGeoOrigin, this is the WebView geolocation request that is waiting on a
     * runtime permission result; both must be non-null for request code 1 to be handled.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both permissions are requested together, and the result handler requires every one of them
     * to be granted.
     */
    private static final String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // Returns true if the page path contains a ".." segment that would leave the asset folder.
    private static boolean hasParentSegment(String page) {
        // Decoding first means that an encoded "%2E%2E" is also caught, and backslashes become
        // slashes: "/a/%2e%2e/b" decodes to "/a/../b", whose ".." segment returns true.
        String decoded = Uri.decode(page).replace('\\', '/');
        for (String segment : decoded.split("/")) {
            // Only a whole segment of two dots, trimmed of spaces, matches; "..x" or "a.." does
            // not match.
            if (segment.trim().equals("..")) return true;
        }
        return false;
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(String methodName) {
        // webView can be null after onRenderProcessGone has run.
        if (webView == null) return;
        try {
            // Looks up a public method with no arguments and swallows lookup, access and
            // invocation failures, so onPause and onResume continue even when the call fails.
            WebView.class.getMethod(methodName).invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Swaps the refresh item's icon for the refresh_progress layout; onPageFinished restores the
     * icon by setting a null action view.
     */
    protected final void updateRefreshIcon() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website407899_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved only while it is still -1, so a value that is already set is kept.
        if (activityIndex == -1) activityIndex = ActivityIdResolver.resolve(this);
        
        setToolbarTitle(R.string.Website407899_activity_title);
        // CookieSyncManager.getInstance, used in onPause, onResume and onPageFinished, needs this
        // createInstance call to have run first.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        // The setting is only turned on when the flag is set; otherwise it stays at the WebView
        // default.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, for example
        // "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookies per WebView exist only from Lollipop on, so
        // older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Asks the system for an app that views the download URL with its MIME type; if
                // none is found, IntentHelper.openUrl opens the plain URL instead.
                final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so the check below tests for
            // both null and empty.
            page = intent.getStringExtra("com.mivorio.dev377547.app659475.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("") && !hasParentSegment(page)) {
            String addr = "file:///android_asset/Website407899" + page;
            webView.loadUrl(addr);
        } else {
        	if (savedInstanceState != null) {
                // Saved state is restored only when no usable page extra exists; otherwise the
                // default URL from resources is loaded.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website407899_webview_content));
            }
        }

        // The same placement is loaded again in onDelayedAdLoad.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Keeps the item so that the page callbacks can swap its spinner later.
        refreshItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed could not show its spinner, so the spinner
        // is applied here.
        if (loading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first moves through the WebView history and falls back to the activity only when
        // there is no history. onPageFinished clears that history on about:blank.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loads currentUrl instead of calling reload: after an error the view shows
                    // about:blank, and currentUrl still holds the real page because onPageStarted
                    // skips about:blank.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                // The item is consumed even when webView is null.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Stops cookie syncing while paused, and resumed=false stops offline dialogs from being
        // shown.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a waiting geolocation request is handled here; every other
        // result goes to super.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean granted = false;
        // An empty result array counts as denied; otherwise every entry must be granted, so
        // [GRANTED, DENIED] gives false.
        if (grantResults.length > 0) {
            granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // The final false tells the WebView not to remember the decision for this origin.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        // Cleared so that a later result with code 1 cannot invoke a callback that has already
        // been used.
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        // Mirrors onPause: resumes the WebView, restarts cookie sync and allows offline dialogs
        // again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Stores the WebView's back/forward list in the same bundle; onCreate restores it only
            // when there is no page extra.
            webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Inner, not static, so it reads and writes the activity's geolocation fields.
     */
    final class ChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size and ignores currentQuota; an estimate of 5 MB gives
            // a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // When both permissions are already granted, the origin is allowed at once without a
            // prompt.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website407899.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && android.support.v4.content.ContextCompat.checkSelfPermission(Website407899.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before any request or dialog so that onRequestPermissionsResult or the dialog
            // listeners can complete it.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // When the system suggests no rationale for either permission, the request is made
            // directly; otherwise a rationale dialog comes first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website407899.this, Manifest.permission.ACCESS_FINE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(Website407899.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Website407899.this, locationPermissions, 1);
                return;
            }
            String message = Website407899.this.getString(R.string.location_permission_request);
            DialogInterface.OnClickListener rationaleClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // Declining or cancelling denies the origin.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the same request code 1, so onRequestPermissionsResult
                            // completes the stored callback.
                            ActivityCompat.requestPermissions(Website407899.this, locationPermissions, 1);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog with Back or an outside touch denies the origin, as
                    // Cancel does.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };
            // Both buttons share one listener, which branches on which button was pressed.
            new android.support.v7.app.AlertDialog.Builder(Website407899.this).setMessage(message).setPositiveButton(android.R.string.ok, rationaleClickListener).setNegativeButton(android.R.string.cancel, rationaleClickListener).setOnCancelListener(cancelListener).create().show();
        }
    }

    final class PageClient extends WebViewClient {
        /**
         * The last URL that was handed off or allowed to load; the about:blank branch of handleUrl
         * replays it.
         */
        String lastUrl;

        // Shows the offline dialog only when the failed URL is the page being loaded.
        private void showErrorDialog(final WebView view, String failedUrl) {
            // Errors for any URL other than currentUrl are ignored, including errors before any
            // page has started, when currentUrl is null.
            if (currentUrl == null || !currentUrl.equals(failedUrl)) return;
            // Replaces the WebView error page with a blank page; onPageStarted does not record
            // about:blank, so Retry still has the real URL.
            view.loadUrl("about:blank");
            // A dialog needs a live, foreground activity window, so it is skipped when the
            // activity is paused or finishing.
            if (resumed && !isFinishing()) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website407899.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (currentUrl != null) {
                            // Retry reloads currentUrl, while Cancel only dismisses and leaves the
                            // blank page.
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                android.support.v7.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        private boolean openExternalUri(Uri uri, String scheme) {
            // Recorded before the launch, so a later about:blank replays this link even if the
            // launch fails.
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
         * Returns true when the WebView must not load the URL itself and false to let it load.
         * Checks run in order: app links, fixed schemes, external mode, the webkit asset,
         * about:blank, then the default.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // App links are always consumed and recorded, with a toast only when
            // IntentHelper.openUri reports failure.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website407899.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // tel links open the dialer with the converted number, and a toast appears when no
                // dialer is available.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // With external mode on, sms and smsto skip this check and reach the external branch
            // below.
            if ((!externalSchemeHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                openExternalUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                // mailto, geo, market and vnd.youtube each use ACTION_VIEW with their own failure
                // toast.
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In this mode every remaining URL except internal ones leaves the WebView, so
            // the asset and about:blank checks below are never reached.
            if (externalSchemeHandling) {
                // Both start as null, so the catch can tell how far the steps got.
                String fallbackUrl = null;
                Uri fallbackUri = null;
                try {
                    // Internal URLs are left to the WebView here, with false returned.
                    if (UriUtils.isInternalUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // If conversion throws, fallbackUri stays null and the catch reports the
                    // original URL.
                    fallbackUri = IntentFactory.toFallbackUri(uri);
                    fallbackUrl = fallbackUri.toString();
                    try {
                        // Only ActivityNotFoundException is caught here, with a toast, so lastUrl
                        // is still recorded; other exceptions go to the outer catch.
                        IntentHelper.openUrl(view.getContext(), fallbackUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUrl;
                } catch (Exception e) {
                    // If building or opening the fallback throws, the toast names the most
                    // specific URL known: the internal URL, then the fallback, then the original.
                    if (UriUtils.isInternalUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                    if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fallbackUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUrl;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
                // Every non-internal URL is consumed in external mode, whether or not an app
                // opened it.
                return true;
            }
            // This exact URL is left to the WebView without updating lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // A blank page after an external link: re-handle or reload the previous URL.
            if ("about:blank".equalsIgnoreCase(url)) {
                // After a mailto link, for example, lastUrl holds the mailto URI and a following
                // about:blank relaunches the mail app; a URL with any other scheme is loaded again
                // in the WebView.
                Uri lastUri = Uri.parse(lastUrl);
                boolean handled = false;
                if (lastUri != null) {
                    String scheme2 = lastUri.getScheme();
                    if (("mivorio".equals(scheme2))
                        || ("tel".equals(scheme2))
                        || ("mailto".equals(scheme2))
                        || ("geo".equals(scheme2))
                        || ("market".equals(scheme2))
                        || ("vnd.youtube".equals(scheme2))
                        || ("sms".equals(scheme2))
                        || ("smsto".equals(scheme2))) {
                        handled = true;
                    }
                }
                if (handled) {
                    // Routes the URI through the scheme checks again, so the same intent and toast
                    // logic applies.
                    handleUrl(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Any other URL is recorded and left for the WebView to load.
            lastUrl = url;
            return false;
        }

        private boolean startIntentWithFallback(String action, Uri uri, int errorResId) {
            // Recorded before the attempt, so a failed launch still becomes lastUrl.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // An errorResId of 0 suppresses the toast; every caller shown here passes a real
                // resource.
                if (errorResId != 0) {
                    Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageFinished(WebView view, String url) {
            // Marks the load finished, restores the plain refresh icon and flushes cookies to
            // storage.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank page means Back after an error leaves the activity
            // instead of returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so currentUrl keeps the real page for refresh and
            // Retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshIcon();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	// All errors, from either overload, pass through the currentUrl filter in
        	// showErrorDialog.
        	showErrorDialog(view, failingUrl); 
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Forwards to the older overload with an empty description; only the error code and
            // URL are used.
            onReceivedError(view, rerr.getErrorCode(), "", req.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead WebView and drops the reference; returning true tells the system
            // that the app handled the crash, so the process is not killed.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Delegates to the default, so no request is intercepted.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload routes the request URL through the same handleUrl.
            return handleUrl(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl is set to it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        PageClient() {
            // Starts empty, not null, until the first navigation records a URL.
            lastUrl = "";
        }
    }
}
