/*
 * Hosts a single WebView screen that loads either a bundled asset page named in the launching
 * Intent, a saved navigation state, or a default URL from resources. WebClient watches page loads
 * and sends special schemes (tel, sms, mailto, geo, market, YouTube, app links) to other apps
 * instead of the WebView. It also swaps a failed main page for about:blank and offers a retry.
 * ChromeClient answers geolocation prompts by asking for Android location permissions, parking the
 * WebView callback in pendingCallback and pendingOrigin until onRequestPermissionsResult resolves
 * it. Lifecycle callbacks pause and resume the WebView and cookie syncing, and keep the resumed
 * flag that gates dialogs.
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

public class Website407900 extends MivorioActivity {
    private class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the size the page asked for; for example an estimated 5 MB yields a 10
            // MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if(geolocationEnabled) {
                // Both fine and coarse location must already be granted to allow the origin at
                // once; the third argument false means WebView does not remember the decision.
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website407900.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (android.support.v4.content.ContextCompat.checkSelfPermission(Website407900.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                    return;
                }

                // The callback and origin are parked here because the answer arrives later, in the
                // dialog listeners or in onRequestPermissionsResult under request code 1.
                pendingCallback = callback;
                pendingOrigin = origin;

                // The rationale dialog appears only when Android says the user refused before. OK
                // leads to the system permission request, and Cancel or dismissing denies the
                // origin.
                if(ActivityCompat.shouldShowRequestPermissionRationale(Website407900.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website407900.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener buttonListener =  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website407900.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingCallback.invoke(pendingOrigin, false, false);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website407900.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, buttonListener)
                            .setNegativeButton(android.R.string.cancel, buttonListener)
                            .setOnCancelListener(cancelListener);
                    android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.show();

                } else {
                    // No rationale needed, so the system permission dialog is shown directly; its
                    // result comes back through onRequestPermissionsResult with the same request
                    // code 1.
                    ActivityCompat.requestPermissions(Website407900.this, locationPermissions, 1);
                }
            } else {
                // Geolocation is switched off for this screen, so every origin is refused without
                // any prompt.
                callback.invoke(origin, false, false);
            }
        }
    }

    private class WebClient extends WebViewClient {
        /**
         * Holds the last URL this client handled or redirected. When about:blank is requested,
         * handleUrl uses it to replay that URL.
         */
        String lastUrl = "";

        private WebClient() {
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and removes the progress action view that updateRefreshItem
            // put on the refresh item.
            loading = false;
            if(refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();
            // Clearing history once the blank placeholder finishes loading means Back cannot step
            // through the history it had before the blank page.
            if(url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the real page, which Retry and the
            // refresh item reload after an error.
            if(!url.equals("about:blank"))                
               currentUrl = url;

            loading = true;
            updateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error overloads lead to showOfflineDialog, which ignores any failing URL that
            // is not the current main page.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // Handle the crash so our app doesn't also die, then cleanup
            if(webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route through handleUrl. A true result means the WebView does not
            // load the URL itself.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty URLs are recorded and swallowed by returning true, so the WebView
            // loads nothing for them.
            if((url != null) && (!url.equals("")))
            {
                return handleUrl(view, Uri.parse(url));
            }

            lastUrl = url;
            return true;
        }

        private void showOfflineDialog(final WebView webView, String url)
        {
            // Only a failure of the page now being shown counts. It is replaced with about:blank,
            // so a broken error page never stays visible.
            if((currentUrl != null) && (currentUrl.equals(url))) {
                webView.loadUrl("about:blank");

                // The blank page still loads while paused or finishing, but no dialog is built
                // then.
                if (!resumed) return;
                if (isFinishing()) return;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website407900.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Retry reloads currentUrl, which onPageStarted never sets to about:blank,
                        // so it targets the page that failed.
                        if(currentUrl  != null) {
                            webView.loadUrl(currentUrl);
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                android.support.v7.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        /**
         * Checks run in a fixed order, and the first match wins: app links, then fixed schemes,
         * then the external-handling branch, then the asset page, then the about:blank replay.
         * Anything left falls through to the WebView. For example "tel:555" goes to the dialer,
         * and an http URL with externalHandling false is recorded in lastUrl and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            if(UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openUri(Website407900.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The tel URI is reshaped by UriUtils.toDialUri before the intent is built, and it
                // opens the dialer with ACTION_DIAL rather than placing a call.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // sms and smsto are dispatched here only when externalHandling is off; with it on they
            // reach the external branch below.
            if (!externalHandling && "sms".equals(scheme)) {
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            if (!externalHandling &&"smsto".equals(scheme)) {
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // With external handling on, internal URIs stay in the WebView. Every other URI is
            // converted by IntentFactory.toFallbackUri and opened outside the app.
            if(externalHandling) {
                String newUrlString = null;
                Uri newUri = null;
                try {
                    if (UriUtils.isInternalUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    newUri = IntentFactory.toFallbackUri(uri);
                    newUrlString = newUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), newUrlString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = newUrlString;
                    return true;
                }
                catch (Exception e)
                {
                    if(UriUtils.isInternalUri(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    else if(newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = newUrlString;
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

                    lastUrl = urlString;
                    return true;
                }
            }

            // This exact asset URL is always left for the WebView to load itself.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            if("about:blank".equalsIgnoreCase(urlString))
            {
                // A blank-page request replays lastUrl. Special schemes are sent back through
                // handleUrl, whose result is ignored, and other URLs are loaded directly into the
                // view.
                Uri lastUri = Uri.parse(lastUrl);
                if(lastUri != null) {
                    String scheme2 = lastUri.getScheme();

                    if (("mivorio".equals(scheme2)) ||
                            ("tel".equals(scheme2)) ||
                            ("mailto".equals(scheme2)) ||
                            ("geo".equals(scheme2)) ||
                            ("market".equals(scheme2)) ||
                            ("vnd.youtube".equals(scheme2))
                            || ("sms".equals(scheme2))
                            || ("smsto".equals(scheme2)))
                    {
                        handleUrl(view, lastUri);
                    }
                    else
                    {
                        view.loadUrl(lastUrl);
                    }
                }
                else
                {
                    view.loadUrl(lastUrl);
                }

                // The about:blank request itself is always consumed, so the blank page replaces
                // nothing here.
                return true;
            }

            lastUrl = urlString;
            return false;
        }

        private boolean launchIntent(String action, Uri uri, int messageId) {
            // lastUrl is set before starting the activity, so an about:blank request that follows
            // can replay this URI even when the launch fails.
            lastUrl = uri.toString();

            try {
                startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                // A messageId of 0 suppresses the toast; callers in handleUrl ignore the boolean
                // result.
                if(messageId != 0)
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Like launchIntent, but the intent comes from IntentHelper, and a failure always shows the
         * generic message.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                startActivity(IntentHelper.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    }

    /**
     * Request code 1 with this pair of permissions is used by both permission request paths in
     * ChromeClient.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Created once in the static block and shared by every instance; isParentReachable asks it
     * with the key "material".
     */
    private static ParentHelper helper;
    int activityIndex;
    MenuItem refreshItem;
    WebView webView;
    private GeolocationPermissions.Callback pendingCallback;
    private String pendingOrigin;
    private String currentUrl;
    private boolean externalHandling;
    private boolean geolocationEnabled;
    private boolean loading;
    private boolean resumed;
    /**
     * pendingValue is only given -1 in the constructor.
     */
    private int pendingValue;
    private boolean zoomEnabled;

    static
    {
        helper = new ParentHelper();
    }

    public Website407900() {
        // -1 means not resolved yet; onCreate resolves it only while this holds.
        this.activityIndex = -1;
        // zoomEnabled defaults to true, and onCreate copies it into all the zoom-related
        // WebSettings; externalHandling and geolocationEnabled start off.
        this.pendingValue = -1;
        this.externalHandling = false;
        this.loading = false;
        this.geolocationEnabled = false;
        this.zoomEnabled = true;
        this.pendingCallback = null;
        this.pendingOrigin = null;
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; a missing method or one
     * that throws is silently ignored, and nothing happens when webView is null.
     */
    private void invokeWebViewMethod(String name)
    {
        if(webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch(NoSuchMethodException e) {
            } catch(IllegalAccessException e) {
            } catch(InvocationTargetException t) {
            }

        }
    }

    /**
     * Shows the progress layout in the refresh item while a page loads; onPageFinished removes it
     * again.
     */
    protected final void updateRefreshItem() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website407900_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper under the key
        // "material".
        return helper.isReachable(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the index only while it still holds the -1 set by the constructor.
        if(activityIndex == -1)
            activityIndex = ActivityIdResolver.resolve(this);

        this.setToolbarTitle(R.string.Website407900_activity_title);
        // The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
        // call getInstance.
        CookieSyncManager.createInstance(this);
        // findViewById runs after super.onCreate because it depends on the layout already being
        // set.
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if(geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Level 21
            // On API 21 and later, mixed HTTP/HTTPS content is allowed in compatibility mode, and
            // third-party cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { // Level 8
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives zoom support, pinch zoom, overview mode and wide viewport together; the
        // on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(this.zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // Downloads are handed to an app that views the MIME type. If none exists, the URL goes to
        // IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";

        Intent intent = getIntent();
        if(intent != null)
            page = intent.getStringExtra("com.mivorio.dev377547.app659475.NAVIGATION_PAGE");

        if ((page != null) && (!page.equals(""))) {
            String url = "file:///android_asset/Website407900" + page;
            webView.loadUrl(url);
        } else if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website407900_webview_content));
        }

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The menu can be built after a load has started, so the spinner is applied here if a page
        // is already loading.
        refreshItem = menu.findItem(R.id.refresh);
        if(loading)
            updateRefreshItem();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Back first steps through the WebView history and only falls to the activity when there is
       // nothing to go back to or the WebView is gone.
       if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && (webView.canGoBack())) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.refresh) {
            if(webView != null) {
                // currentUrl is preferred over reload because after an error the WebView holds
                // about:blank, and reloading would only reload the placeholder.
                if(currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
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
        // Pauses the WebView through reflection and stops cookie syncing. Clearing resumed stops
        // showOfflineDialog from opening dialogs while paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                {
                // Results are used only if a geolocation prompt is waiting. Other results, and
                // code 1 with nothing pending, go to the superclass.
                if ((pendingCallback != null) && (pendingOrigin != null)) {
                    // If request is cancelled, the result arrays are empty.
                    boolean granted = grantResults.length > 0;

                    for(int result : grantResults) {
                        if(result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }

                    pendingCallback.invoke(pendingOrigin, granted, false);
                    // The pending pair is cleared after the answer, so a late duplicate result
                    // falls through to the superclass.
                    pendingCallback = null;
                    pendingOrigin = null;
                    return;
                }
                break;
                }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(webView != null) {
            // Stores the WebView's navigation state in the bundle, which onCreate restores when no
            // navigation page extra is given.
            webView.saveState(outState);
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
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
