package com.mivorio.dev377547.app659475;

/**
 * What the screens ask of the audio cache: a track's cache state and progress, keyed by the
 * track's source URI. AudioCacheService implements it.
 */
public interface CacheController {

    /** Told of every status change of a cache entry; key is the entry's source URI. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }

    /** The saved play progress of the URI in milliseconds, or a negative value when none. */
    int getProgress(String uri);

    /** The cache state of the URI, NONE when the cache has no entry for it. */
    CacheItem.CacheState getStatus(String uri);
}
