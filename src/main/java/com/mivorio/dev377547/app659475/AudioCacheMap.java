package com.mivorio.dev377547.app659475;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: maps a track's source URI to its CacheItem, and names the
 * file each download gets in the cache folder on external storage. Its methods are synchronized,
 * so the loader, saver and updater threads can use it; the listeners are called outside the lock.
 */
public class AudioCacheMap {
    private static final int FILE_VERSION = 1;

    /** A map that holds nothing; compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told when a downloaded file is deleted because its entry was dropped to keep the capacity. */
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public volatile MapListener mapListener;
    public volatile CacheController.StatusListener statusListener;

    private final int capacity;
    // In access order: the least recently used entry comes first and is dropped first.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    /** The cache folder: the app's folder on external storage. */
    public String getCachePath() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache");
        return dir.getAbsolutePath();
    }

    public synchronized boolean hasCacheEntry(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets the state, creating the entry when the map has none, and tells the status listener. */
    public void setStatus(String key, CacheItem.CacheState state) {
        setProgressAndStatus(key, null, state);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        setProgressAndStatus(key, Integer.valueOf(progress), state);
    }

    private void setProgressAndStatus(String key, Integer progress, CacheItem.CacheState state) {
        if (key == null || state == null)
            return;
        Map.Entry<String, CacheItem> dropped;
        synchronized (this) {
            CacheItem item = entry(key);
            item.state = state;
            if (progress != null)
                item.progress = progress.intValue();
            dropped = trim();
        }
        deleteDropped(dropped);
        CacheController.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    /** The play progress in ms, negative when there is none. */
    public synchronized int getProgress(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.progress : -1;
    }

    public void setProgress(String key, int progress) {
        if (key == null)
            return;
        Map.Entry<String, CacheItem> dropped;
        synchronized (this) {
            entry(key).progress = progress;
            dropped = trim();
        }
        deleteDropped(dropped);
    }

    public synchronized void setKeepCached(String key, boolean keepCached) {
        CacheItem item = (key != null) ? items.get(key) : null;
        if (item != null)
            item.keepCached = keepCached;
    }

    /** True when the entry's download is kept in the cache folder. */
    public synchronized boolean isFileCached(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return item != null && item.keepCached && item.fileName != null && item.fileName.length() > 0;
    }

    public synchronized String getCacheFileName(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null && item.fileName != null) ? item.fileName : "";
    }

    /** The full path of the entry's file in the cache folder, "" when it has no file name. */
    public String getCacheFilePath(String key) {
        String name = getCacheFileName(key);
        if (name.length() == 0)
            return "";
        return new File(getCachePath(), name).getAbsolutePath();
    }

    public synchronized void setFileName(String key, String fileName) {
        if (key == null)
            return;
        entry(key).fileName = fileName;
    }

    /** The key's entry, created when the map has none; call with the lock held. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The file name a download of the URI gets: the entry's own name when it has one, else the
     * last path segment reduced to safe characters, else "audio_" and a hash of the URI. A name
     * another entry uses gets the hash in front.
     */
    public synchronized String generateFileName(String uri) {
        CacheItem own = items.get(uri);
        if (own != null && own.fileName != null && own.fileName.length() > 0)
            return own.fileName;
        String hash = String.format("%08x", uri.hashCode());
        String segment = Uri.parse(uri).getLastPathSegment();
        String name = (segment != null) ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.replaceAll("[._]", "").length() == 0)
            return "audio_" + hash;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName))
                return hash + "_" + name;
        }
        return name;
    }

    /** Takes in the other map's entries; an entry in both takes the other's values. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
        }
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies) {
                items.put(entry.getKey(), entry.getValue());
                Map.Entry<String, CacheItem> d = trim();
                if (d != null)
                    dropped.add(d);
            }
        }
        for (Map.Entry<String, CacheItem> d : dropped)
            deleteDropped(d);
    }

    /** Writes the entries: the cache file's format. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.keepCached);
            out.writeUTF(item.fileName != null ? item.fileName : "");
        }
    }

    /** Reads entries written by writeTo into this map. */
    public void readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION)
            throw new IOException("Unknown cache file version");
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = CacheItem.empty();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache state", e);
            }
            item.progress = in.readInt();
            item.keepCached = in.readBoolean();
            String name = in.readUTF();
            item.fileName = (name.length() > 0) ? name : null;
            Map.Entry<String, CacheItem> dropped;
            synchronized (this) {
                items.put(key, item);
                dropped = trim();
            }
            deleteDropped(dropped);
        }
    }

    // Drops the least recently used entry when the map holds more than its capacity.
    private Map.Entry<String, CacheItem> trim() {
        if (items.size() <= capacity)
            return null;
        Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
        items.remove(eldest.getKey());
        return eldest;
    }

    // A dropped entry's kept file is deleted too, and the map listener is told.
    private void deleteDropped(Map.Entry<String, CacheItem> dropped) {
        if (dropped == null)
            return;
        CacheItem item = dropped.getValue();
        if (!item.keepCached || item.fileName == null || item.fileName.length() == 0)
            return;
        File file = new File(getCachePath(), item.fileName);
        boolean success = file.delete();
        MapListener listener = mapListener;
        if (listener != null)
            listener.onFileDeleted(dropped.getKey(), file.getAbsolutePath(), success);
    }
}
