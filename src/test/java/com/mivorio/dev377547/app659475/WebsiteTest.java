/*
 * Runs the six Website screens in SCREENS through the same scenarios, with each test looping over
 * every class. start builds a screen with an optional NAVIGATION_PAGE extra and idles the main
 * looper. web, client and lastLoaded then reach the screen's WebView and its Robolectric shadow,
 * whose recorded last url is what most checks read. Links are fed straight to the screen's
 * WebViewClient, and the ShadowApplication records the intents they start. With
 * checkActivities(true), starting an activity that nothing resolves throws, which is how the
 * no-app messages are reached.
 */
package com.mivorio.dev377547.app659475;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The six WebView screens, each through its own WebViewClient and WebChromeClient. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The extra key that tells a screen which page to open: a path such as /news/today.html under
     * its asset folder. mivorio: links set it too.
     */
    private static final String NAV_PAGE = "com.mivorio.dev377547.app659475.NAVIGATION_PAGE";
    /**
     * Every test loops over this list, so a screen missing from it is never checked.
     */
    private static final List<Class<? extends Activity>> SCREENS = new ArrayList<>();

    static {
        SCREENS.add(Website407897.class);
        SCREENS.add(Website407899.class);
        SCREENS.add(Website407900.class);
        SCREENS.add(Website407901.class);
        SCREENS.add(Website407902.class);
        SCREENS.add(Website768740.class);
    }

    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    private Activity start(Class<? extends Activity> cls, String page) {
        Intent intent = new Intent(app, cls);
        if (page != null) {
            intent.putExtra(NAV_PAGE, page);
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idles the main looper so that work posted during setup runs before the test reads the
        // WebView.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView web(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        // Reads back the client the screen installed, so the test can call its callbacks directly.
        return shadowOf(web(activity)).getWebViewClient();
    }

    private static String lastLoaded(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private String asset(Class<?> cls) {
        // The android_asset file url followed by the class's simple name. For example,
        // Website407899 gives .../android_asset/Website407899.
        return "file:///android_asset/" + cls.getSimpleName();
    }

    @Test
    public void opensItsAssetPageOrTheNavigationPage() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            // getIdentifier returns 0 for a missing resource, and getString then throws, so every
            // screen needs a string named after its class plus _webview_content.
            int content = app.getResources().getIdentifier(cls.getSimpleName() + "_webview_content", "string", app.getPackageName());
            String start = app.getString(content);
            // Without the extra, each screen loads index.html in its own asset folder, and that
            // asset must exist and be non-empty. With the extra, the given path is appended to the
            // same folder.
            assertEquals(asset(cls) + "/index.html", lastLoaded(start(cls, null)));
            try (InputStream in = app.getAssets().open(cls.getSimpleName() + "/index.html")) {
                assertTrue(in.read() != -1);
            }
            assertEquals(asset(cls) + "/news/today.html", lastLoaded(start(cls, "/news/today.html")));
        }
        // Website407899 alone refuses a page that climbs out of its folder, also when escaped.
        assertEquals(asset(Website407899.class) + "/index.html", lastLoaded(start(Website407899.class, "/../secret.html")));
        assertEquals(asset(Website407899.class) + "/index.html", lastLoaded(start(Website407899.class, "/a/%2E%2E/%2e%2E/x.html")));
    }

    @Test
    public void linksGoToTheirAppsOrStayInTheWebView() {
        // Each row holds the link, the expected intent action, the uri the intent must carry and
        // the name of the string shown when no app takes the link. For smsto, the body query is
        // dropped from the uri and sent as the sms_body extra, so Hi%20there arrives as Hi there.
        String[][] links = {
                {"tel:+1%20555-0100", Intent.ACTION_DIAL, "tel:+1%20555-0100", "dialer_not_available"},
                {"mailto:team@example.com", Intent.ACTION_VIEW, "mailto:team@example.com", "no_email_clients_configured"},
                {"geo:47.1,8.5?q=Station", Intent.ACTION_VIEW, "geo:47.1,8.5?q=Station", "no_app_found_to_open_map_location"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y", "no_app_found_to_open_market_link"},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube:abc123", "no_app_found_to_open_url"},
                {"smsto:5550100?body=Hi%20there", Intent.ACTION_SENDTO, "smsto:5550100", "no_app_found_to_open_url"},
                {"sms:5550101", Intent.ACTION_SENDTO, "sms:5550101", "no_app_found_to_open_url"},
        };
        for (Class<? extends Activity> cls : SCREENS) {
            Activity activity = start(cls, null);
            WebViewClient client = client(activity);
            WebView view = web(activity);
            // Drops intents started during setup, so getNextStartedActivity returns only those the
            // links start.
            shadowApp.clearNextStartedActivities();

            // With checking off, every start is recorded, whether or not an app could take it.
            shadowApp.checkActivities(false);
            for (String[] link : links) {
                assertTrue(link[0], client.shouldOverrideUrlLoading(view, link[0]));
                Intent sent = shadowApp.getNextStartedActivity();
                assertEquals(link[0], link[1], sent.getAction());
                // Scheme and scheme-specific part are compared separately, after Uri decoding, so
                // %20 in the tel: link compares as a space on both sides.
                assertEquals(link[0], Uri.parse(link[2]).getSchemeSpecificPart(), sent.getData().getSchemeSpecificPart());
                assertEquals(link[0], Uri.parse(link[2]).getScheme(), sent.getData().getScheme());
                if (link[0].startsWith("smsto")) {
                    assertEquals("Hi there", sent.getStringExtra("sms_body"));
                }
            }
            // A mivorio: link opens the screen it names, on the page it names.
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://Website407899/contact/form.html"));
            Intent screen = shadowApp.getNextStartedActivity();
            // The link's host, Website407899, picks the screen class, and the rest of the path
            // becomes the NAVIGATION_PAGE extra.
            assertEquals(Website407899.class.getName(), screen.getComponent().getClassName());
            assertEquals("/contact/form.html", screen.getStringExtra(NAV_PAGE));
            // An ordinary web link stays in the WebView.
            assertFalse(client.shouldOverrideUrlLoading(view, "https://www.example.com/page"));
            // Returning false hands the load back to the WebView, so no intent may be started.
            assertNull(shadowApp.getNextStartedActivity());

            // No app takes any of these: each shows the screen's own message.
            shadowApp.checkActivities(true);
            for (String[] link : links) {
                // Each link is still consumed. The message is looked up by the resource name from
                // the table, and the latest toast must show that message.
                assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
                assertEquals(link[0], app.getString(app.getResources().getIdentifier(link[3], "string", app.getPackageName())),
                        ShadowToast.getTextOfLatestToast());
            }
            // A mivorio: link naming no screen class shows failed_to_open_url, formatted with the
            // whole link.
            assertTrue(client.shouldOverrideUrlLoading(view, "mivorio://NoSuchScreen/x.html"));
            assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/x.html"), ShadowToast.getTextOfLatestToast());
            // Turns checking back off so the next screen in the loop starts in the same state,
            // since shadowApp is shared across the loop.
            shadowApp.checkActivities(false);
        }
        // The screen a link names loads the page the link names.
        Activity target = Robolectric.buildActivity(Website407899.class,
                new Intent(app, Website407899.class).putExtra(NAV_PAGE, "/contact/form.html")).setup().get();
        // Built without start(), so no looper idle runs. The named page must therefore already be
        // loaded when setup returns.
        assertEquals(asset(Website407899.class) + "/contact/form.html", lastLoaded(target));
    }

    @Test
    public void downloadIsHandedToAViewerWithItsType() {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity activity = start(cls, null);
            shadowApp.clearNextStartedActivities();
            // Calls the screen's download listener directly, as the WebView would. The user agent,
            // disposition and length play no part in the checks.
            shadowOf(web(activity)).getDownloadListener().onDownloadStart("https://files.example.com/guide.pdf",
                    "agent", "attachment", "application/pdf", 1234);
            // The download becomes an ACTION_VIEW intent carrying both the url and the reported
            // MIME type, so an app able to view that type can take it.
            Intent sent = shadowApp.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(Uri.parse("https://files.example.com/guide.pdf"), sent.getData());
            assertEquals("application/pdf", sent.getType());
        }
    }

    @Test
    public void failedPageOffersRetryAndCancel() {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity activity = start(cls, null);
            WebViewClient client = client(activity);
            WebView view = web(activity);
            String page = asset(cls) + "/index.html";
            // Marks the index page as current. The errors below count only when they are for this
            // url.
            client.onPageStarted(view, page, null);
            // Keeps whatever dialog an earlier round left, so the check after the image error only
            // asks that no new dialog appeared.
            Object before = ShadowDialog.getLatestDialog();

            // A failed image on the page changes nothing.
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://cdn.example.com/a.png");
            assertSame(before, ShadowDialog.getLatestDialog());
            assertEquals(page, lastLoaded(activity));

            // An error for the current page blanks the view to about:blank and shows an
            // AlertDialog.
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            assertEquals("about:blank", lastLoaded(activity));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // Reports about:blank as started, as the WebView would after blanking. The next check
            // therefore shows that Retry reloads the failed page, not the last page started.
            client.onPageStarted(view, "about:blank", null);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(page, lastLoaded(activity));

            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
            // Cancel closes the dialog and leaves about:blank in place.
            second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(second.isShowing());
            assertEquals("about:blank", lastLoaded(activity));
        }
    }

    @Test
    public void refreshReloadsThePageAndSpinsWhileItLoads() {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity activity = start(cls, null);
            WebViewClient client = client(activity);
            WebView view = web(activity);
            // The refresh item must be in the Toolbar's menu once setup ends.
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            assertNotNull(refresh);

            String page = asset(cls) + "/other.html";
            client.onPageStarted(view, page, null);
            // While a page loads, the item's action view is a ProgressBar. onPageFinished clears
            // it back to null.
            assertTrue(refresh.getActionView() instanceof ProgressBar);
            client.onPageFinished(view, page);
            assertNull(refresh.getActionView());

            // After an error the view shows about:blank; refresh still loads the page.
            view.loadUrl("about:blank");
            // The selection is handled, returning true, and reloads other.html, the page last
            // started, not the blank url now in the view.
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertEquals(page, lastLoaded(activity));
        }
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity activity = start(cls, null);
            ShadowWebView shadowWeb = shadowOf(web(activity));
            // Two history entries let the WebView go back once.
            shadowWeb.pushEntryToHistory(asset(cls) + "/index.html");
            shadowWeb.pushEntryToHistory(asset(cls) + "/other.html");

            // While history remains, Back is consumed: goBack runs once and the screen stays open.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, shadowWeb.getGoBackInvocations());
            assertFalse(activity.isFinishing());

            // Sent as a down and up pair through dispatchKeyEvent. The goBack count stays at 1 and
            // the screen finishes.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(1, shadowWeb.getGoBackInvocations());
            assertTrue(activity.isFinishing());

            // After the renderer is lost, Back leaves the screen.
            Activity lost = start(cls, null);
            // Returning true tells the WebView the lost renderer is handled. A null detail
            // argument is accepted.
            assertTrue(client(lost).onRenderProcessGone(web(lost), null));
            lost.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            lost.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(lost.isFinishing());
        }
    }

    @Test
    public void geolocationIsRefused() {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity activity = start(cls, null);
            final List<Object> answer = new ArrayList<>();
            // The callback is answered during this call: origin as given, allow false, retain
            // false. No runtime location permission is requested.
            shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com",
                    new GeolocationPermissions.Callback() {
                        @Override
                        public void invoke(String origin, boolean allow, boolean retain) {
                            answer.add(origin);
                            answer.add(allow);
                            answer.add(retain);
                        }
                    });
            // Exactly one invoke call must come, recording origin, allow and retain in that order.
            assertEquals(cls.getSimpleName(), 3, answer.size());
            assertEquals("https://maps.example.com", answer.get(0));
            assertEquals(false, answer.get(1));
            assertEquals(false, answer.get(2));
            assertNull(shadowOf(activity).getLastRequestedPermission());
        }
    }

    @Test
    public void blankPageReplaysTheLastLinkAndEmptyUrlsAreDropped() {
        for (Class<? extends Activity> cls : SCREENS) {
            // Built without a NAVIGATION_PAGE extra or a looper idle, and kept as a controller so
            // the screen can be paused later.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls).setup();
            Activity activity = screen.get();
            WebViewClient client = client(activity);
            WebView view = web(activity);
            shadowApp.clearNextStartedActivities();

            // An empty or null url is consumed, returning true, and starts nothing.
            assertTrue(client.shouldOverrideUrlLoading(view, ""));
            // The cast selects the String overload of shouldOverrideUrlLoading rather than the
            // WebResourceRequest one.
            assertTrue(client.shouldOverrideUrlLoading(view, (String) null));
            assertNull(shadowApp.getNextStartedActivity());

            // about:blank after a web link loads that link again; after a tel: link it dials again.
            assertFalse(client.shouldOverrideUrlLoading(view, "https://www.example.com/a"));
            assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
            assertEquals("https://www.example.com/a", lastLoaded(activity));
            client.shouldOverrideUrlLoading(view, "tel:5550100");
            // Takes the first dial intent off the queue, so the next read sees only the one the
            // about:blank replay starts.
            shadowApp.getNextStartedActivity();
            assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
            assertEquals(Intent.ACTION_DIAL, shadowApp.getNextStartedActivity().getAction());

            // A failure while the screen is paused blanks the page without a dialog.
            String page = asset(cls) + "/index.html";
            client.onPageStarted(view, page, null);
            Object before = ShadowDialog.getLatestDialog();
            // Only the pause differs from failedPageOffersRetryAndCancel, where the same kind of
            // error shows a dialog.
            screen.pause();
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "offline", page);
            assertEquals("about:blank", lastLoaded(activity));
            assertSame(before, ShadowDialog.getLatestDialog());
        }
    }
}
