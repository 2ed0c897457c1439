/*
 * Runs an Android service that tracks cached audio downloads for one selected cache at a time and
 * coordinates a downloader, a loader, a saver and an updater service through local broadcasts.
 * Download requests go to FileDownloader, and its DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
 * ERROR broadcasts update the current AudioCacheMap, the pending-URI set, the foreground
 * notification and the activeDownloads counter; when that counter drops to zero the cache is saved
 * if changed and the service leaves the foreground. Maps live in a static registry keyed by cache
 * file name, and only that name travels in the intents to the saver and loader. setCurrentCache
 * saves the old map before selecting or loading the new one, and downloads finished for another
 * cache are handed to AudioCacheUpdater.
 */
package com.mivorio.dev377547.app659475;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheController query is answered by the current cacheMap, with a fixed fallback (-1, NONE,
 * empty string, false or CacheItem.empty()) when the map is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Prefixed to a cache file name to form the preference key that flags a file as not found;
     * mergeCacheFile skips flagged files.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Name of the private SharedPreferences file that holds the not-found flags.
     */
    private static final String PREF_NAME = "AudioCacheService";
    /**
     * Number of downloads this service handed to the downloader and has not yet released;
     * showForegroundNotification raises it, every finish path lowers it and clamps it at zero, and
     * reaching zero triggers saveCurrentCache and stopForeground.
     */
    private int activeDownloads;
    /**
     * Time of the last change to the cache in memory, set by status changes and by loads and
     * merges; compared with lastSaveTime by isCacheChanged.
     */
    private long lastChangeTime;
    /**
     * Copied from savingTime when the saver reports SAVED, not from the time the result arrives.
     */
    private long lastSaveTime;
    /** When the save in progress started: changes after it are not known to be in the file. */
    private long savingTime;
    /**
     * File name the loader is currently working on, or empty when idle; startLoader will not start
     * the same name twice, and loader CANCELLED, FILE_NOT_FOUND and ERROR results only count when
     * they name this file.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set in onCreate; every broadcast this class sends or receives goes through it, so no
     * broadcast method may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * Built once on first use and reused, so each progress update changes the same builder and the
     * same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Download URIs handed out and not yet finished; every removal sets the field back to null
     * when the set becomes empty, so null means none and isPendingDownload checks for it.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * File name the saver is currently writing, or empty when idle; startSaver drops a request for
     * the same name rather than queueing it.
     */
    private String savingFileName;
    /**
     * Registry shared by all instances of the service, keyed by cache file name; putCacheMap
     * creates the ConcurrentHashMap on first use, so it stays null until a map is first
     * registered.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the selected cache, empty until one is chosen; it is stamped on each download and
     * cancel request so the results can be matched to a cache.
     */
    private String currentKey = "";
    /**
     * Name of a cache to load once the save in progress ends; the saver receiver starts it on any
     * outcome, and startLoader clears it when it loads that name.
     */
    private String pendingKey = "";
    /**
     * Map of the selected cache; every delegating method reads it, and onDestroy sets it to null.
     */
    private AudioCacheMap cacheMap;
    /**
     * Notified after the STATUS_CHANGE broadcast for each status change reported by the current
     * map.
     */
    private CacheController.StatusListener externalListener;

    /**
     * Handles results from AudioCacheUpdater, which records downloads into a cache file other than
     * the current one; KEY here carries the download URI that FileDownloaderReceiver put into it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev377547.app659475.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY", false);
                    // The autoplay intent is fired before any bookkeeping; an intent that was
                    // cancelled meanwhile is silently skipped.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Only a download this service counted as pending lowers the counter; any
                    // other result is just announced. With two pending downloads, one SAVED leaves
                    // the counter at 1, so nothing is saved and the foreground notification stays.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The clamp keeps extra finish results from driving the counter below
                        // zero; reaching zero saves the current cache only if it changed and
                        // removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev377547.app659475.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev377547.app659475.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for any cache: the current map is updated when the download
     * was started under the current cache or the map already has an entry for the URI, and
     * finished downloads of other caches are also passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Name of the cache that was current when the download started, from startDownload or
            // cancelDownload.
            String key = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.AUDIO_CACHE_FILENAME");
            // true when the download belongs to the currently selected cache
            boolean isCurrent = key != null && key.equals(currentKey);
            if("com.mivorio.dev377547.app659475.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // A download started under another cache still updates this map when the URI
                    // already has an entry here.
                    if (isCurrent || cacheMap.hasCacheEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Recording the URI as pending lets a later finish release the counter
                        // even if the current cache has changed by then.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev377547.app659475.extra.TO_PATH", toPath);
                        localBroadcast.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // Starts a second if-chain; since an intent carries one action, at most one branch of
            // the two chains runs.
            if ("com.mivorio.dev377547.app659475.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasCacheEntry(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.TO_PATH");
                        // Marking the entry keep-cached before the DOWNLOADED status means
                        // listeners that react to the status already see the kept flag.
                        cacheMap.setKeepCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Computed before the URI is removed below, because after removal
                        // isPendingDownload would return false and the counter would never be
                        // lowered.
                        boolean release = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        if (release) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache is forwarded even when it was also
                    // recorded in the current map above.
                    if (!isCurrent) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.TO_PATH");
                        // The updater needs the cache name, the URI and the path; if any is
                        // missing or empty the download is recorded nowhere else.
                        if (key == null || key.isEmpty() || fromUri == null || fromUri.isEmpty() || path == null || path.isEmpty())
                            return;
                        // All original extras, autoplay ones included, are copied first; KEY and
                        // PATH are then added so the updater's result carries the URI in KEY,
                        // which AudioCacheUpdaterReceiver reads.
                        Intent updaterIntent = new Intent("com.mivorio.dev377547.app659475.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.mivorio.dev377547.app659475.extra.AUDIO_CACHE_FILENAME", key);
                        updaterIntent.putExtra("com.mivorio.dev377547.app659475.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.mivorio.dev377547.app659475.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if("com.mivorio.dev377547.app659475.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasCacheEntry(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev377547.app659475.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev377547.app659475.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.TO_PATH");
                        String message = "";
                        if (toPath != null) {
                            // The notification shows the file name after the last '/' or, failing
                            // that, the last '\\': "/cache/a.mp3" gives "a.mp3", and a path with
                            // neither separator is shown whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0)
                                pos = toPath.lastIndexOf('\\');
                            if (pos < 0)
                                message = toPath;
                            else
                                message = toPath.substring(pos + 1);
                        }
                        // setProgress takes ints, so both byte counts are cast; missing extras
                        // default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id as the foreground notification, so the progress
                        // replaces it in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.mivorio.dev377547.app659475.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The status is set only for a download this map tracks, while the counter is
                // released for any pending URI, so a cancel still releases a download that belongs
                // to another cache.
                String fromUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasCacheEntry(fromUri))
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // A download started under an earlier cache is released here too.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.mivorio.dev377547.app659475.FileDownloader.broadcast.ERROR".equals(action)) {
                // Same split as CANCELLED: status and error broadcast for downloads this map
                // tracks, counter release for any pending one.
                String fromUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.hasCacheEntry(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // A non-empty message goes out in the ERROR_MESSAGE extra of the ERROR
                        // broadcast, with the URI in FROM_URI. Without one, broadcastError sends
                        // FILE as an empty string.
                        String error = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev377547.app659475.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", fromUri);
                            localBroadcast.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                    }
                    // Release runs after the error broadcast, so listeners hear the error before
                    // any save starts.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results; MERGE_AND_DELETE marks a load requested by mergeCacheFile, any other
     * load is the result of selecting a cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev377547.app659475.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev377547.app659475.extra.MERGE_AND_DELETE", false);
                    // Merge path: the loaded file's map absorbs the current entries, becomes the
                    // current map under currentKey, and the file it came from is deleted and
                    // flagged so it is never merged again.
                    if (mergeAndDelete) {
                        boolean delete = false;
                        // The current cache is never merged into itself or deleted.
                        if (!fileName.equals(currentKey)) {
                            // The loaded map is read back from the registry under the file name;
                            // if it is not there, nothing is merged and no LOADED broadcast is
                            // sent.
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.mapListener = mapListener;
                                map.statusListener = statusListener;
                                // Merging the current map into the loaded one, then swapping,
                                // keeps entries from both; the loaded map is then registered under
                                // the current name.
                                if (map != cacheMap && cacheMap != null)
                                    map.mergeFrom(cacheMap);
                                cacheMap = map;
                                putCacheMap(currentKey, cacheMap);
                                // Deletion runs in a background task and its result is ignored; a
                                // file that no longer exists is not deleted again.
                                File sourceFile = getFileStreamPath(fileName);
                                final String sourceFilePath = sourceFile.getAbsolutePath();
                                if (sourceFile.exists())
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    }).execute(sourceFilePath);
                                // The flag stops mergeCacheFile from asking for this file again,
                                // and removing the registry entry drops the name now replaced by
                                // currentKey.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);
                                delete = true;
                            }
                        }
                        if (delete) {
                            // Marking a change makes the next saveCurrentCache write the merged
                            // map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentKey)) {
                        // merge true keeps entries changed while the load ran. If the registry has
                        // no map for the name, selectCache registers the current map under it and
                        // calls startLoader, which does nothing because loadingFileName still
                        // names this file until it is cleared below.
                        selectCache(fileName, true);
                        if (fileName.equals(pendingKey))
                            pendingKey = "";
                        // Counted as a change so the merged result is saved later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if("com.mivorio.dev377547.app659475.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILENAME");
                // Only a cancel of the load in progress is reported; cancels for other names are
                // ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if("com.mivorio.dev377547.app659475.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev377547.app659475.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is flagged so it is not requested again; a
                // missing selected cache is reported as an error.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if("com.mivorio.dev377547.app659475.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev377547.app659475.extra.MERGE_AND_DELETE", false);
                // A failed merge is dropped without a flag, so a later mergeCacheFile may try the
                // same file again.
                if (mergeAndDelete)
                    return;
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results for the file being saved only; each outcome clears savingFileName and
     * then starts any load waiting in pendingKey, so the loader never starts while that save is
     * running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev377547.app659475.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Using the start time keeps changes made during the save marked as unsaved:
                    // save started at 1000, change at 1500, SAVED at 2000 gives lastSaveTime 1000,
                    // and isCacheChanged stays true.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev377547.app659475.extra.FILENAME", fileName);
                    localBroadcast.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if("com.mivorio.dev377547.app659475.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if("com.mivorio.dev377547.app659475.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Turns the map's file-deletion results into DELETED broadcasts or ERROR broadcasts whose
     * message names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String fileName, String path, boolean success) {
            if (success)
                broadcastDeleted(fileName, path);
            else
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Each status change reported by the map marks the cache as changed, is broadcast with the
     * state's enum name, and is then passed on to the external listener.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev377547.app659475.extra.STATUS", newState.name());
            intent.putExtra("com.mivorio.dev377547.app659475.extra.FILE", fileName);
            localBroadcast.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(fileName, newState);
        }
    };

    /**
     * The map made here has no status listener; onCreate attaches it once the broadcast manager
     * exists.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    }

    /**
     * Returns a fixed 1024, passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to the counter that the finish paths lower; startForeground with the same
     * id replaces the notification shown before.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads += 1;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live service the save runs directly and only if changed; otherwise a SAVE_CACHE start
     * with ONLY_IF_CHANGED is sent. A newly created instance has an empty currentKey and no change
     * recorded, so that request saves nothing.
     */
    static void requestCacheSave(Context context, AudioCacheService service) {
        if(service != null) {
            service.saveCurrentCache();
        }
        else {
            Intent intent = new Intent("com.mivorio.dev377547.app659475.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev377547.app659475.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * An empty or null key is ignored and a null map removes the entry; the registry is created on
     * first use.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (map != null)
            cacheMaps.put(key, map);
        else
            cacheMaps.remove(key);
    }

    /**
     * Sets the not-found flag for key; apply writes the preference in the background.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered before the saver starts, since only the file name travels in the
     * intent; a second request for the file already being saved is dropped.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if(key != null && key.length() > 0 && map != null) {
            if (!key.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(key, map);
                intent.putExtra("com.mivorio.dev377547.app659475.extra.FILENAME", key);
                savingFileName = key;
                // Stamped at the start so that SAVED can set lastSaveTime to a time no later than
                // any change the save may have missed.
                savingTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If no map is registered for key, an empty one (with merge, the current one) is registered
     * and the loader fills it; its LOADED result calls back here with merge true. currentKey
     * switches immediately in both cases.
     */
    private void selectCache(String key, boolean merge) {
        // On the merge path from a LOADED broadcast the map was filled by the loader; otherwise it
        // may have been registered earlier by putCacheMap.
        AudioCacheMap map = getCacheMap(key);
        if (map == null) {
            // With merge, the current map is the one registered under key.
            if (!merge || cacheMap == null) {
                // A fresh map gets the status listener here, since the constructor only sets the
                // map listener.
                cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
                cacheMap.statusListener = statusListener;
            }
            putCacheMap(key, cacheMap);
            startLoader(key);
        }
        else {
            // Listeners are attached every time, so status and deletion events from the selected
            // map reach this service's broadcasts whoever created the map.
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // Set last, after the map switch, so currentKey and cacheMap change together.
        currentKey = key;
    }

    /**
     * Returns null for an empty key or before the registry exists, as well as for an unknown key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null)
            return null;
        else
            return cacheMaps.get(key);
    }

    /**
     * Saves under currentKey only if changed; an empty currentKey makes startSaver return without
     * saving.
     */
    private void saveCurrentCache() {
        if (isCacheChanged()) {
            startSaver(currentKey, cacheMap);
        }
    }

    /**
     * Sent when a requested file is already on disk, with its URI and path, instead of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Both values come from System.currentTimeMillis. A change in the same millisecond as the start
     * of the last save counts as saved: a change at 1000 and a save started at 1000 give false.
     */
    private boolean isCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel created in onCreate; the notification is
     * ongoing, alerts once, shows no time and uses the system download icon.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given key whether or not it changed; setCurrentCache uses it
     * for the old key before switching and SAVE_CACHE for the requested key.
     */
    private void saveCache(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * The set is created on demand; adding a URI that is already pending leaves a single entry.
     */
    private void addPendingDownload(String fromUri) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns -1 when there is no map.
     */
    @Override
    public final int getProgress(String key) {
        if (cacheMap != null)
            return cacheMap.getProgress(key);
        else
            return -1;
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(key, progress, state);
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setStatus(key, state);
    }

    /**
     * Announces a finished download with its URI and local path; used both for this map's
     * downloads and for updater results.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Same as startDownload without overwrite and without an autoplay intent.
     */
    public final boolean downloadFile(String fromUri, boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk or handed to the
     * downloader, and false for a null or empty URI, no map, or no network.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a pending URI returns true without starting a second download or
        // raising the counter.
        if (isPendingDownload(fromUri))
            return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry counts only if its file still exists; if it was removed from disk,
            // the request falls through and downloads again.
            if (!overwrite && cacheMap.isFileCached(fromUri)) {
                String toPath = cacheMap.getCacheFilePath(fromUri);
                if ((new File(toPath)).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            if (NetworkUtil.isAvailable()) {
                // QUEUED is reported before the downloader starts; DOWNLOADING follows from its
                // broadcast.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                (new File(cacheMap.getCachePath())).mkdirs();
                // The new file name is stored before the path is read, so TO_PATH uses that name.
                String filename = cacheMap.generateFileName(fromUri);
                cacheMap.setFileName(fromUri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev377547.app659475.extra.TO_PATH", cacheMap.getCacheFilePath(fromUri));
                intent.putExtra("com.mivorio.dev377547.app659475.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache so the receiver can tell later whether
                // the result belongs to it.
                intent.putExtra("com.mivorio.dev377547.app659475.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.mivorio.dev377547.app659475.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the existing-file check above runs.
                intent.putExtra("com.mivorio.dev377547.app659475.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev377547.app659475.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The counter is raised only for a download really handed to the downloader.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter and foreground state are set before the downloader starts, and the
                // URI is marked pending right after, so the finish broadcast can release it.
                showForegroundNotification(notification);
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns NONE when there is no map.
     */
    @Override
    public final CacheItem.CacheState getStatus(String key) {
        if (cacheMap != null)
            return cacheMap.getStatus(key);
        else
            return CacheItem.CacheState.NONE;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCachePath() {
        if (cacheMap != null)
            return cacheMap.getCachePath();
        else
            return "";
    }

    /**
     * Used both by the map listener and by deleteCache; carries the URI and the deleted path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    public final void setKeepCached(String key, boolean keepCached) {
        if(cacheMap != null)
            cacheMap.setKeepCached(key, keepCached);
    }

    /**
     * Error broadcast without a message: FILE is empty and neither ERROR_MESSAGE nor FROM_URI is
     * set.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * A request for the file already loading is ignored; starting a load for the name in
     * pendingKey clears it so the saver receiver does not start it again.
     */
    final void startLoader(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev377547.app659475.extra.FILENAME", key);
            loadingFileName = key;
            startService(intent);
            if (key.equals(pendingKey))
                pendingKey = "";
        }
    }

    /**
     * Uses the same ERROR action as broadcastError, but with ERROR_MESSAGE and FROM_URI instead of
     * FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Skips files flagged not-found and the current cache. The merge itself happens when the
     * loader's LOADED broadcast arrives with MERGE_AND_DELETE set. fileName must not be null.
     */
    public final void mergeCacheFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            // The flag is read fresh from preferences each call, so a file flagged by markNotFound
            // is skipped from then on.
            SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean(NOTFOUND_PREFIX + fileName, false);
            if (!notFound && !fileName.equals(currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev377547.app659475.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev377547.app659475.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * key must not be null. Selecting the current key again does nothing while a map exists. With
     * currentKey "a", setCurrentCache("b") registers and saves the map under "a", then switches to
     * the registered "b" map or to a new empty one that the loader fills.
     */
    public final void setCurrentCache(String key)
    {
        if ((key.length() > 0) && ((cacheMap == null) || (!key.equals(currentKey)))) {
            if (cacheMap != null)
            {
                // When no cache was selected yet, the entries gathered so far are not saved under
                // an empty name; the current map is carried over to the new key.
                if ((currentKey == null) || (currentKey.length() <= 0)) {
                    selectCache(key, true);
                    return;
                }
                putCacheMap(currentKey, cacheMap);
                saveCache(currentKey);
            }
            selectCache(key, false);
        }
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; the status here is left alone until the
     * downloader's CANCELLED broadcast sets it.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev377547.app659475.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev377547.app659475.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev377547.app659475.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    public final boolean deleteCache(final String key) {
        // Returns false for an empty key or when the file is not cached. It returns true once past
        // this check, even when path is empty and nothing is done.
        if (cacheMap != null && key != null && key.length() > 0 && cacheMap.isFileCached(key)) {
            final String path = cacheMap.getCacheFilePath(key);
            if (path != null && path.length() > 0) {
                // An existing file is deleted in the background and the entry is reset on success,
                // with a DELETED or ERROR broadcast; if the file is already gone the entry is
                // reset at once and nothing is broadcast.
                if ((new File(path)).exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setKeepCached(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    })).execute(path);
                } else {
                    cacheMap.setKeepCached(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getCacheItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * Returns false when there is no map; unlike isFileCached it asks only whether the map has an
     * entry for the key.
     */
    public final boolean hasCacheEntry(String key) {
        if (cacheMap != null)
            return cacheMap.hasCacheEntry(key);
        else
            return false;
    }

    /**
     * Returns false when there is no map; startDownload and deleteCache rely on this check.
     */
    public final boolean isFileCached(String key) {
        if (cacheMap != null)
            return cacheMap.isFileCached(key);
        else
            return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getCacheFilePath(key);
        else
            return "";
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheFileName(String key) {
        if (cacheMap != null)
            return cacheMap.getCacheFileName(key);
        else
            return "";
    }

    /**
     * Announces that a cache file was loaded or merged, with its name.
     */
    final void broadcastLoaded(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.FILENAME", key);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast manager is fetched before anything else, since receiver registration and
        // every broadcast use it.
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; the "audio_cache" channel is low
        // importance, hidden on the lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY one, then attaches the status listener that
        // the constructor left out.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once and only while its field is null; the saver and loader
        // names are reset to empty when their receivers are registered.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app659475.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev377547.app659475.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev377547.app659475.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev377547.app659475.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev377547.app659475.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app659475.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev377547.app659475.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev377547.app659475.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app659475.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev377547.app659475.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev377547.app659475.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev377547.app659475.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev377547.app659475.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev377547.app659475.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev377547.app659475.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first so no result arrives during shutdown; the cache is then
     * saved if changed, and listeners are detached before the map is dropped. The static registry
     * keeps any maps registered in it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only calls the superclass; no memory is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent and its action must not be null. START and SET_ITEM do nothing beyond starting
     * the service; START_NOT_STICKY means the system does not restart the service after killing
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev377547.app659475.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev377547.app659475.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to the current cache; the current map is saved under
            // whichever key results.
            String key = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0)
                key = currentKey;
            // Saves unless ONLY_IF_CHANGED is set and nothing changed since the last save began.
            if (!intent.getBooleanExtra("com.mivorio.dev377547.app659475.extra.ONLY_IF_CHANGED", false) || isCacheChanged())
                saveCache(key);
        }
        else if (action.equals("com.mivorio.dev377547.app659475.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0)
                key = currentKey;
            // startLoader ignores an empty key and a file already loading.
            startLoader(key);
        }
        else if (action.equals("com.mivorio.dev377547.app659475.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev377547.app659475.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev377547.app659475.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev377547.app659475.extra.AUTOPLAY_INTENT");
            // The result is ignored; outcomes reach clients through the broadcasts startDownload
            // sends.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev377547.app659475.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
            // A null or uncached URI makes deleteCache return false without action.
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Only calls the superclass; the service keeps running when its task is removed.
     */
    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Reports a cancelled load or save with its file name.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev377547.app659475.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.FILENAME", key);
        localBroadcast.sendBroadcast(intent);
    }
}
