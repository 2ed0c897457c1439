package com.mivorio.dev377547.app659475;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset track. The result is the tag map of
 * TrackInfoTask.readTags, or null when the asset cannot be read.
 */
public class AssetTagTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTagTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } catch (RuntimeException ex) {
                release(retriever);
                return null;
            }
            return readTags(retriever);
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
