/*
 * Opens Podcast39065_Episode through Robolectric as the list does, then checks what its views,
 * menus and toasts show while the app's AudioService and AudioCacheService play and download. The
 * screen reads a five-track playlist set through Podcast39065_PlaylistManager, and the track index
 * comes in the intent. Tracks point at a local HTTP server. /hold paths send their body in three
 * parts, each gated by a latch the test opens, so a download can be watched part of the way
 * through; /missing answers 404. Every action is followed by Host.deliver or a polled wait,
 * because the player and the downloads report back through broadcasts and other threads.
 */
package com.mivorio.dev377547.app659475;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The episode screen, opened as the list opens it, with its services and downloads. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    private static final String NS = "com.mivorio.dev377547.app659475.";
    /** The downloader reports every 2 MiB: one PROGRESS broadcast before each of the two holds. */
    private static final int BIG = 5 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Latches keyed by request path, shared between the test thread and the server's handler
     * threads.
     */
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
    private HttpServer server;
    private String base;
    private ActivityController<Podcast39065_Episode> controller;
    private Podcast39065_Episode screen;

    @Before
    public void setUp() throws Exception {
        Host.install();
        // "/hold/..." sends 2.5 MiB, waits for step(path) to send up to 4.5 MiB, then waits for
        // latch(path) to send the rest.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /missing answers 404 with no body, which gives a download error.
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean hold = path.startsWith("/hold");
            // Plain tracks get 4000 bytes; /hold tracks get the 5 MiB body.
            byte[] body = new byte[hold ? BIG : 4000];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int first = hold ? BIG / 2 : body.length;
                out.write(body, 0, first);
                out.flush();
                if (hold) {
                    step(path).await(20, TimeUnit.SECONDS);
                    out.write(body, first, 2 * 1024 * 1024);
                    out.flush();
                    latch(path).await(20, TimeUnit.SECONDS);
                    out.write(body, first + 2 * 1024 * 1024, BIG / 2 - 2 * 1024 * 1024);
                }
            } catch (Exception ignored) {
                // the client went away (cancelled download)
            }
        });
        // A thread pool lets a held response go on while other requests, such as a second track,
        // are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Podcast39065/podcast_playlist_0";
        builder.episodeActivity = NS + "Podcast39065_Episode";
        builder.items = new ArrayList<>();
        // Only index 0 has a date, a description and a 30-minute duration. Index 2 is a live
        // stream, and index 4 points at /missing.
        builder.items.add(item(AudioItem.Type.REMOTE_FILE, "/one.mp3", "First", "About the first",
                "Mon, 01 Jan 2024 10:00:00 +0000", 1800));
        builder.items.add(item(AudioItem.Type.REMOTE_FILE, "/hold/two.mp3", "Second", null, null, 0));
        builder.items.add(item(AudioItem.Type.LIVE_STREAM, "/live", "Live", null, null, 0));
        builder.items.add(item(AudioItem.Type.REMOTE_FILE, "/hold/four.mp3", "Fourth", null, null, 0));
        builder.items.add(item(AudioItem.Type.REMOTE_FILE, "/missing.mp3", "Gone", null, null, 0));
        // The screen reads its playlist from the manager, not from the intent.
        Podcast39065_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The screen is closed first. Every latch is then opened so no handler thread stays
            // blocked, and the preferences are cleared of the play mode some tests set.
            controller.pause().stop().destroy();
        }
        for (CountDownLatch latch : holds.values()) {
            latch.countDown();
        }
        server.stop(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    }

    private AudioItem item(AudioItem.Type type, String path, String title, String description, String date, int seconds) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.type = type;
        builder.uri = base + path;
        builder.title = title;
        builder.description = description;
        builder.date = date;
        builder.durationSeconds = seconds;
        return builder.build();
    }

    private CountDownLatch latch(String path) {
        // computeIfAbsent gives the test and the handler the same latch, whichever asks for it
        // first.
        return holds.computeIfAbsent(path, p -> new CountDownLatch(1));
    }

    private CountDownLatch step(String path) {
        // The first hold of a path is keyed separately, as the path with " step" appended.
        return latch(path + " step");
    }

    /** As the list opens it: the playlist through the manager, the track index in the intent. */
    private void open(int index) {
        Intent intent = new Intent(app, Podcast39065_Episode.class).putExtra("TRACK_INDEX", index)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setup runs the screen through create, start and resume before it is read.
        controller = Robolectric.buildActivity(Podcast39065_Episode.class, intent).setup();
        screen = controller.get();
        Host.deliver();
    }

    /**
     * Sends a new intent to the screen that is already open, as the list does when another track
     * is chosen.
     */
    private void show(int index) {
        controller.newIntent(new Intent(app, Podcast39065_Episode.class).putExtra("TRACK_INDEX", index));
        Host.deliver();
    }

    private String uri(int index) {
        return Podcast39065_PlaylistManager.getCurrentPlaylist().getUri(index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.deliver();
    }

    private void await(String what, java.util.function.BooleanSupplier condition) {
        // Polls for up to 10 s and fails with the given description if the condition never holds.
        assertTrue(what, Host.await(condition, 10000));
    }

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private void playAndAwait() {
        screen.findViewById(R.id.play).performClick();
        await("playing", () -> player().isPlaying());
    }

    @Test
    public void showsTrackAndFollowsTrackChanges() {
        open(0);
        assertEquals("First", text(R.id.title_text));
        assertEquals(screen.getString(R.string.x_of_y, 1, 5), text(R.id.track_text));
        assertTrue(visible(R.id.date_text));
        // The date is shown, but reformatted rather than as the raw string given.
        assertNotEquals("Mon, 01 Jan 2024 10:00:00 +0000", text(R.id.date_text));
        assertEquals("About the first", text(R.id.description_text));
        assertEquals(TimeFormatter.formatDuration(1800), text(R.id.time_total));

        // Track 1 is marked downloaded first, so the status line shows that state when the screen
        // moves to it.
        cache().setStatus(uri(1), CacheItem.CacheState.DOWNLOADED);
        show(1);
        assertEquals("Second", text(R.id.title_text));
        assertEquals(screen.getString(R.string.x_of_y, 2, 5), text(R.id.track_text));
        // With no date and no description, the date line is hidden and a placeholder text shows
        // instead.
        assertFalse(visible(R.id.date_text));
        assertEquals(screen.getString(R.string.no_description), text(R.id.description_text));
        assertEquals(CacheItem.CacheState.DOWNLOADED.getDisplayText(screen), text(R.id.status_text));

        // The service moves from no track to the first one and says so: the screen follows.
        screen.startService(new Intent(NS + "audio.action.NEXT", null, app, AudioService.class));
        Host.deliver();
        assertEquals("First", text(R.id.title_text));

        // A track change in another playlist leaves the screen where it is.
        show(2);
        Playlist.Builder other = new Playlist.Builder(app);
        other.name = "Other/podcast_playlist_0";
        other.items = new ArrayList<>(Podcast39065_PlaylistManager.getCurrentPlaylist().items);
        player().setPlaylist(other.build());
        screen.startService(new Intent(NS + "audio.action.NEXT", null, app, AudioService.class));
        Host.deliver();
        // The other playlist has the same items under another name. The player moved to its track
        // 0, while the screen, showing track 2, still shows Live.
        assertEquals(0, player().trackIndex);
        assertEquals("Live", text(R.id.title_text));
    }

    @Test
    public void playStreamsAndPauseFollowsThePlayer() {
        open(0);
        assertTrue(visible(R.id.play));
        playAndAwait();
        assertEquals(uri(0), player().getCurrentItem().uri);
        // The default play mode streams: nothing is cached, and the pause button takes the place
        // of play.
        assertTrue(player().isStreaming());
        assertFalse(cache().isFileCached(uri(0)));
        assertFalse(visible(R.id.play));
        assertTrue(visible(R.id.pause));

        screen.findViewById(R.id.pause).performClick();
        await("paused", () -> player().isPaused());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        // A paused track shows PAUSED in the status line.
        assertEquals(CacheItem.CacheState.PAUSED.getDisplayText(screen), text(R.id.status_text));
    }

    @Test
    public void downloadModeDownloadsFirstThenPlays() {
        // With DOWNLOAD as the default play mode, play on track 1 first downloads it. The player
        // only starts once both holds are open and the file is cached, and then plays that track.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE_PREF, PlayMode.DOWNLOAD.name()).commit();
        open(1);
        screen.findViewById(R.id.play).performClick();
        await("downloading", () -> visible(R.id.download_progress));
        assertFalse(player().isPlaying());

        step("/hold/two.mp3").countDown();
        latch("/hold/two.mp3").countDown();
        await("played after the download", () -> player().isPlaying());
        assertTrue(cache().isFileCached(uri(1)));
        assertEquals(uri(1), player().getCurrentItem().uri);
        assertTrue(visible(R.id.pause));
    }

    @Test
    public void liveTrackPlaysAtOnce() {
        // Even in download mode, a live stream plays at once: its status is STREAMING and no
        // download is pending.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE_PREF, PlayMode.DOWNLOAD.name()).commit();
        open(2);
        playAndAwait();
        assertEquals(uri(2), player().getCurrentItem().uri);
        // Streamed, with no download asked for.
        assertEquals(CacheItem.CacheState.STREAMING, cache().getStatus(uri(2)));
        assertFalse(cache().isPendingDownload(uri(2)));
    }

    @Test
    public void seekBarSeeksAndTimeFollows() {
        open(0);
        playAndAwait();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track duration the player reports.
        assertEquals(Host.TRACK_MS, bar.getMax());

        bar.setProgress(30000);
        // Calling the listener with fromUser true acts like a drag. The player seeks to 30000 ms,
        // the time reads 0:30, and the cache stores 30000 as the track's progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        Host.deliver();
        assertEquals(30000, player().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, cache().getProgress(uri(0)));

        // Three seconds later the bar has moved past 31000, and the time text follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(bar.getProgress() > 31000);
        assertEquals(TimeFormatter.formatTime(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void downloadShowsProgressThenCancelAndDelete() {
        open(1);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Delete stays hidden while track 1 is not cached.
        assertFalse(toolbar.getMenu().findItem(R.id.delete).isVisible());

        menu(R.id.download);
        // The cache service passes the DOWNLOADING status on after the first PROGRESS may have
        // arrived, and the status line then shows it; the next PROGRESS shows the bytes again.
        await("downloading", () -> visible(R.id.download_progress)
                && cache().getStatus(uri(1)) == CacheItem.CacheState.DOWNLOADING);
        // Opening the first hold lets 2 MiB more through, enough for another progress report.
        step("/hold/two.mp3").countDown();
        // The format filled with ".+" becomes a pattern that matches the text for any byte counts.
        String progress = screen.getString(R.string.downloading_x_of_y_bytesize, ".+", ".+");
        await("progress", () -> visible(R.id.download_progress) && text(R.id.status_text).matches(progress));
        latch("/hold/two.mp3").countDown();
        String downloaded = CacheItem.CacheState.DOWNLOADED.getDisplayText(screen);
        await("downloaded", () -> downloaded.equals(text(R.id.status_text)));
        assertFalse(visible(R.id.download_progress));
        File file = new File(cache().getCacheFilePath(uri(1)));
        // The whole 5 MiB arrived, and the status line is back to plain DOWNLOADED text.
        assertEquals(BIG, file.length());
        // Delete shows for a downloadable track that is cached.
        assertTrue(toolbar.getMenu().findItem(R.id.delete).isVisible());

        menu(R.id.delete);
        await("deleted", () -> screen.getString(R.string.status_deleted).equals(text(R.id.status_text)));
        // Deleting changes the status, shows a toast and removes the file.
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertFalse(cache().isFileCached(uri(1)));

        // From the context menu: download, then cancel while it runs.
        show(3);
        // Track 3's step latch is never opened, so its download stays held and the cancel lands
        // while it runs.
        screen.onContextItemSelected(new RoboMenuItem(12));
        await("progress", () -> visible(R.id.download_progress));
        screen.onContextItemSelected(new RoboMenuItem(13));
        Host.deliver();
        assertEquals(CacheItem.CacheState.CANCELLED.getDisplayText(screen), text(R.id.status_text));
        assertFalse(visible(R.id.download_progress));
        assertFalse(cache().isFileCached(uri(3)));
    }

    @Test
    public void downloadWhileAnotherEpisodePlaysKeepsItsOwnProgress() {
        open(0);
        playAndAwait();
        // Track 0 plays for five seconds. Track 1's holds are opened before its download starts,
        // so that download runs straight through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        show(1);
        step("/hold/two.mp3").countDown();
        latch("/hold/two.mp3").countDown();
        menu(R.id.download);
        String downloaded = CacheItem.CacheState.DOWNLOADED.getDisplayText(screen);
        await("downloaded", () -> downloaded.equals(text(R.id.status_text)));
        // The download leaves the player's position alone, and track 1, never played, still gets
        // -1 from getProgress.
        assertTrue(player().getCurrentPosition() >= 5000);
        assertEquals(-1, cache().getProgress(uri(1)));
    }

    @Test
    public void downloadErrorShowsTheMessage() {
        open(4);
        menu(R.id.download);
        // Filling error_message with "" gives the prefix every error text starts with; the text
        // must also carry the 404.
        await("error", () -> text(R.id.status_text).startsWith(screen.getString(R.string.error_message, "")));
        assertTrue(text(R.id.status_text), text(R.id.status_text).contains("404"));
        assertFalse(cache().isFileCached(uri(4)));
    }

    @Test
    public void rewindGoToCurrentShareStopAndPreferences() {
        open(0);
        playAndAwait();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(player().getCurrentPosition() >= 5000);

        show(1);
        // Going to the current track brings the screen back to the playing track 0.
        menu(R.id.goto_current_track);
        assertEquals("First", text(R.id.title_text));

        menu(R.id.rewind);
        // Rewind puts the player near 0 and resets the bar and the time text to the start.
        assertTrue(player().getCurrentPosition() < 1000);
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));

        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String shared = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is listening_to with the title followed by "(", and it ends with ") "
        // and the track URI.
        assertTrue(shared, shared.startsWith(screen.getString(R.string.listening_to, "First (")));
        assertTrue(shared, shared.endsWith(") " + uri(0)));

        menu(R.id.preferences);
        // Preferences starts PodcastPreferences.
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        menu(R.id.stop);
        // Stop halts the player and brings the play button back in place of pause.
        assertTrue(player().isStopped());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
    }
}
