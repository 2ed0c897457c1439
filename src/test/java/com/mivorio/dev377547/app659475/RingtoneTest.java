/*
 * Drives SetRingtoneService and StreamStatsTask under Robolectric and checks what they produce.
 * setAs starts the service with an AudioItem and a ringtone type, then returns the first success
 * or error action heard on the local broadcast manager. MediaStoreStandIn is registered under the
 * MediaStore authority, so any row the service inserts can be read back from its map. stats runs a
 * StreamStatsTask against either a local HttpServer built by serve or a port from closedPort, and
 * returns what the task's callback received. Each test calls Host.install first.
 */
package com.mivorio.dev377547.app659475;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Setting a track as the default ringtone, and the live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The prefix for the service's action names and extra keys. setAs appends RINGTONE_SET, ERROR,
     * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE to it, so the test hears the service only if
     * these full names match the ones the service sends.
     */
    private static final String NS = "com.mivorio.dev377547.app659475.SetRingtoneService.";

    /** The phone's media store: keeps the rows it is given and names their MIME type. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Keyed by the row Uri that insert returns, so the test can look up the ringtone's row by
         * the Uri that RingtoneManager reports.
         */
        final Map<Uri, ContentValues> rows = new ConcurrentHashMap<>();

        @Override public boolean onCreate() { return true; }
        /**
         * query returns null and update reports zero rows, whatever they are given.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids are the current row count plus one. An empty map gives id 1, and a map holding
            // two rows gives id 3.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, values);
            return row;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Ignores the uri and the selection, and removes every row whose DATA column equals
            // the first selection argument. A null or empty args array throws here.
            rows.values().removeIf(v -> args[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)));
            // Reports how many rows went: 3 rows before and 1 after gives 2.
            return before - rows.size();
        }

        @Override public String getType(Uri uri) {
            ContentValues v = rows.get(uri);
            // A uri with no row gives a null type rather than an exception.
            return v == null ? null : v.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file named by the row's DATA column read-only, whatever mode is asked for.
            // A uri with no row makes rows.get return null, and the chained call then throws
            // NullPointerException.
            return ParcelFileDescriptor.open(new File(rows.get(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private static int closedPort() throws IOException {
        // Binding port 0 lets the system pick a free port. The socket closes on return, leaving a
        // port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sets only the uri, the title Tone and the REMOTE_FILE type on the builder.
     */
    private static AudioItem remoteTrack(String uri) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = "Tone";
        builder.type = AudioItem.Type.REMOTE_FILE;
        return builder.build();
    }

    /** Starts the service as P's setAudioAs does and returns the broadcast it answers with. */
    private static String setAs(AudioItem item, int type) {
        Context app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        // The filter takes both the success and the error action, so a failing service still ends
        // the wait instead of running it out.
        IntentFilter filter = new IntentFilter(NS + "RINGTONE_SET");
        filter.addAction(NS + "ERROR");
        // For an intent to match, every category it carries must be in the filter, so a broadcast
        // tagged CATEGORY_DEFAULT is heard only with this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before startService, so a broadcast sent early is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(NS + "AUDIO_ITEM", item);
        intent.putExtra(NS + "AUDIO_FOLDER", "");
        intent.putExtra(NS + "RINGTONE_TYPE", type);
        app.startService(intent);
        // The test fails unless Host.await reports the condition met, given the limit 10000. After
        // that, the first action heard is the answer.
        assertTrue(Host.await(() -> !heard.isEmpty(), 10000));
        return heard.get(0);
    }

    @Test
    public void downloadedTrackBecomesTheRingtoneAndMissingAudioIsAnError() throws Exception {
        Host.install();
        // With this provider registered under the MediaStore authority, the service's inserts and
        // later openFile reads go to media.rows.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Context app = RuntimeEnvironment.getApplication();
        // The track's server is gone: only the downloaded copy in the audio cache can serve it.
        AudioItem downloaded = remoteTrack("http://127.0.0.1:" + closedPort() + "/shows/tone.mp3");
        AudioCacheMap cache = AudioCacheMap.EMPTY;
        // Puts the bytes at the path AudioCacheMap.EMPTY gives for this uri, built from its cache
        // path and its generated file name, so the service can find the track without the network.
        File cached = new File(cache.getCachePath(), cache.generateFileName(downloaded.uri));
        cached.getParentFile().mkdirs();
        byte[] audio = "ID3 audio bytes".getBytes(StandardCharsets.US_ASCII);
        Files.write(cached.toPath(), audio);

        assertEquals(NS + "RINGTONE_SET", setAs(downloaded, RingtoneManager.TYPE_RINGTONE));
        // The default ringtone must point at a row in media.rows. That row must be flagged
        // IS_RINGTONE, and its DATA file must sit in a folder named Ringtones and be a
        // byte-for-byte copy of the cached audio.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        ContentValues row = media.rows.get(ringtone);
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Ringtones", copy.getParentFile().getName());
        assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));

        // A track with neither a cached copy nor a live server must give ERROR and leave the
        // default ringtone Uri unchanged.
        AudioItem unreachable = remoteTrack("http://127.0.0.1:" + closedPort() + "/shows/other.mp3");
        assertEquals(NS + "ERROR", setAs(unreachable, RingtoneManager.TYPE_RINGTONE));
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private static StreamStats stats(String streamUrl) {
        AtomicReference<StreamStats> result = new AtomicReference<>();
        // The task hands its result to the callback. The AtomicReference carries it to the test
        // thread, where null still means nothing has arrived.
        new StreamStatsTask(result::set).execute(streamUrl);
        assertTrue(Host.await(() -> result.get() != null, 20000));
        return result.get();
    }

    private static HttpServer serve(String body) throws IOException {
        // Listens on an ephemeral loopback port and handles only paths under /7.html, answering
        // with status 200 and the given body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sends the UTF-8 byte length rather than the character count, so the declared length
            // fits non-ASCII text.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void streamStatsReadsTheSevenFieldsOrGivesEmpty() throws Exception {
        Host.install();
        HttpServer server = serve("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Band - Song, Part 2</body></html>");
        try {
            // The stream is given as /;stream.mp3, but only /7.html is served. The filled stats
            // therefore show that the task asks for the status page on the stream's host and port.
            StreamStats stats = stats("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
            // The body's comma-separated values map in order: current 12, status 1, peak 30, max
            // 100, unique 9 and bitrate 128. Everything after the sixth comma, commas included,
            // becomes the song title.
            assertEquals(12, stats.currentListeners);
            assertEquals(1, stats.status);
            assertEquals(30, stats.peakListeners);
            assertEquals(100, stats.maxListeners);
            assertEquals(9, stats.uniqueListeners);
            assertEquals(128, stats.bitrate);
            assertEquals("Band - Song, Part 2", stats.getSongTitle());
        } finally {
            server.stop(0);
        }
        // When nothing is listening, the result must be the very StreamStats.empty() instance,
        // which is why assertSame is used.
        assertSame(StreamStats.empty(), stats("http://127.0.0.1:" + closedPort() + "/"));
    }

    @Test
    public void pageWithoutTheSevenFieldsGivesEmpty() throws Exception {
        Host.install();
        HttpServer server = serve("<html><body>Server status unavailable</body></html>");
        try {
            // A body without the seven fields also yields that same empty instance, not a partly
            // filled one.
            assertSame(StreamStats.empty(), stats("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        } finally {
            server.stop(0);
        }
    }
}
