package com.mivorio.dev377547.app659475;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. Safe to call from any thread.
 */
public final class NetworkUtil {

    /** True when a network is connected; false when unknown (no application context yet). */
    public static boolean isAvailable() {
        Context context = MivorioApplication.getContext();
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
