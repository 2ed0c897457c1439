/*
 * Runs the podcast list activity under Robolectric and checks its rows, player buttons, row
 * long-press menus and toolbar options against the live AudioService and AudioCacheService that
 * Host provides. Each test starts a loopback HTTP server: /feed.xml serves an RSS document whose
 * enclosures point back at the same server, and every other path serves an 8192-byte audio body.
 * For paths containing "slow", the server holds back all but the first 100 bytes until the release
 * latch opens. FeedList and FeedListManager read the static feedUrl through feedTracks, so
 * openFeed must set it before building the activity. The helpers call Host.deliver after each
 * action so queued work settles before the assertions.
 */
package com.mivorio.dev377547.app659475;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast list screen: rows, player buttons, track menu and options menu, through the
 * real screen and services. Downloads come from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest {
    /**
     * Two items: "New" has a pubDate with a two-digit year and "Old" has none. The feed handler
     * swaps the BASE/ prefix for the server's base URL, so both enclosures download from this same
     * server.
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>New</title><pubDate>Tue, 02 Jan 24 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"BASE/new.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Old</title><enclosure url=\"BASE/old.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";
    /** The one track of the feed podcast's arrays. */
    static String feedUrl;

    /** The list screen and the playlist manager of a podcast whose track arrays hold one feed. */
    public static class FeedList extends Podcast39065 {
        /**
         * Every resource lookup of the screen goes through feedTracks, so its adapter and track
         * arrays see the single FEED track.
         */
        @Override
        public Resources getResources() {
            return feedTracks(super.getResources());
        }
    }

    /**
     * The playlist manager gets the same override, so it expands the same feed that the screen
     * shows.
     */
    public static class FeedListManager extends Podcast39065_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedTracks(super.getResources());
        }
    }

    /** The given resources with the feed podcast's track arrays (and their class loader, for views). */
    private static Resources feedTracks(Resources res) {
        // Only getStringArray is overridden. The file and type arrays each return one FEED entry,
        // titles and descriptions return "Feed", and any other id falls through to the original
        // arrays.
        Resources feed = new Resources(res.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == R.array.Podcast39065_track_files) {
                    return new String[] {feedUrl};
                }
                if (id == R.array.Podcast39065_track_types) {
                    return new String[] {AudioItem.Type.FEED.name()};
                }
                boolean text = id == R.array.Podcast39065_track_titles || id == R.array.Podcast39065_track_descriptions;
                return text ? new String[] {"Feed"} : super.getStringArray(id);
            }
        };
        // Shares the original resources' implementation, so strings, layouts and other lookups
        // still resolve as before.
        feed.setImpl(res.getImpl());
        return feed;
    }

    /**
     * Starts at count 1. "slow" requests wait on it for up to 10 seconds, and tearDown opens it so
     * blocked handler threads can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Kept so a test can pause, stop and destroy the screen and then open a new one.
     */
    private ActivityController<? extends Podcast39065> controller;
    private Podcast39065 screen;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Written by menu() and read by choose(), so choose must call menu first for the same row.
     */
    private ListView menuList;

    @Before
    public void setUp() throws IOException {
        // Host must be installed before its services are fetched.
        Host.install();
        audio = Host.service(AudioService.class);
        cache = Host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port, and url() reads the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.replace("BASE/", url("")).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Any path other than /feed.xml reaches this handler. The declared length is always 8192
        // bytes, and the first 100 are flushed at once so the client sees the download begin.
        server.createContext("/", exchange -> {
            byte[] body = new byte[8192];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, 100);
            out.flush();
            try {
                // "slow" tracks stay downloading until the test releases them.
                if (exchange.getRequestURI().getPath().contains("slow")) {
                    // If the wait times out after 10 seconds, the rest of the body is still
                    // written.
                    release.await(10, TimeUnit.SECONDS);
                }
                // Writes the remaining 8092 bytes, so the total matches the declared 8192.
                out.write(body, 100, body.length - 100);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
            exchange.close();
        });
        // A cached pool keeps one stalled "slow" request from blocking other downloads.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        // Opened before stopping, so no handler thread stays parked on the latch.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void listShowsEveryEpisodeAndTapOpensIt() {
        open();
        // The expected titles come from the same resources that feed the adapter, so the row count
        // and titles must match them one for one.
        String[] titles = screen.getResources().getStringArray(R.array.Podcast39065_track_titles);
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(i, R.id.track_row_title));
        }
        // Tapping row 1 must open the episode screen with TRACK_INDEX 1, and the manager's current
        // playlist must hold the same title at index 1.
        row(1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast39065_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        assertEquals(titles[1], Podcast39065_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void buttonsDriveTheAudioService() {
        open();
        click(R.id.play);
        // Host.await polls the condition for up to the given number of milliseconds and returns
        // whether it became true.
        assertTrue(Host.await(() -> audio.isPlaying() && audio.trackIndex == 0, 5000));
        assertMarked(0);
        click(R.id.next);
        assertTrue(Host.await(() -> audio.isPlaying() && audio.trackIndex == 1, 5000));
        assertMarked(1);
        click(R.id.prev);
        assertTrue(Host.await(() -> audio.isPlaying() && audio.trackIndex == 0, 5000));
        // Advances the main looper's clock by 5 seconds so the pause below has a playback position
        // to report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        // The pause reports the position: the time and the seek bar show it.
        assertEquals(TimeFormatter.formatTime(audio.getCurrentPosition()), text(R.id.time_current));
        assertEquals(audio.getCurrentPosition(), ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        // The repeat button steps through one track, all tracks and off.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
        click(R.id.stop);
        assertTrue(audio.isStopped());
        // Stopped, Next only moves the current track: the marker follows it.
        click(R.id.next);
        assertEquals(1, audio.trackIndex);
        assertMarked(1);
    }

    @Test
    public void nextAndPreviousWithoutPlaylistSayNoPlaylist() {
        // A playlist load still running when the screen opens: it has no playlist until it ends.
        RuntimeEnvironment.getApplication().getSharedPreferences(NS + "Podcast39065.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        open();
        // While the stored status is LOADING, the screen sets no adapter.
        assertNull(list().getAdapter());
        String noPlaylist = screen.getString(R.string.error_no_playlist);
        for (int button : new int[] {R.id.next, R.id.prev}) {
            // Cleared for each button, so the toast checked comes only from that click.
            ShadowToast.reset();
            click(button);
            assertEquals(noPlaylist, ShadowToast.getTextOfLatestToast());
        }
        assertTrue(audio.isStopped());
    }

    @Test
    public void trackMenuPlaysPausesRewindsStopsAndShares() {
        open();
        // On a fresh, stopped list, row 0 offers exactly these four entries in this order.
        assertEquals(titles(R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_stream, R.string.audio_context_menu_share), menu(0));
        choose(0, R.string.audio_context_menu_stream);
        assertTrue(Host.await(() -> audio.isPlaying() && audio.trackIndex == 0, 5000));
        // Lets the stream advance so the position check below is above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(audio.getCurrentPosition() > 0);
        // The row and the menu follow the player: no second stream, no download-and-play.
        assertTrue(text(0, R.id.track_row_status).startsWith(screen.getString(R.string.status_streaming)));
        List<String> streaming = menu(0);
        assertTrue(streaming.containsAll(titles(R.string.audio_context_menu_pause,
                R.string.audio_context_menu_stop, R.string.audio_context_menu_rewind)));
        assertFalse(streaming.contains(screen.getString(R.string.audio_context_menu_stream)));
        assertFalse(streaming.contains(screen.getString(R.string.audio_context_menu_download_and_play)));
        choose(0, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        assertTrue(text(0, R.id.track_row_status).startsWith(screen.getString(R.string.status_paused)));
        // Rewinding while paused resets the position to 0 without starting playback.
        choose(0, R.string.audio_context_menu_rewind);
        assertEquals(0, audio.getCurrentPosition());
        choose(0, R.string.audio_context_menu_stream);
        assertTrue(Host.await(audio::isPlaying, 5000));
        choose(0, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());

        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        AudioItem item = audio.getPlaylist().getItem(1);
        // Here the title and URI are joined first and passed as one format argument. The toolbar
        // share below formats the title alone and appends the URI outside the string.
        assertEquals(screen.getString(R.string.listening_to, item.title + " " + item.uri),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackMenuDownloadsPlaysDeletesAndCancels() throws IOException {
        open();
        // Replaces the playlist with three REMOTE_FILE tracks on the local server. The third,
        // slow.mp3, stalls after 100 bytes.
        loadLocalPlaylist("a.mp3", "b.mp3", "slow.mp3");
        choose(0, R.string.audio_context_menu_download);
        assertTrue(Host.await(() -> cache.isFileCached(url("a.mp3")), 10000));
        assertEquals(CacheItem.CacheState.DOWNLOADED.getDisplayText(screen), text(0, R.id.track_row_status));
        List<String> cachedMenu = menu(0);
        assertTrue(cachedMenu.containsAll(titles(R.string.audio_context_menu_play, R.string.audio_context_menu_delete)));
        assertFalse(cachedMenu.contains(screen.getString(R.string.audio_context_menu_download)));
        choose(0, R.string.audio_context_menu_delete);
        // The delete reports its result by toast, and the await waits for that message.
        assertTrue(Host.await(() -> screen.getString(R.string.downloaded_file_deleted)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(cache.isFileCached(url("a.mp3")));

        // Download-and-play must fetch b.mp3 into the cache and then play the cached file.
        choose(1, R.string.audio_context_menu_download_and_play);
        assertTrue(Host.await(() -> audio.isPlaying() && audio.trackIndex == 1, 10000));
        assertTrue(cache.isFileCached(url("b.mp3")));
        assertTrue(audio.isPlayingCachedFile());

        choose(2, R.string.audio_context_menu_download);
        // Because the server holds slow.mp3 after its first 100 bytes, the item stays DOWNLOADING
        // long enough to be cancelled.
        assertTrue(Host.await(() -> cache.getStatus(url("slow.mp3")) == CacheItem.CacheState.DOWNLOADING, 10000));
        choose(2, R.string.audio_context_menu_cancel_download);
        assertTrue(Host.await(() -> cache.getStatus(url("slow.mp3")) != CacheItem.CacheState.DOWNLOADING, 5000));
        // A cancelled download must leave no cached file.
        assertFalse(cache.isFileCached(url("slow.mp3")));
    }

    @Test
    public void optionsMenuSharesGoesToCurrentStopsRepeatsRefreshesAndOpensPreferences() {
        openFeed();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Play then Next makes track 1 current for the share and go-to-current actions.
        click(R.id.play);
        click(R.id.next);
        assertTrue(Host.await(() -> audio.isPlaying() && audio.trackIndex == 1, 5000));
        AudioItem item = audio.getPlaylist().getItem(1);

        menu.performIdentifierAction(R.id.share, 0);
        assertEquals(screen.getString(R.string.listening_to, item.title) + " " + item.uri,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast39065_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        // Parallel arrays: each menu item at index i must set modes[i] in the service and store
        // its name under REPEAT_MODE.
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), screen.getSharedPreferences(NS + "SoundBoardActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        }
        menu.performIdentifierAction(R.id.stop, 0);
        // The stop is only visible in the service after queued work is delivered.
        Host.deliver();
        assertTrue(audio.isStopped());
        menu.performIdentifierAction(R.id.preferences, 0);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Refresh has the playlist manager expand the feed again and save it; the screen and the
        // service take the new playlist.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // Waits until the manager reports SAVED and the service holds the very same playlist
        // instance as the manager.
        assertTrue(Host.await(() -> Podcast39065_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED
                && audio.getPlaylist() == Podcast39065_PlaylistManager.getCurrentPlaylist(), 5000));
        // The re-expanded feed still has the same URI at index 1.
        assertEquals(item.uri, audio.getPlaylist().getUri(1));
    }

    @Test
    public void shareOfAFeedEpisodeWithATwoDigitYearGivesItsDate() {
        openFeed();
        choose(0, R.string.audio_context_menu_share);
        // Builds the expected date from a fixed millisecond value with the same abbreviated-date
        // flags, so the share text must carry the pubDate with its two-digit year read.
        String date = DateUtils.formatDateTime(screen, 1704189600000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        assertEquals(screen.getString(R.string.listening_to, "New (Feed, " + date + ") " + url("new.mp3")),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadedEpisodeStaysDownloadedWhenTheListOpensAgain() throws IOException {
        open();
        loadLocalPlaylist("a.mp3");
        choose(0, R.string.audio_context_menu_download);
        assertTrue(Host.await(() -> cache.isFileCached(url("a.mp3")), 10000));
        // Ends the first screen fully, so the second open binds from scratch against the stored
        // cache state.
        controller.pause().stop().destroy();
        Host.deliver();

        open();
        // The screen syncs the cache in AsyncTasks as it binds: wait until they have run.
        CountDownLatch synced = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after the
        // tasks the screen queued while binding.
        AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
        assertTrue(Host.await(() -> synced.getCount() == 0, 10000));
        Host.deliver();
        // The reopened screen must keep the local playlist, not fall back to the resource tracks.
        assertEquals(url("a.mp3"), audio.getPlaylist().getUri(0));
        assertTrue(cache.isFileCached(url("a.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED.getDisplayText(screen), text(0, R.id.track_row_status));
    }

    // -- helpers -----------------------------------------------------------------------------------
    private static final String NS = "com.mivorio.dev377547.app659475.";

    /**
     * Opens the plain list screen with its resource tracks.
     */
    private void open() {
        open(Podcast39065.class);
    }

    private void open(Class<? extends Podcast39065> cls) {
        // setup() takes the activity through create, start and resume, so its views exist.
        controller = Robolectric.buildActivity(cls).setup();
        screen = controller.get();
        Host.deliver();
    }

    /** The list of the feed podcast: the manager loads no saved playlist, so it expands the feed. */
    private void openFeed() {
        // Must be set before the manager and screen are built, because feedTracks reads it during
        // their lookups.
        feedUrl = url("feed.xml");
        // Pairs the manager class with FeedListManager in Host, so the service also reads the feed
        // arrays.
        Host.serve(Podcast39065_PlaylistManager.class, FeedListManager.class);
        open(FeedList.class);
        // The feed has two items, so the list is ready once its adapter holds 2.
        assertTrue(Host.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2, 10000));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Saves a playlist of tracks on the local server and has the playlist manager load it. */
    private void loadLocalPlaylist(String... paths) throws IOException {
        // Each title is its path, so the wait at the end can recognise the new playlist by row 0's
        // title.
        Playlist.Builder builder = new Playlist.Builder(screen);
        builder.name = "Podcast39065/podcast_playlist_0";
        builder.episodeActivity = NS + "Podcast39065_Episode";
        builder.items = new ArrayList<>();
        for (String path : paths) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = url(path);
            item.title = path;
            item.type = AudioItem.Type.REMOTE_FILE;
            builder.items.add(item.build());
        }
        builder.timestamp = System.currentTimeMillis();
        // Saves the playlist to a file, then starts the manager with a load intent that names the
        // same file.
        new Playlist.Loader(builder.build()).save(screen, "Podcast39065_playlist.json");
        screen.startService(Podcast39065_PlaylistManager.createLoadIntent(screen, "Podcast39065_playlist.json"));
        assertTrue(Host.await(() -> paths[0].equals(text(0, R.id.track_row_title)), 5000));
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        RecyclerView list = list();
        // Measures and lays out at 1080×4000 so the RecyclerView creates row views.
        // findViewHolderForAdapterPosition returns null for rows that were not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String text(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    /**
     * Exactly the row at index must show its marker, and every other row must hide it.
     */
    private void assertMarked(int index) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            assertEquals(i == index, row(i).findViewById(R.id.track_row_marker).getVisibility() == View.VISIBLE);
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.deliver();
    }

    private List<String> titles(int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) {
            out.add(screen.getString(id));
        }
        return out;
    }

    /** Long-presses a row: the titles of its context menu, whose list is left in menuList. */
    private List<String> menu(int index) {
        // The long press must be handled, and idling the main looper lets the dialog show before
        // it is read.
        assertTrue(row(index).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // The menu dialog is a framework AlertDialog, and its list items are the MenuItems whose
        // titles are collected below.
        menuList = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menuList.getAdapter().getCount(); i++) {
            out.add(((MenuItem) menuList.getAdapter().getItem(i)).getTitle().toString());
        }
        return out;
    }

    private void choose(int index, int title) {
        // indexOf gives -1 when the entry is missing, and the assertion message then names the
        // title and the row.
        int position = menu(index).indexOf(screen.getString(title));
        assertTrue(screen.getString(title) + " in the menu of row " + index, position >= 0);
        // No view is passed, and the position also serves as the item id.
        menuList.performItemClick(null, position, position);
        Host.deliver();
    }
}
