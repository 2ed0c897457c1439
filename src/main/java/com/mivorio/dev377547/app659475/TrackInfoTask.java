package com.mivorio.dev377547.app659475;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the background tasks that look up what the track information dialog shows. The
 * listener hears the result on the main thread; a cancelled task calls nobody.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    public interface Listener {
        void onTrackInfoLoaded(Object info);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object info) {
        if (listener != null) {
            listener.onTrackInfoLoaded(info);
        }
    }

    /**
     * The tags a retriever holds, keyed by MediaMetadataRetriever.METADATA_KEY_TITLE, _ARTIST,
     * _ALBUM and _YEAR (a missing tag is left out). The retriever is released here.
     */
    static Map<Integer, String> readTags(MediaMetadataRetriever retriever) {
        Map<Integer, String> tags = new HashMap<>();
        try {
            int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
            for (int key : keys) {
                String value = retriever.extractMetadata(key);
                if (value != null) {
                    tags.put(key, value);
                }
            }
        } finally {
            release(retriever);
        }
        return tags;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
