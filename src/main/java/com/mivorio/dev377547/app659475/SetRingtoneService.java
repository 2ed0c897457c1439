/*
 * The intent is handled on the IntentService worker thread, and any queued intents are handled one
 * at a time. onHandleIntent reads the item, folder and type extras, turns away a missing uri or a
 * live stream, and calls setAs. setAs picks the public folder by type, names the copy after the
 * uri's last path segment, and copies the stream that openAudio returns. It then replaces the
 * media-store row, sets the default and reads it back to confirm. A false result or a caught
 * exception sends ERROR instead of RINGTONE_SET.
 */
package com.mivorio.dev377547.app659475;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies its audio (an asset
 * of the playlist folder, a local file, the downloaded copy in the audio cache, or else the remote
 * file fetched) into the matching public folder, adds it to the media store, makes it the default
 * for RINGTONE_TYPE and local-broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        // The name is given to the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false on every early exit and on any caught exception, so ERROR is the broadcast
        // by default.
        boolean done = false;
        try {
            AudioItem item = intent.getParcelableExtra("com.mivorio.dev377547.app659475.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.mivorio.dev377547.app659475.SetRingtoneService.AUDIO_FOLDER");
            // Without the extra, the track is set as the phone ringtone.
            int type = intent.getIntExtra("com.mivorio.dev377547.app659475.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE);
            // A live stream has no file to copy, so it fails without any work.
            if (item != null && item.uri != null && item.uri.length() > 0 && !item.isLiveStream()) {
                done = setAs(item, folder, type);
            }
        } catch (IOException | RuntimeException ex) {
            // Failures are only logged; callers learn of them through the ERROR broadcast.
            ex.printStackTrace();
        }
        Intent result = new Intent(done ? "com.mivorio.dev377547.app659475.SetRingtoneService.RINGTONE_SET"
                : "com.mivorio.dev377547.app659475.SetRingtoneService.ERROR");
        // Every category of an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setAs(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            // An unknown type also goes to the ringtones folder, though the media flags below mark
            // none of the three.
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File targetDir = Environment.getExternalStoragePublicDirectory(directory);
        // If the folder cannot be made, opening the target throws below, and ERROR goes out.
        targetDir.mkdirs();
        // The query string is not part of the path. For example, ".../a/song.mp3?x=1" gives
        // "song.mp3"; a uri ending in "/" gives no name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            return false;
        }
        // A copy with the same name from an earlier call is overwritten.
        File target = new File(targetDir, name);

        // The audio is opened only after a name is known, so nothing is fetched for a uri without
        // one.
        InputStream in = openAudio(item, folder);
        if (in == null) {
            return false;
        }
        // The nested finally blocks close the output first and the input in every case, even when
        // the target cannot be opened.
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = target.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The size is read after the output is closed, so it covers every byte copied.
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        // For example, "Song.MP3" gives "mp3"; an unknown or empty extension leaves mimeType null,
        // and audio/mpeg is used.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag that matches the chosen type is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // The table, internal or external, depends on which volume the path lies on.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before under the same path replaces its old row.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // A null result means the row was not added, and ERROR follows.
        Uri newUri = resolver.insert(contentUri, values);
        if (newUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        // The setting is skipped, without a word, when the media store names no audio type for the row.
        return newUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /**
     * The track's audio, or null when there is none to be had.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // Asset paths are relative to the playlist folder; for example, folder "podcast" and uri
        // "ep1.mp3" open "podcast/ep1.mp3".
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + item.uri;
            }
            return getAssets().open(path);
        }
        if (item.isLocalFile()) {
            String path = Uri.parse(item.uri).getPath();
            return new FileInputStream(path != null ? path : item.uri);
        }
        // Any other kind of item has no source, and setAs then returns false.
        if (!item.isDownloadable()) {
            return null;
        }
        // The current cache's map knows the name the download was saved under.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // With no map loaded, AudioCacheMap.EMPTY stands in, and the lookup goes on with it.
        if (map == null) {
            map = AudioCacheMap.EMPTY;
        }
        File cached = new File(map.getCachePath(), map.generateFileName(item.uri));
        // If there is no downloaded copy, the file is fetched from the network.
        if (cached.isFile()) {
            return new FileInputStream(cached);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // The connection waits up to 30 s to connect and up to 60 s between reads.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        // Any status but 200 gives null. On success the connection stays open, because setAs reads
        // the stream and closes it.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return null;
        }
        return connection.getInputStream();
    }
}
