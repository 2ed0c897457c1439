/*
 * The task reads the live-stream server's status page on an AsyncTask thread. doInBackground
 * builds the page URL from the stream URL's protocol, host and port, downloads the body and parses
 * the text between the body tags. onPostExecute then hands the StreamStats to the stats listener
 * on the main thread. The base listener is null and onPostExecute is overridden, so only this
 * listener hears the result.
 */
package com.mivorio.dev377547.app659475;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page (/7.html) of the server behind a live stream URL. Its body holds seven
 * comma-separated fields: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title (which may itself hold commas). Any failure yields
 * StreamStats.empty().
 */
public class StreamStatsTask extends TrackInfoTask<String> {
    /**
     * On failure, the listener gets StreamStats.empty(), never null.
     */
    public interface Listener {
        void onStatsLoaded(StreamStats stats);
    }

    private final Listener statsListener;

    public StreamStatsTask(StreamStatsTask.Listener listener) {
        // No base listener, because onPostExecute below delivers the result instead.
        super(null);
        this.statsListener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // params[0] is the stream URL; a missing one throws a RuntimeException, caught below.
            URL streamUrl = new URL(params[0]);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server hands the status page only to clients that name themselves browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamStats.empty();
            }
            return parse(readBody(connection.getInputStream()));
        } catch (IOException | RuntimeException ex) {
            // This covers a malformed URL, network errors and a missing parameter alike.
            return StreamStats.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (statsListener != null) {
            statsListener.onStatsLoaded((StreamStats) result);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static StreamStats parse(String page) {
        // The lower-case copy makes the tag search case-insensitive, and the fields are cut from
        // the original page, so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing tag, or "</body>" before "<body>", yields no stats.
        if (start < 0 || end < start) {
            return StreamStats.empty();
        }
        // The limit of 7 keeps commas in the title; for example, "12,1,40,100,30,128,Artist -
        // Song, Live" gives the title "Artist - Song, Live". Fewer than seven fields yield no
        // stats.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length != 7) {
            return StreamStats.empty();
        }
        try {
            // The numbers are trimmed before parsing; the title is kept untrimmed.
            return new StreamStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException ex) {
            // Any field that is not a number yields no stats at all.
            return StreamStats.empty();
        }
    }
}
