/*
 * Downloads one URL at a time to a file on a worker thread and reports each stage as a local
 * broadcast: DOWNLOADING, then PROGRESS updates, then DOWNLOADED, ERROR or CANCELLED. Download
 * requests queue through onHandleIntent, which calls downloadFile, and downloadFile opens the
 * connection through HttpDownloader and hands it a ProgressReporter. Cancel requests are matched
 * in onStartCommand on the main thread against the running download's URI and timestamp. A
 * matching cancel sets the shared volatile fields and the reporter's own cancelled flag. Each
 * broadcast starts from the request's own extras when a request intent is present, so receivers
 * can tell requests apart.
 */
package com.mivorio.dev377547.app659475;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Created in onCreate, which runs before any intent is handled, so every sender below finds it
     * set.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so that onStartCommand and onDestroy, on the main thread, can
     * flag the reporter the worker is using.
     */
    ProgressReporter progressReporter;

    /**
     * Written by the worker in onHandleIntent and read on the main thread in onStartCommand, hence
     * volatile; together with timestamp it identifies the download a cancel applies to.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /** Set when onStartCommand reports the cancel, so the worker does not report it again. */
    private volatile boolean cancelReported;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev377547.app659475.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.mivorio.dev377547.app659475.extra.TIMESTAMP", 0);

                // A zero on either side means no timestamp and matches; otherwise the cancel must
                // not predate the download: with a running download stamped 100, a cancel stamped
                // 90 is ignored while 100 or 120 stops it.
                boolean validTimestamp = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // && binds tighter than ||, so a cancel without a URI stops whatever is running,
                // while one with a URI needs a non-empty exact match and a valid timestamp.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri) && validTimestamp) {
                    // Set before cancelled, so a worker that sees cancelled also sees it.
                    cancelReported = true;
                    cancelled = true;

                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }

                    // Reports the URI being downloaded, with the cancel intent's extras, once: the
                    // worker then sends no second CANCELLED. The queued downloads go on; the
                    // service stops itself when its queue is empty.
                    sendCancelled(sourceUri, intent);
                }
            }
        }

        // Every intent, cancels included, goes on to IntentService, which queues it for
        // onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent, already acted on in onStartCommand, also reaches this queue: it is not
        // a download, so it ends here.
        if ("com.mivorio.dev377547.app659475.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored in fields so that cancel requests can be matched against the running download,
        // which starts uncancelled.
        cancelled = false;
        cancelReported = false;
        sourceUri = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev377547.app659475.extra.TIMESTAMP", 0);
        final String targetPath = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev377547.app659475.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev377547.app659475.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwrite =  intent.getBooleanExtra("com.mivorio.dev377547.app659475.extra.OVERWRITE", true);

        // A missing URI or path is reported as ERROR, with a null FROM_URI when the URI is the
        // missing one.
        if (sourceUri == null || targetPath == null) {
            sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Null when an IOException ended the request; downloadFile has then already broadcast
        // ERROR.
        File file = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel wins even if the transfer completed, so the caller gets CANCELLED rather than
        // DOWNLOADED for that request.
        if (cancelled) {
            if (!cancelReported)
                sendCancelled(sourceUri, intent);
        } else if (file != null) {
            // Also reached with no transfer at all when overwrite is false and the file already
            // exists, so DOWNLOADED is sent for the existing file.
            sendFinished(sourceUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the service flags the running download as cancelled; the reporter's onProgress
        // then returns true to HttpDownloader.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    private File downloadFile(String sourceUri, String targetPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent sourceIntent) {
        if (sourceUri == null || targetPath == null)
            return null;

        File file = new File(targetPath);

        // A directory target gets a name guessed from the URL: for the target /sdcard/Download and
        // a URI ending in /report.pdf, the file becomes /sdcard/Download/report.pdf.
        if (file.isDirectory()) {
            final String guessedFileName = URLUtil.guessFileName(sourceUri, null, null);

            if (guessedFileName == null) {
                // Thrown before the try block, so it is not turned into an ERROR broadcast and
                // leaves onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, guessedFileName);
        }

        // Keeping an existing file skips the network entirely and is treated as a success.
        if (!overwrite && file.exists())
            return file;

        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps the Wi-Fi radio fully awake for the length of the transfer.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        File downloadedFile = null;

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it however many
                // times it was acquired.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            final String filePath = file.getAbsolutePath();

            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev377547.app659475.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Request extras go in first so the FROM_URI and resolved TO_PATH put next replace
            // same-named request values; TO_PATH here is the final file, not a requested
            // directory.
            if (sourceIntent != null)
                intent.putExtras(sourceIntent.getExtras());

            intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", sourceUri);
            intent.putExtra("com.mivorio.dev377547.app659475.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(intent);

            final ProgressReporter progressCallback = progressReporter = new ProgressReporter(sourceUri, new Intent(sourceIntent));

            HttpURLConnection connection = HttpDownloader.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so the catch below reports it as ERROR
                // with this message and the method returns null.
                if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.downloadToFile(connection, file, progressCallback);
            }
            // Reached only when no IOException was thrown; the catch leaves downloadedFile null.
            downloadedFile = file;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(sourceUri, e.getMessage(), sourceIntent);
        } finally {
            // isHeld is checked because the acquire may have failed or never run.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return downloadedFile;
    }

    private void sendFinished(String fromUri, final String toPath, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev377547.app659475.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // As in the other senders, request extras are copied first so the service's FROM_URI and
        // TO_PATH override them.
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());

        intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * errorMessage may be null, since an IOException can carry no message.
     */
    private void sendError(String fromUri, String errorMessage, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev377547.app659475.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());

        intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev377547.app659475.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev377547.app659475.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());

        intent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns the downloader's progress into PROGRESS broadcasts and carries the cancel flag back:
     * onProgress returns true once cancelled is set from the main thread.
     */
    final class ProgressReporter implements HttpDownloader.ProgressCallback {
        private String fromUri;
        private Intent intent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.intent = sourceIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Grows with the download: 5% of totalBytes, never under 2 MiB. For 100 MiB that gives
            // 5 MiB; for 10 MiB, 5% is 512 KiB, so 2 MiB applies; before setTotalBytes it is 2
            // MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev377547.app659475.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }

                progressIntent.putExtra("com.mivorio.dev377547.app659475.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev377547.app659475.extra.PROGRESS_BYTES", downloadedBytes);
                progressIntent.putExtra("com.mivorio.dev377547.app659475.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }

            return cancelled;
        }

        /**
         * Zero until setTotalBytes is called; read both by the threshold and by each PROGRESS
         * broadcast.
         */
        private long totalBytes;

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
