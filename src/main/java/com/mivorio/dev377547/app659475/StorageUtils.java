package com.mivorio.dev377547.app659475;

import android.os.Environment;

/**
 * Tells whether external storage, where the audio cache lives, can be written.
 */
public final class StorageUtils {

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
