/*
 * Shows a WebView screen that loads one of three things: a bundled asset page named by an intent
 * extra, the saved WebView state, or a URL from resources. JavaScript, DOM storage, database
 * storage and zoom settings are applied first. UrlHandlingClient routes each navigation: links
 * with mail, dial, map, store, video and message schemes go to outside apps through intents, while
 * other links load in the WebView. Its lastUrl field records the latest target so a blank page can
 * replay it. PermissionChromeClient raises database quotas and handles geolocation prompts,
 * keeping the WebView callback and origin in activity fields until the permission result arrives.
 * The fields currentUrl, pageLoading and refreshItem are shared by the page callbacks, the options
 * menu and the offline dialog.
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
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website768740
extends MivorioActivity
{
  /**
   * Both runtime permission requests ask for this pair with request code 1, and
   * onRequestPermissionsResult allows location only if every entry in it was granted.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
  private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();
  int activityIndex = -1;
  private int dialogMode = -1;
  private boolean intentMode = false;
  /**
   * True from onPageStarted until onPageFinished, so a menu built in the middle of a load still
   * shows the progress spinner.
   */
  private boolean pageLoading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  MenuItem refreshItem;
  /**
   * True between onResume and onPause, and showOfflineDialog shows its dialog only while this is
   * set.
   */
  private boolean resumed;
  WebView webView;
  /**
   * Set only while a runtime permission request is still pending; onRequestPermissionsResult
   * answers the stored callback and then clears it.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;
  /**
   * The last page started that was not about:blank; refresh, offline error matching and Retry all
   * use it.
   */
  private String currentUrl;
  
  // Calls a WebView method by name through reflection
  private void invokeWebViewMethod(String methodName)
  {
    if (this.webView != null) {
      try
      {
        // getMethod with no parameter types finds only a public no-argument method, and every
        // reflection failure is ignored, so a missing method makes this call do nothing.
        WebView.class.getMethod(methodName).invoke(this.webView);
      }
      catch (NoSuchMethodException noSuchMethod) {}catch (IllegalAccessException illegalAccess) {}catch (InvocationTargetException invocationTarget) {}
    }
  }
  
  protected final void updateRefreshIcon()
  {
    if (this.refreshItem != null) {
      // Swaps the refresh icon for a progress layout; onPageFinished removes the action view
      // again.
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
    }
  }
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Website768740_activity_title);
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "Website";
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The value -1 marks an index not yet resolved, so the resolver runs at most once for each
    // instance.
    if (this.activityIndex == -1) {
      this.activityIndex = ActivityIdResolver.resolve(this);
    }
    setToolbarTitle(R.string.Website768740_activity_title);
    // The cookie sync instance must exist before onResume, onPause and onPageFinished call
    // getInstance on it.
    CookieSyncManager.createInstance(this);
    this.webView = (WebView)findViewById(R.id.webView1);
    this.webView.setWebChromeClient(new PermissionChromeClient());
    if (this.geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new UrlHandlingClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Database files go under the app's private data directory, built from the package name.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    // Mixed content mode and third-party cookie acceptance exist only from Lollipop (API 21)
    // onward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // One flag drives zoom support, overview mode and the wide viewport; the on-screen zoom
    // buttons stay hidden while pinch zoom follows the flag.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    // A download goes to whichever app views the URL with its MIME type; if no app matches,
    // IntentHelper.openUrl gets the bare URL.
    this.webView.setDownloadListener(new DownloadListener()
    {
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
      {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(Uri.parse(url), mimeType);
        try
        {
          Website768740.this.startActivity(viewIntent);
          return;
        }
        catch (ActivityNotFoundException notFound)
        {
          IntentHelper.openUrl(Website768740.this.webView.getContext(), url);
        }
      }
    });
    String navigationPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      navigationPage = intent.getStringExtra("com.mivorio.dev377547.app659475.NAVIGATION_PAGE");
    }
    if ((navigationPage != null) && (!navigationPage.equals("")))
    {
      String pageUrl = "file:///android_asset/Website768740" + navigationPage;
      this.webView.loadUrl(pageUrl);
    }
    else if (savedInstanceState != null)
    {
      this.webView.restoreState(savedInstanceState);
    }
    else
    {
      this.webView.loadUrl(getString(R.string.Website768740_webview_content));
    }
    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }
  
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // Stored so the page callbacks can swap this item's action view later.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.pageLoading) {
      updateRefreshIcon();
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Fills the same layout that onCreate filled, using the same content placement.
    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }
  
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Web history is walked back before the activity handles Back.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Only the refresh item is handled here; every other item goes to the base class.
    if (item.getItemId() != R.id.refresh) {
      return super.onOptionsItemSelected(item);
    }
    if (this.webView != null)
    {
      // Reloading currentUrl rather than calling reload() fetches the failed page again after the
      // offline dialog swapped in about:blank, because about:blank is never stored as currentUrl.
      if (this.currentUrl != null) {
        this.webView.loadUrl(this.currentUrl);
      } else {
        this.webView.reload();
      }
    }
    return true;
  }
  
  public void onPause()
  {
    super.onPause();
    // Pauses WebView processing such as timers while the activity is in the background; onResume
    // reverses this the same way.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    this.resumed = false;
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Code 1 matches both requestPermissions calls; without a pending callback and origin, the
    // result belongs to the base class.
    if ((requestCode != 1) || (this.geoCallback == null) || (this.geoOrigin == null))
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    // Location is allowed only when every requested permission was granted
    boolean granted = grantResults.length > 0;
    // An empty grantResults, as from an interrupted request, leaves granted false.
    for (int index = 0; granted && index < grantResults.length; index++)
    {
      if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
        granted = false;
      }
    }
    // Passing false for retain means the WebView does not remember the answer, so the next prompt
    // from this origin asks again.
    this.geoCallback.invoke(this.geoOrigin, granted, false);
    this.geoCallback = null;
    this.geoOrigin = null;
  }
  
  public void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    this.resumed = true;
  }
  
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.webView != null) {
      // Pairs with restoreState in onCreate, which is used only when no navigation extra is
      // present.
      this.webView.saveState(outState);
    }
  }
  
  public void onStart()
  {
    super.onStart();
  }
  
  public void onStop()
  {
    super.onStop();
  }
  
  protected void setContentView()
  {
    setContentView(R.layout.webview_main);
  }
  
  final class PermissionChromeClient
  extends WebChromeClient
  {
    private PermissionChromeClient() {}
    
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grants twice the estimated size; for example, an estimate of 5 MB gives a quota of 10 MB.
      quotaUpdater.updateQuota(2L * estimatedSize);
    }
    
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      // While geolocation is off, every origin is denied at once at the end of this method.
      if (Website768740.this.geolocationEnabled)
      {
        // If both permissions are already held, the origin is granted directly and nothing is
        // stored.
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website768740.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Website768740.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
          callback.invoke(origin, true, false);
          return;
        }
        // Stored before any dialog or request so that the dialog buttons and the permission result
        // can answer this prompt.
        Website768740.this.geoCallback = callback;
        Website768740.this.geoOrigin = origin;
        // The explanation dialog appears only when the system says a rationale should be shown. OK
        // starts the request; Cancel, or dismissing the dialog, denies the origin.
        if ((ActivityCompat.shouldShowRequestPermissionRationale(Website768740.this, Manifest.permission.ACCESS_FINE_LOCATION)) || (ActivityCompat.shouldShowRequestPermissionRationale(Website768740.this, Manifest.permission.ACCESS_COARSE_LOCATION)))
        {
          String message = Website768740.this.getString(R.string.location_permission_request);
          DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
              case DialogInterface.BUTTON_NEGATIVE: 
                Website768740.this.geoCallback.invoke(Website768740.this.geoOrigin, false, false);
                return;
              case DialogInterface.BUTTON_POSITIVE: 
                ActivityCompat.requestPermissions(Website768740.this, Website768740.locationPermissions, 1);
                return;
              default: 
                return;
              }
            }
          };
          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
          {
            public final void onCancel(DialogInterface dialog)
            {
              Website768740.this.geoCallback.invoke(Website768740.this.geoOrigin, false, false);
            }
          };
          new android.support.v7.app.AlertDialog.Builder(Website768740.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
          return;
        }
        // No rationale is needed, so the system permission request is made directly.
        ActivityCompat.requestPermissions(Website768740.this, Website768740.locationPermissions, 1);
        return;
      }
      callback.invoke(origin, false, false);
    }
  }
  
  final class UrlHandlingClient
  extends WebViewClient
  {
    /**
     * The latest navigation target, whether handed to an app or loaded here; a later about:blank
     * uses it to repeat that navigation.
     */
    String lastUrl = "";
    
    private UrlHandlingClient() {}
    
    private void showOfflineDialog(final WebView view, String failingUrl)
    {
      // Only a failure of the page being shown raises the dialog; a failed subresource has a URL
      // other than currentUrl and is ignored.
      if ((Website768740.this.currentUrl == null) || (!Website768740.this.currentUrl.equals(failingUrl))) {
        return;
      }
      // Loading a blank page hides the WebView's error page, and because onPageStarted skips
      // about:blank, currentUrl keeps the failing URL for Retry.
      view.loadUrl("about:blank");
      // The dialog is skipped while the activity is in the background or finishing, so no window
      // is shown for a screen that is going away.
      if ((Website768740.this.resumed) && (!Website768740.this.isFinishing()))
      {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website768740.this);
        builder.setTitle("No Internet connection");
        builder.setMessage("Please check your connection and try again.");
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            if (Website768740.this.currentUrl != null) {
              view.loadUrl(Website768740.this.currentUrl);
            }
          }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });
        builder.create().show();
      }
    }
    
    private boolean startSchemeIntent(Uri uri, String scheme)
    {
      // Recorded before the attempt, so the replay after about:blank works even when no app can
      // open the link.
      this.lastUrl = uri.toString();
      try
      {
        // Any exception, whether building the intent or starting it, ends in a toast and a false
        // result.
        Intent intent = IntentHelper.createIntent(uri, scheme);
        Website768740.this.startActivity(intent);
        return true;
      }
      catch (Exception startFailed)
      {
        Toast.makeText(Website768740.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return false;
    }
    
    /**
     * Returns true when the link is handled outside the WebView or refused, and false to let the
     * WebView load it. Checks run in order: app link, tel, sms unless intentMode is set, mailto,
     * geo, market, vnd.youtube, the intentMode branch, the webkit asset URL, about:blank, then any
     * other link.
     */
    private boolean handleUrl(WebView view, Uri uri)
    {
      String scheme = uri.getScheme();
      String url = uri.toString();
      // App links count as handled even when opening them fails; a toast shows the link's display
      // form.
      if (UriUtils.isAppLink(uri))
      {
        if (!IntentHelper.openUri(Website768740.this, uri)) {
          Toast.makeText(Website768740.this.getApplicationContext(), Website768740.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      if ("tel".equals(scheme))
      {
        // ACTION_DIAL opens the dialer with the converted number filled in but does not place a
        // call.
        startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      if ((!Website768740.this.intentMode) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        startSchemeIntent(IntentFactory.buildUri(uri, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme))
      {
        startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme))
      {
        startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme))
      {
        startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme))
      {
        startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // In this mode internal URIs load in the WebView, and any other URI is converted to a
      // fallback URI and opened outside.
      if (Website768740.this.intentMode)
      {
        String externalUrl = null;
        Uri externalUri = null;
        boolean converted = false;
        try
        {
          if (UriUtils.isInternalUri(uri))
          {
            this.lastUrl = url;
            return false;
          }
          externalUri = IntentFactory.toFallbackUri(uri);
          externalUrl = externalUri.toString();
          converted = true;
        }
        catch (Exception conversionFailed) {}
        if (converted)
        {
          try
          {
            try
            {
              // ActivityNotFoundException is caught here and only shows a toast, so the link still
              // counts as handled; other exceptions fall through to the failure messages.
              IntentHelper.openUrl(view.getContext(), externalUrl);
            }
            catch (ActivityNotFoundException notFound)
            {
              Toast.makeText(Website768740.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            this.lastUrl = externalUrl;
            return true;
          }
          catch (Exception openFailed) {}
        }
        // The message names the formatted display URL for internal URIs, the converted URI when
        // one exists, and otherwise the raw URI.
        String failedTarget;
        if (UriUtils.isInternalUri(uri))
        {
          failedTarget = UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri));
        }
        else
        {
          if (externalUri != null)
          {
            Toast.makeText(Website768740.this.getApplicationContext(), Website768740.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
            this.lastUrl = externalUrl;
            return true;
          }
          failedTarget = UriUtils.getDisplayUrl(uri);
        }
        Toast.makeText(Website768740.this.getApplicationContext(), Website768740.this.getString(R.string.failed_to_open_url, failedTarget), Toast.LENGTH_SHORT).show();
        this.lastUrl = url;
        return true;
      }
      // This exact asset URL always loads in the WebView and leaves lastUrl unchanged.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      if ("about:blank".equalsIgnoreCase(url))
      {
        // A blank page replaces a link that left the app; handle that link again
        Uri lastUri = Uri.parse(this.lastUrl);
        boolean handledScheme = false;
        if (lastUri != null)
        {
          String lastScheme = lastUri.getScheme();
          // This list mirrors the scheme branches above, plus "mivorio". A scheme added there must
          // also be added here, or a blank page after that link loads lastUrl in the WebView
          // instead. None of these schemes is "about", so the recursive call cannot come back to
          // this branch.
          if (("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme))) {
            handledScheme = true;
          }
        }
        // Links with handled schemes go back through handleUrl so the outside app is started
        // again.
        if (handledScheme) {
          handleUrl(view, lastUri);
        } else {
          // For any other scheme, such as http, the previous URL loads again inside the WebView.
          view.loadUrl(this.lastUrl);
        }
        return true;
      }
      // Ordinary links are recorded and left for the WebView to load.
      this.lastUrl = url;
      return false;
    }
    
    private boolean startIntentWithFallback(String action, Uri uri, int errorMessageId)
    {
      // Recorded before the attempt, as in startSchemeIntent, so the replay after a blank page
      // still has the target.
      this.lastUrl = uri.toString();
      try
      {
        Intent intent = new Intent(action, uri);
        Website768740.this.startActivity(intent);
        return true;
      }
      catch (Exception startFailed)
      {
        // An errorMessageId of 0 makes a failure silent.
        if (errorMessageId != 0) {
          Toast.makeText(Website768740.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
        }
      }
      return false;
    }
    
    public final void onLoadResource(WebView view, String url) {}
    
    public final void onPageFinished(WebView view, String url)
    {
      Website768740.this.pageLoading = false;
      if (Website768740.this.refreshItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(Website768740.this.refreshItem, null);
      }
      // Flushes cookies after each page so they are saved without waiting for the periodic sync.
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank")) {
        // Clearing history after the blank page means Back no longer returns to the failed page
        // and is passed to the activity instead.
        view.clearHistory();
      }
    }
    
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // about:blank is left out so that currentUrl keeps pointing at the real page for refresh and
      // Retry.
      if (!url.equals("about:blank")) {
        Website768740.this.currentUrl = url;
      }
      Website768740.this.pageLoading = true;
      Website768740.this.updateRefreshIcon();
    }
    
    /**
     * The older error callback reports only failures of the main page.
     */
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      showOfflineDialog(view, failingUrl);
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
      showOfflineDialog(view, request.getUrl().toString());
    }
    
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
      // The dead WebView is destroyed and set to null; the lifecycle, Back, refresh and save-state
      // code all check for null before using it.
      if (Website768740.this.webView != null)
      {
        Website768740.this.webView.destroy();
        Website768740.this.webView = null;
      }
      // Returning true tells the system the app has handled the renderer's death, so the app
      // process is not killed.
      return true;
    }
    
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }
    
    @TargetApi(Build.VERSION_CODES.N)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
      return handleUrl(view, request.getUrl());
    }
    
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      // A null or empty URL is not loaded; returning true blocks it and stores that value as
      // lastUrl.
      if ((url != null) && (!url.equals(""))) {
        return handleUrl(view, Uri.parse(url));
      }
      this.lastUrl = url;
      return true;
    }
  }
}
