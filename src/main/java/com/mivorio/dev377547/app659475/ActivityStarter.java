package com.mivorio.dev377547.app659475;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, for actions that are handed on and run later.
 */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
