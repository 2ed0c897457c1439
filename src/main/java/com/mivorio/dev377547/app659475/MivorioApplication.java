package com.mivorio.dev377547.app659475;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for helpers that are called without one
 * (NetworkUtil).
 */
public class MivorioApplication extends Application {
    private static volatile Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /** The application context, null before the app is created. */
    static Context getContext() {
        return appContext;
    }
}
