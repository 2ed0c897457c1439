package com.mivorio.dev377547.app659475;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a remote track. The result is the tag map of
 * TrackInfoTask.readTags, or null when the URL cannot be read.
 */
public class UrlTagTask extends TrackInfoTask<String> {

    public UrlTagTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
        } catch (RuntimeException ex) {
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }
}
