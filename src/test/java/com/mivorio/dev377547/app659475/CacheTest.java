/*
 * Runs AudioCacheService against a local HTTP server, then checks the HttpDownloader and
 * AudioCacheMap helpers on their own. The server's paths give a full episode, a large body held
 * half-sent until the release latch opens, an HTML page and a 404. Each test starts the service as
 * a screen does, with start or install, and records every cache and downloader broadcast; received
 * and states then pick these out by action and URI. Downloads run on other threads, so results are
 * polled with Host.await. setUp resets the cache maps registered under both file names, so each
 * test begins with none.
 */
package com.mivorio.dev377547.app659475;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache as the screens use it: AudioCacheService downloads through FileDownloader from a
 * local HTTP server, cancels, deletes, saves and loads its cache file; then the rules beneath.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String NS = "com.mivorio.dev377547.app659475.";
    /**
     * Full body of /ep.mp3: 100000 bytes, all of value 7, so a downloaded file can be compared
     * byte for byte.
     */
    private static final byte[] EPISODE = new byte[100000];
    /**
     * The 6 MiB body of /big.mp3 is large enough that its download is still running when a test
     * cancels it.
     */
    private static final int BIG = 6 * 1024 * 1024;

    private HttpServer server;
    private String base;
    /**
     * Counts requests for /ep.mp3, which shows whether a cached file was fetched again.
     */
    private final AtomicInteger episodeRequests = new AtomicInteger();
    /**
     * Holds back the second half of /big.mp3. Tests open it when they need to, and tearDown always
     * opens it, so no handler thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(EPISODE, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a held /big.mp3 response go on while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ep.mp3", x -> {
            episodeRequests.incrementAndGet();
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, EPISODE.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(EPISODE);
            }
        });
        server.createContext("/big.mp3", x -> {
            // Half of the body, then a wait until the test has cancelled.
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, BIG);
            try (OutputStream out = x.getResponseBody()) {
                out.write(new byte[BIG / 2]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[BIG / 2]);
            } catch (IOException | InterruptedException ignored) {
            }
        });
        server.createContext("/page.html", x -> {
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Five bytes of HTML with a text/html type, which the cache must refuse as audio.
            x.sendResponseHeaders(200, 5);
            x.getResponseBody().write("<p/>\n".getBytes());
            x.close();
        });
        server.createContext("/gone.mp3", x -> {
            // A length of -1 sends the 404 with no body.
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        // A new process: no cache map is registered yet.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Podcast39065_cache.dat", null);
    }

    @After
    public void tearDown() {
        // The hold is opened first, so a /big.mp3 handler still waiting can finish before the
        // server stops.
        release.countDown();
        server.stop(0);
    }

    /** The service as a screen starts it: installed, then the current cache and the old one. */
    private AudioCacheService start() {
        install();
        // The current cache is chosen before the old file is merged into it, the same order a
        // screen uses.
        cache.setCurrentCache("audio_cache.dat");
        cache.mergeCacheFile("Podcast39065_cache.dat");
        return cache;
    }

    /** The service before a screen has bound it, its broadcasts recorded. */
    private void install() {
        Host.install();
        IntentFilter filter = new IntentFilter();
        // The receiver takes the cache service's six broadcasts and the downloader's PROGRESS.
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "ERROR", "SAVED"})
            filter.addAction(NS + "AudioCache.broadcast." + a);
        filter.addAction(NS + "FileDownloader.broadcast.PROGRESS");
        // The default category is added so that broadcasts carrying it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        cache = Host.service(AudioCacheService.class);
    }

    private List<Intent> received(String action, String uri) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : received) {
            // STATUS_CHANGE broadcasts name their URI in extra.FILE, all others in extra.FROM_URI.
            // Only intents with the given action and that URI are kept, in the order they arrived.
            String key = i.getStringExtra(NS + (action.endsWith("STATUS_CHANGE") ? "extra.FILE" : "extra.FROM_URI"));
            if (i.getAction().equals(NS + action) && uri.equals(key))
                out.add(i);
        }
        return out;
    }

    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent i : received("AudioCache.broadcast.STATUS_CHANGE", uri))
            states.add(i.getStringExtra(NS + "extra.STATUS"));
        return states;
    }

    private String download(String uri, PendingIntent autoplay) {
        // The third argument is true exactly when a PendingIntent is passed. Afterwards the helper
        // waits up to 10 s for the file to be cached and returns its path.
        assertTrue(cache.startDownload(uri, false, autoplay != null, autoplay));
        assertTrue(Host.await(() -> cache.isFileCached(uri), 10000));
        return cache.getCacheFilePath(uri);
    }

    @Test
    public void downloadsIntoTheCacheFolder() throws IOException {
        start();
        String uri = base + "/ep.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        // The autoplay PendingIntent is expected to broadcast test.PLAY once the download ends;
        // the last assert of this test checks that it did.
        String path = download(uri, play);

        // The status runs QUEUED, DOWNLOADING, DOWNLOADED, and the last progress report is the
        // whole 100000 bytes.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        List<Intent> progress = received("FileDownloader.broadcast.PROGRESS", uri);
        assertEquals(EPISODE.length, progress.get(progress.size() - 1).getLongExtra(NS + "extra.PROGRESS_BYTES", 0));
        assertEquals(path, received("AudioCache.broadcast.DOWNLOADED", uri).get(0).getStringExtra(NS + "extra.TO_PATH"));
        assertEquals(new File(cache.getCachePath()), new File(path).getParentFile());
        assertArrayEquals(EPISODE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.getCacheItem(uri).keepCached);
        // Once the queue is empty, the service leaves the foreground and its download notification
        // is gone.
        assertTrue(shadowOf(cache).isForegroundStopped());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
    }

    @Test
    public void cachedFileIsNotFetchedAgain() {
        start();
        String uri = base + "/ep.mp3";
        String path = download(uri, null);
        // Asking again for a cached URI queues nothing: ALREADY_IN_CACHE names the existing path,
        // and the server saw only one request.
        assertTrue(cache.startDownload(uri, false, false, null));
        Host.deliver();
        assertEquals(path, received("AudioCache.broadcast.ALREADY_IN_CACHE", uri).get(0).getStringExtra(NS + "extra.TO_PATH"));
        assertEquals(1, episodeRequests.get());
    }

    @Test
    public void downloadAfterAlreadyInCacheEndsAndIsSaved() {
        start();
        String uri = base + "/ep.mp3";
        download(uri, null);
        assertTrue(cache.startDownload(uri, false, false, null));
        Host.deliver();
        assertEquals(1, received("AudioCache.broadcast.ALREADY_IN_CACHE", uri).size());
        // The query string makes a second cache key for the same body.
        String second = base + "/ep.mp3?n=2";
        download(second, null);
        // The cache file is saved in the background after the download, so it is polled through
        // the loader; an IOException counts as not saved yet.
        assertTrue(Host.await(() -> {
            try {
                return AudioCacheLoader.load(app, "audio_cache.dat").isFileCached(second);
            } catch (IOException e) {
                return false;
            }
        }, 10000));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelLeavesTheQueuedDownloadToEnd() {
        start();
        String slow = base + "/big.mp3";
        String queued = base + "/ep.mp3";
        assertTrue(cache.startDownload(slow, false, false, null));
        // The test waits for the first progress report, so the slow download is running before the
        // second one is queued behind it.
        assertTrue(Host.await(() -> !received("FileDownloader.broadcast.PROGRESS", slow).isEmpty(), 10000));
        assertTrue(cache.startDownload(queued, false, false, null));
        // Cancelling the running download must leave the one queued behind it alone; that one then
        // reaches DOWNLOADED and never reports CANCELLED.
        cache.cancelDownload(slow);
        Host.deliver();
        release.countDown();
        assertTrue(Host.await(() -> cache.isFileCached(queued), 10000));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(queued));
        assertFalse(states(queued).contains("CANCELLED"));
    }

    @Test
    public void downloadSentBeforeTheFirstCacheIsChosenIsKept() {
        install();
        String uri = base + "/ep.mp3";
        // The DOWNLOAD intent arrives before any cache is chosen. Once setCurrentCache runs, the
        // download still goes on to DOWNLOADED instead of being dropped.
        app.startService(new Intent(NS + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(NS + "extra.FROM_URI", uri));
        Host.deliver();
        cache.setCurrentCache("audio_cache.dat");
        assertTrue(Host.await(() -> cache.isFileCached(uri)
                && cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADED, 10000));
    }

    @Test
    public void cancelEndsARunningDownload() {
        start();
        String uri = base + "/big.mp3";
        assertTrue(cache.startDownload(uri, false, false, null));
        assertTrue(Host.await(() -> !received("FileDownloader.broadcast.PROGRESS", uri).isEmpty(), 10000));
        // While the body is held half-sent, a partial file already sits at the cache path.
        File partial = new File(cache.getCacheFilePath(uri));
        assertTrue(partial.exists());

        cache.cancelDownload(uri);
        Host.deliver();
        // The status reads CANCELLED at once, before the download thread has seen the cancel.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        release.countDown();
        // The download thread stops at its next report and drops the file; the next download
        // starts once it has ended. CANCELLED was said once.
        assertTrue(Host.await(() -> !partial.exists(), 10000));
        download(base + "/ep.mp3", null);
        assertEquals(1, Collections.frequency(states(uri), "CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isFileCached(uri));
    }

    @Test
    public void downloadThatFailsAfterTheCacheChangedEnds() {
        start();
        String slow = base + "/big.mp3";
        String gone = base + "/gone.mp3";
        assertTrue(cache.startDownload(slow, false, false, null));
        // /gone.mp3 is queued behind the slow download. The current cache changes while the slow
        // one runs; both must then leave the pending set, and the service must leave the
        // foreground.
        assertTrue(cache.startDownload(gone, false, false, null));
        assertTrue(Host.await(() -> !received("FileDownloader.broadcast.PROGRESS", slow).isEmpty(), 10000));
        cache.setCurrentCache("other_cache.dat");
        release.countDown();
        assertTrue(Host.await(() -> !cache.isPendingDownload(slow) && !cache.isPendingDownload(gone), 10000));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlOrErrorStatusEndsInError() {
        start();
        // A text/html content type and a 404 status each end in ERROR, with a message naming the
        // cause, and leave nothing cached.
        for (String name : new String[] {"/page.html", "/gone.mp3"}) {
            String uri = base + name;
            assertTrue(cache.startDownload(uri, false, false, null));
            assertTrue(Host.await(() -> cache.getStatus(uri) == CacheItem.CacheState.ERROR, 10000));
            String message = received("AudioCache.broadcast.ERROR", uri).get(0).getStringExtra(NS + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(name.endsWith(".html") ? "content-type" : "404"));
            assertFalse(cache.isFileCached(uri));
        }
    }

    @Test
    public void deleteRemovesTheFile() {
        start();
        String uri = base + "/ep.mp3";
        String path = download(uri, null);
        // Deleting sends DELETED, removes the file and puts the status back to READY.
        assertTrue(cache.deleteCache(uri));
        assertTrue(Host.await(() -> !received("AudioCache.broadcast.DELETED", uri).isEmpty(), 10000));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));
        assertFalse(cache.isFileCached(uri));
    }

    @Test
    public void cacheSurvivesARestartAndTakesInTheOldFile() throws IOException {
        // An old cache file from an earlier version of the app, with one kept download.
        String oldUri = base + "/old.mp3";
        // The old map holds one kept entry with status DOWNLOADED, stored under the file name
        // old.mp3.
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setFileName(oldUri, "old.mp3");
        old.setKeepCached(oldUri, true);
        old.setStatus(oldUri, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.save(app, "Podcast39065_cache.dat", old);
        AudioCacheService first = start();
        // Starting merges the old file: its entry becomes cached in the current map, and the old
        // cache file is then removed.
        assertTrue(Host.await(() -> first.isFileCached(oldUri), 10000));
        assertTrue(Host.await(() -> !app.getFileStreamPath("Podcast39065_cache.dat").exists(), 10000));
        String uri = base + "/ep.mp3";
        download(uri, null);
        // Saved, and the service has heard it: its end starts no save that could outlast it.
        assertTrue(Host.await(() -> received.stream().anyMatch(i -> (NS + "AudioCache.broadcast.SAVED").equals(i.getAction())), 10000));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // The first service is ended, and the registry is cleared, so only audio_cache.dat can
        // bring both entries back.
        first.onDestroy();
        Host.deliver();
        // A new process: the saved file is all that is left.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = start();
        assertNotSame(first, restarted);
        // Both the new download and the merged old entry return, and the old entry keeps its file
        // name.
        assertTrue(Host.await(() -> restarted.isFileCached(uri) && restarted.isFileCached(oldUri), 10000));
        assertTrue(new File(restarted.getCacheFilePath(uri)).exists());
        assertEquals("old.mp3", restarted.getCacheFileName(oldUri));
    }

    @Test
    public void downloaderReportsByThresholdAndStopsWhenTold() throws IOException {
        // The loop runs once letting the download finish and once stopping at the first report.
        for (boolean stop : new boolean[] {false, true}) {
            List<Long> reports = new ArrayList<>();
            long[] total = {0};
            HttpDownloader.ProgressCallback callback = new HttpDownloader.ProgressCallback() {
                // A report is due after each 30000 bytes. onProgress returning true asks the
                // downloader to stop.
                public int getUpdateThreshold() { return 30000; }
                public boolean onProgress(long bytes) { reports.add(bytes); return stop; }
                public void setTotalBytes(long bytes) { total[0] = bytes; }
            };
            File file = new File(app.getFilesDir(), "ep" + stop);
            HttpURLConnection connection = HttpDownloader.openConnection(base + "/ep.mp3", "audio/*", null, 5000, 5000);
            long result = HttpDownloader.downloadToFile(connection, file, callback);
            // In both runs setTotalBytes receives the response length.
            assertEquals(EPISODE.length, total[0]);
            if (stop) {
                // When stopped, the downloader returns -1. It took one report, after at least
                // 30000 bytes but before the end, and removed the file.
                assertEquals(-1, result);
                assertEquals(1, reports.size());
                assertTrue(reports.get(0) >= 30000 && reports.get(0) < EPISODE.length);
                assertFalse(file.exists());
            } else {
                assertEquals(EPISODE.length, result);
                // Every gap is checked except the last, which can be shorter. For 100000 bytes at
                // a 30000 threshold, reports come at 30000 or later, 60000 or later and 90000 or
                // later, then a final one at 100000.
                for (int i = 1; i < reports.size() - 1; i++)
                    assertTrue(reports.get(i) - reports.get(i - 1) >= 30000);
                assertTrue(reports.size() >= 3);
                assertEquals(EPISODE.length, (long) reports.get(reports.size() - 1));
                assertEquals(EPISODE.length, file.length());
            }
        }
    }

    @Test
    public void fileNamesForUrisWithoutAUsableName() {
        AudioCacheMap map = new AudioCacheMap(1024, null);
        // A URI whose path gives no usable name gets audio_ and eight hex digits, and the two URIs
        // here get different names.
        String a = map.generateFileName("http://127.0.0.1/");
        String b = map.generateFileName("http://127.0.0.1/feed/..?id=2");
        assertTrue(a, a.matches("audio_[0-9a-f]{8}"));
        assertTrue(b, b.matches("audio_[0-9a-f]{8}"));
        assertNotEquals(a, b);
        // One name for two URIs: the second gets the hash of its URI in front.
        map.setFileName("http://127.0.0.1/a/ep%201.mp3", map.generateFileName("http://127.0.0.1/a/ep%201.mp3"));
        assertEquals("ep_1.mp3", map.getCacheFileName("http://127.0.0.1/a/ep%201.mp3"));
        assertTrue(map.generateFileName("http://127.0.0.1/b/ep%201.mp3").matches("[0-9a-f]{8}_ep_1\\.mp3"));
    }
}
