/*
 * Tests the playlist manager service through the intents it receives and the local broadcasts it
 * sends, along with unit checks of Playlist stepping, DateParser and AudioItem parceling. setUp
 * starts an HTTP server on a free local port. It serves one RSS feed whose BASE placeholder
 * becomes the server's address. /missing.xml answers 404 and /garbage answers with a broken HTML
 * fragment. /slow.xml blocks until release is counted down, so a cancel can land while a download
 * is running. A receiver appends every manager broadcast to got, and await calls Host.await, which
 * delivers started intents until a broadcast with the wanted action arrives. FeedManager answers
 * resource ids 1 and 4 with the static files and types arrays, so a feed URL that contains the
 * run-time port can be passed in as a track.
 */
package com.mivorio.dev377547.app659475;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist manager expanding, saving and loading playlists, and the playlist rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String NS = "com.mivorio.dev377547.app659475.";
    private static final String EXTRA = NS + "PlaylistManager.extra.";
    private static final String FILE = "Podcast39065_playlist.json";
    /**
     * Used as the builder's name; the expand test expects the playlist id to equal it.
     */
    private static final String NAME = "Podcast39065/podcast_playlist_0";
    /**
     * The feed has three items: Second has an itunes duration of 1:02:03 and no author of its own,
     * First has a plain 90 and its own author, and the third has no enclosure.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>The Show</title><itunes:author>Ann</itunes:author>"
            + "<item><title>Second</title><description><![CDATA[<p>Two</p>]]></description>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"BASE/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>First</title><author>Bob</author><itunes:duration>90</itunes:duration>"
            + "<enclosure url=\"BASE/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>No audio</title></item></channel></rss>";

    /** The track arrays the test's manager reads for the ids 1 to 4. */
    static String[] files;
    static String[] types;

    /** The real manager reading the test's track arrays: the server's port is only known at run time. */
    public static class FeedManager extends Podcast39065_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // The wrapper is built from the same assets, metrics and configuration, so every
            // lookup except getStringArray behaves as the real one.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Id 1 gives files and id 4 gives types. Any other id (titles 2, descriptions
                    // 3) gives an all-null array of the same length, so lookups by track index
                    // stay in range.
                    return (id == 1) ? files : (id == 4) ? types : new String[files.length];
                }
            };
        }
    }

    /**
     * Intents stay in arrival order, so a test can compare when two broadcasts came.
     */
    private final List<Intent> got = new CopyOnWriteArrayList<>();
    /**
     * Counted down once the server receives the /slow.xml request, which shows the expansion has
     * started downloading.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    /**
     * Holds the /slow.xml response until it is counted down, or for at most 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Host.install();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be answered while the /slow.xml handler is blocked.
        server.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow.xml")) {
                slowAsked.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Every path except /garbage gets the feed, with BASE replaced so the enclosure URLs
            // point back at this server.
            byte[] body = (path.equals("/garbage") ? "<html><p>Oops" : FEED.replace("BASE", base))
                    .getBytes(StandardCharsets.UTF_8);
            // /missing.xml gets status 404 but still receives the feed as its body.
            exchange.sendResponseHeaders(path.equals("/missing.xml") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Podcast39065_PlaylistManager.PLAYLIST_LOADED_BROADCAST,
                Podcast39065_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST,
                Podcast39065_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST,
                Podcast39065_PlaylistManager.PLAYLIST_SAVED_BROADCAST,
                Podcast39065_PlaylistManager.PLAYLIST_LOADING_ERROR_BROADCAST}) {
            filter.addAction(action);
        }
        // An intent filter matches only if it lists every category the intent has, so broadcasts
        // carrying the default category need this entry.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Lets a handler still blocked on /slow.xml return at once instead of waiting out its 10 s
        // before the server stops.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void expandTurnsTheFeedIntoEpisodesAndSaves() {
        // One feed URL and one asset track: the feed gives two episodes because its third item has
        // no enclosure, and the asset adds a third item, for three in all.
        expand(true, base + "/feed.xml", "FEED", "intro.mp3", "ASSET");
        Intent expanded = await(Podcast39065_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
        await(Podcast39065_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        assertEquals(PlaylistStatus.SAVED, Podcast39065_PlaylistManager.readStatus(app));
        assertEquals(NAME, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Expansion must be announced before the save.
        assertTrue(got.indexOf(expanded) < got.indexOf(find(Podcast39065_PlaylistManager.PLAYLIST_SAVED_BROADCAST)));

        Playlist playlist = Podcast39065_PlaylistManager.getCurrentPlaylist();
        assertEquals(NAME, playlist.id);
        assertEquals(NS + "Podcast39065_Episode", playlist.activityClassName);
        assertEquals(3, playlist.size());
        AudioItem second = playlist.getItem(0);
        // The duration 1:02:03 gives 3600 + 120 + 3 = 3723 seconds, the CDATA description comes
        // back as bare HTML, and with no item author the artist falls back to the channel's itunes
        // author.
        assertEquals(Arrays.asList(base + "/ep2.mp3", "Second", "<p>Two</p>", "Ann", "The Show",
                "Tue, 02 Jan 2024 10:00:00 GMT", AudioItem.Type.REMOTE_FILE, 3723),
                Arrays.asList(second.uri, second.title, second.description, second.artist, second.album,
                        second.date, second.type, second.durationSeconds));
        AudioItem first = playlist.getItem(1);
        // The item's own author wins over the channel author, and a plain 90 is read as seconds.
        assertEquals(Arrays.asList(base + "/ep1.mp3", "Bob", 90),
                Arrays.asList(first.uri, first.artist, first.durationSeconds));
        assertEquals(AudioItem.Type.ASSET, playlist.getItem(2).type);
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadGivesBackTheSavedPlaylistWhileFresh() throws Exception {
        Playlist saved = playlist(3);
        // repeatMode is set explicitly so the comparison after loading shows it was written and
        // read.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Podcast39065_PlaylistManager.setCurrentPlaylist(saved);
        app.startService(command("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        await(Podcast39065_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        // Clearing the current playlist means the later one can only come from the file.
        Podcast39065_PlaylistManager.setCurrentPlaylist(null);

        // 86400000 ms is one day, so a playlist saved moments ago counts as fresh.
        load(FILE, 86400000L);
        Intent loaded = await(Podcast39065_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
        assertEquals(PlaylistStatus.FRESH, Podcast39065_PlaylistManager.readStatus(app));
        Playlist back = Podcast39065_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, back);
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Arrays.asList(saved.id, saved.name, saved.activityClassName, saved.classNameFragment,
                saved.repeatMode, saved.playOrder, saved.timestamp, saved.items),
                Arrays.asList(back.id, back.name, back.activityClassName, back.classNameFragment,
                        back.repeatMode, back.playOrder, back.timestamp, back.items));

        // The 5 ms wait makes the saved playlist older than the 1 ms limit of the next load, which
        // is then reported STALE.
        Thread.sleep(5);
        load(FILE, 1L);
        assertEquals("STALE", await(Podcast39065_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST)
                .getStringExtra(EXTRA + "STATUS"));
        // find returns the first match, so the STALE broadcast is cleared before the next
        // NOT_LOADED is awaited.
        got.clear();
        load("none.json", 86400000L);
        assertEquals("NOT_FOUND", await(Podcast39065_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST)
                .getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreadableFeedsFailAndCancelStopsTheExpansion() throws Exception {
        // A 404 and a body that is not a feed must both end with ERROR_EXPANDING and no expanded
        // broadcast.
        for (String path : new String[] {"/missing.xml", "/garbage"}) {
            got.clear();
            expand(true, base + path, "FEED");
            assertEquals(path, "ERROR_EXPANDING", await(Podcast39065_PlaylistManager.PLAYLIST_LOADING_ERROR_BROADCAST)
                    .getStringExtra(EXTRA + "STATUS"));
            assertNull(find(Podcast39065_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST));
        }
        // Saving was requested, but a failed expansion writes no file.
        assertTrue(!app.getFileStreamPath(FILE).exists());

        got.clear();
        expand(false, base + "/slow.xml", "FEED");
        // Delivers EXPAND; the wait for slowAsked then makes sure CANCEL arrives while the
        // download is blocked.
        Host.deliver();
        assertTrue(slowAsked.await(10, TimeUnit.SECONDS));
        app.startService(command("CANCEL"));
        Host.deliver();
        // Released only after CANCEL is delivered, so the download completes but its result must
        // be thrown away.
        release.countDown();
        assertEquals("CANCELLED_EXPANDING", await(Podcast39065_PlaylistManager.PLAYLIST_LOADING_ERROR_BROADCAST)
                .getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast39065_PlaylistManager.readStatus(app));
        assertNull(find(Podcast39065_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST));
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // At the last index, a manual next stays at 2, while an automatic next with the builder's
        // repeat mode moves to -1.
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // With ONE_TRACK, an automatic next stays on 1, but manual steps still move, 1 to 2, and
        // then stay at 2 because it is the end.
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceMode.MANUAL);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: an automatic next from 2 gives 0, and previous from
        // 0 gives 2.
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        assertEquals(-1, playlist.indexOf("https://example.com/absent.mp3"));
        assertEquals(1, playlist.indexOf(playlist.getUri(1)));
    }

    @Test
    public void dateParserReadsFeedDatesAndRejectsGarbage() {
        long expected = 1704189600000L; // 2024-01-02 10:00:00 UTC
        // Every string names the same instant: 11:00 at +0100 and 12:00 at +02:00 both equal 10:00
        // UTC, the year 24 is read as 2024, and a wrong weekday is still accepted.
        for (String date : new String[] {"Tue, 02 Jan 2024 10:00:00 GMT", "Tue, 2 Jan 2024 11:00:00 +0100",
                "02 Jan 2024 10:00 GMT", "2024-01-02T10:00:00Z", "2024-01-02T12:00:00.000+02:00",
                "Tue, 02 Jan 24 10:00:00 GMT", "Mon, 02 Jan 2024 10:00:00 GMT"}) {
            assertEquals(date, expected, DateParser.parse(date).getTime());
        }
        // Trailing text, an impossible month, an empty string and null must all give null.
        for (String garbage : new String[] {"yesterday", "", "2024-13-45", "Tue, 02 Jan 2024 10:00:00 GMT junk", null}) {
            assertNull(garbage, DateParser.parse(garbage));
        }
    }

    @Test
    public void itemSurvivesAParcelRoundTrip() {
        AudioItem item = playlist(1).getItem(0);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first byte written.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, back);
        // The item is an https remote file, so it counts as downloadable and not as a live stream.
        assertTrue(back.isSameAs(item) && back.isDownloadable() && !back.isLiveStream());
    }

    private static Playlist playlist(int count) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.name = NAME;
        builder.episodeActivity = NS + "Podcast39065_Episode";
        // A fixed timestamp makes the saved and loaded playlists compare equal field by field.
        builder.timestamp = 1234L;
        builder.items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = "https://example.com/" + i + ".mp3";
            item.title = "Track " + i;
            item.artist = "Ann";
            item.date = "Mon, 01 Jan 2024 10:00:00 GMT";
            // Durations 60, 61, 62... make each item differ from the others.
            item.durationSeconds = 60 + i;
            item.type = AudioItem.Type.REMOTE_FILE;
            builder.items.add(item.build());
        }
        return builder.build();
    }

    private Intent command(String action) {
        // Intents name FeedManager, so Host.deliver creates and drives the test's subclass and not
        // the plain manager.
        return new Intent(NS + "Podcast39065.PlaylistManager.action." + action, null, app, FeedManager.class);
    }

    /** As the list screen does: the skeleton first, then EXPAND with the track arrays. */
    private void expand(boolean save, String... tracks) {
        // Tracks come in path, type pairs; integer division drops an odd last element.
        files = new String[tracks.length / 2];
        types = new String[tracks.length / 2];
        for (int i = 0; i < files.length; i++) {
            files[i] = tracks[2 * i];
            types[i] = tracks[2 * i + 1];
        }
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = NAME;
        builder.episodeActivity = NS + "Podcast39065_Episode";
        // The skeleton playlist has to be current before EXPAND runs; ids 1 to 4 are not real
        // resources and only FeedManager answers them.
        Podcast39065_PlaylistManager.setCurrentPlaylist(builder.build());
        app.startService(command("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1)
                .putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4).putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save));
    }

    private void load(String file, long maxAge) {
        app.startService(command("LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private Intent await(String action) {
        // Fails with the action's name if the broadcast does not arrive within 15 s.
        assertTrue(action, Host.await(() -> find(action) != null, 15000));
        return find(action);
    }

    /**
     * Returns the earliest matching intent, which is why the tests clear got before awaiting the
     * same action again.
     */
    private Intent find(String action) {
        for (Intent intent : got) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
