/*
 * Handles one SET_DOWNLOADED request per intent on the IntentService worker thread, after
 * onStartCommand has put the service in the foreground. The map comes from the registry first, so
 * a loaded cache keeps its in-memory entries. Failing that it is read from the private file, and
 * it starts empty when there is no file. The entry is updated and the whole map written back
 * before the result is broadcast.
 */
package com.mivorio.dev377547.app659475;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache stopped being the current one: marks the URI
 * (KEY) as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, taken from AudioCacheService's
 * registry or read from the file, and saves that file. Broadcasts SAVED (with PATH and the autoplay
 * extras) or ERROR, with KEY. Runs in the foreground, since it is started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Comes before super so that the foreground notification is up before any work is queued;
        // its id 3 keeps it apart from the saver's id 2.
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped with no broadcast at all.
        if (intent == null || !"com.mivorio.dev377547.app659475.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String cacheName = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.PATH");
        String result = "ERROR";
        // When any of the three extras is null or empty, nothing is touched and ERROR goes out
        // with whatever KEY held.
        if (cacheName != null && cacheName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(cacheName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.load(this, cacheName);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error, and a fresh default-size map takes the
                        // entry; any other IOException, such as a bad version, ends as ERROR.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Only the last path component is stored, and getCacheFilePath later rebuilds the
                // full path under the cache folder.
                map.setFileName(key, new File(path).getName());
                // setFileName has just created the entry, so this call, which ignores missing
                // keys, takes effect.
                map.setKeepCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, cacheName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev377547.app659475.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev377547.app659475.extra.KEY", key);
        // The autoplay extras are passed on unchanged, and only on success.
        if ("SAVED".equals(result)) {
            broadcast.putExtra("com.mivorio.dev377547.app659475.extra.PATH", path);
            broadcast.putExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY", false));
            Parcelable autoplayIntent = intent.getParcelableExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY_INTENT");
            broadcast.putExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
