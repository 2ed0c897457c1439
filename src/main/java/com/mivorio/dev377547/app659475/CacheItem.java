package com.mivorio.dev377547.app659475;

import android.content.Context;

/**
 * One entry of the audio cache: the state of a source URI, its play progress, its file name in
 * the cache folder and whether the downloaded file is kept.
 */
public class CacheItem {

    /** The state of a cache entry; its name() travels in the STATUS_CHANGE broadcast. */
    public enum CacheState {
        NONE(0),
        READY(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STREAMING(R.string.status_streaming),
        STOPPED(0);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        /** The text of the screens' status line for this state; "" for a state with none. */
        public String getDisplayText(Context context) {
            if (textId == 0)
                return "";
            return context.getString(textId);
        }
    }

    public boolean keepCached;
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** Play progress in milliseconds, negative when none. */
    public int progress = -1;

    public CacheItem() {
    }

    public CacheItem(CacheItem other) {
        keepCached = other.keepCached;
        fileName = other.fileName;
        state = other.state;
        progress = other.progress;
    }

    /** A new entry for a URI the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
