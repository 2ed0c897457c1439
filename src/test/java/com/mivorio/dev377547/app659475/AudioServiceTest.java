/*
 * Drives AudioService only through the intents it is started with, and reads back both its getters
 * and the broadcasts it sends, which a local receiver records in order. The service plays a
 * three-track playlist whose items point at a local HTTP server. Each test builds intents with
 * send and moves play time forward with advance, which runs Robolectric's main looper clock. The
 * playlist is handed to the service with setPlaylist before a PLAY, except where the
 * download-and-play intent has to load it from its saved file.
 */
package com.mivorio.dev377547.app659475;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService driven by its intents, as the screens and the download-and-play intent drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, broadcast and extra name used here; each name is NS followed by a
     * short suffix such as "audio.action.PLAY".
     */
    private static final String NS = "com.mivorio.dev377547.app659475.";

    /**
     * Every broadcast the receiver matched, in the order it was sent; heard(name, extra) filters
     * this list.
     */
    private final List<Intent> heard = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is read back when the item URIs are
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same 4096-byte audio/mpeg body, so all three tracks can be opened as
        // remote files.
        server.createContext("/", exchange -> {
            byte[] body = new byte[4096];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Host.install();
        service = Host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(NS + "broadcast." + name);
        }
        // The default category is added so that broadcasts carrying it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // Three remote tracks, a, b and c at indices 0 to 2, under the playlist name the screens
        // use.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Podcast39065/podcast_playlist_0";
        builder.items = new ArrayList<>();
        for (String name : new String[] {"a", "b", "c"}) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".mp3";
            item.title = "Track " + name;
            item.type = AudioItem.Type.REMOTE_FILE;
            builder.items.add(item.build());
        }
        playlist = builder.build();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A negative trackIndex or seekTo leaves that extra out, and a track index always goes with
     * player type 2, which playStartsTheTrackAtItsSeekPosition expects to see echoed back.
     * Host.deliver runs before returning, so callers can assert at once.
     */
    private void send(String action, int trackIndex, int seekTo) {
        Intent intent = new Intent(NS + "audio.action." + action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(NS + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(NS + "extra.PLAYER_TYPE", 2);
        }
        if (seekTo >= 0) {
            intent.putExtra(NS + "extra.SEEK_TO", seekTo);
        }
        app.startService(intent);
        Host.deliver();
    }

    private void play(int trackIndex) {
        service.setPlaylist(playlist);
        send("PLAY", trackIndex, -1);
    }

    /**
     * The shadow media players follow the main looper's clock, so positions grow by the seconds
     * given: advance(3) after a start at 0 gives 3000 ms.
     */
    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Values go through String.valueOf, so integer extras compare as "0" or "3000", and a missing
     * extra shows as "null".
     */
    private List<String> heard(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().equals(NS + "broadcast." + name)) {
                Object value = intent.getExtras().get(NS + "extra." + extra);
                values.add(String.valueOf(value));
            }
        }
        return values;
    }

    @Test
    public void playStartsTheTrackAtItsSeekPosition() {
        service.setPlaylist(playlist);
        // Track 1 is started with a 5000 ms seek. The service says Preparing, then Playing, and
        // the last broadcast carries the current item and the player type.
        send("PLAY", 1, 5000);

        assertEquals(List.of("Preparing", "Playing"), heard("STATE_CHANGED", "STATE"));
        Intent last = heard.get(heard.size() - 1);
        assertEquals(2, last.getIntExtra(NS + "extra.PLAYER_TYPE", 0));
        AudioItem item = last.getParcelableExtra(NS + "extra.CURRENT_ITEM");
        assertTrue(item.isSameAs(playlist.getItem(1)));
        assertTrue(service.getCurrentItem().isSameAs(playlist.getItem(1)));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(5000, service.getCurrentPosition());
        assertEquals(Host.TRACK_MS, service.getDuration());

        // Tapping the foreground notification reopens Podcast39065, with the intent marked as
        // coming from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Podcast39065.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumesAndStopReleases() {
        play(0);
        advance(3);
        send("PAUSE", -1, -1);
        // After three seconds the paused position is 3000, and pausing sends exactly that one
        // POSITION_CHANGED. Two more seconds must not move it.
        int paused = service.getCurrentPosition();
        assertTrue(service.isPaused());
        assertEquals(3000, paused);
        assertEquals(List.of("3000"), heard("POSITION_CHANGED", "SEEK_POSITION"));
        advance(2);
        assertEquals(paused, service.getCurrentPosition());

        // PLAY on the same track resumes from the paused position instead of starting over.
        send("PLAY", 0, -1);
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getCurrentPosition());

        // Stop releases the player: it is neither ready nor active, its position is -1, and
        // Stopped is the last of five states.
        send("STOP", -1, -1);
        assertTrue(service.isStopped());
        assertFalse(service.isReady());
        assertFalse(service.isActive());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"),
                heard("STATE_CHANGED", "STATE"));
    }

    @Test
    public void nextAndPreviousMoveAndAFinishedTrackGoesOn() {
        play(0);
        // TRACK_CHANGED lists 0 from the first play, then 1 from NEXT and 0 from PREVIOUS.
        send("NEXT", -1, -1);
        assertTrue(service.getCurrentItem().isSameAs(playlist.getItem(1)));
        send("PREVIOUS", -1, -1);
        assertEquals(0, service.trackIndex);
        assertEquals(List.of("0", "1", "0"), heard("TRACK_CHANGED", "TRACK_INDEX"));

        // Sixty-one seconds runs the playing track out; the service goes on to track 1 and says so
        // with a fourth TRACK_CHANGED.
        advance(61);
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
        assertEquals(List.of("0", "1", "0", "1"), heard("TRACK_CHANGED", "TRACK_INDEX"));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndOthersStream() {
        // The cache service makes the local copy first. setUseCache(true) then lets track 0 play
        // from its file, while track 1, never downloaded, streams.
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String uri = playlist.getUri(0);
        assertTrue(cache.downloadFile(uri, false));
        assertTrue(Host.await(() -> cache.isFileCached(uri), 10000));
        service.setUseCache(true);

        play(0);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());

        send("PLAY", 1, -1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertFalse(service.isPlayingCachedFile());
    }

    @Test
    public void aPlayerErrorBroadcastsItsMessageAndStops() {
        // Track 0 gets a media info with an I/O error 1000 ms in; advance(2) carries playback past
        // that point.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MS, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(0)), failing);

        play(0);
        advance(2);
        List<String> errors = heard("ERROR", "ERROR_MESSAGE");
        assertEquals(1, errors.size());
        // The error message names the failing URI, and the state goes straight from Playing to
        // Stopped.
        assertTrue(errors.get(0), errors.get(0).contains(playlist.getUri(0)));
        assertTrue(service.isStopped());
        assertEquals(List.of("Preparing", "Playing", "Stopped"), heard("STATE_CHANGED", "STATE"));
    }

    @Test
    public void theDownloadAndPlayIntentPlaysTheNamedPlaylist() throws Exception {
        // On the first send the playlist is already set, so delivery alone is enough to start
        // track 2.
        PendingIntent playIntent = Podcast39065.createPlayPendingIntent(app, playlist, 2, "Track c", 7);
        service.setPlaylist(playlist);
        playIntent.send();
        Host.deliver();
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());

        send("STOP", -1, -1);
        // The service now has no playlist. The second send can only play once the saved file has
        // been read back, which is why it is polled. The asserts then check for the same playlist
        // at track 2.
        service.setPlaylist(null);
        new Playlist.Loader(playlist).save(app, "Podcast39065_playlist.json");
        playIntent.send();
        assertTrue(Host.await(() -> service.isPlaying(), 10000));
        assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
        assertEquals(2, service.trackIndex);
        assertTrue(service.getCurrentItem().isSameAs(playlist.getItem(2)));
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsAFinishedTrack() {
        // With ONE_TRACK, track 1 ends within the 61 seconds and starts again, so the 1000 ms
        // expected is the time played since the restart.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(1);
        advance(61);
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getCurrentPosition());

        // With ALL_TRACKS, the end of the last track, index 2, wraps round to index 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 2, -1);
        advance(61);
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());

        // With OFF, the end of the last track stops the service and leaves the index at 2.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send("PLAY", 2, -1);
        advance(61);
        assertEquals(2, service.trackIndex);
        assertTrue(service.isStopped());
        assertFalse(service.isActive());
    }
}
