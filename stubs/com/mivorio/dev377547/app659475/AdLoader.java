// Stand-in for the outside ad service (named in README.md): it shows no ad.
package com.mivorio.dev377547.app659475;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the outside ad service, which is not part of this app: no ad is shown and
 * the ad layout stays empty. runAfterInterstitial runs its action at once, as if no interstitial
 * were due.
 */
public class AdLoader {

    public static void load(Activity activity, LinearLayout layout) {
    }

    public static void load(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }

    public static void resetInterstitial() {
    }

    public static void runAfterInterstitial(Activity activity, Runnable action) {
        action.run();
    }

    public static void onActivityStopped(Activity activity) {
    }
}
