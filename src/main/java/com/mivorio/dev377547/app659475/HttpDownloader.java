package com.mivorio.dev377547.app659475;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Plain HTTP downloads for FileDownloader: opens a connection, checks its content type and copies
 * the body to a file, reporting progress to a callback that can stop the copy.
 */
public final class HttpDownloader {

    /** Progress of downloadToFile; onProgress returning true stops the download. */
    public interface ProgressCallback {
        int getUpdateThreshold();

        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens and connects an HTTP(S) connection with the given Accept header (when not null), extra
     * request headers (when not null) and timeouts. An error status is raised as an IOException
     * carrying the status line.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers,
                                                   int connectMs, int readMs) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP URL: " + url);
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            String message = connection.getResponseMessage();
            connection.disconnect();
            throw new IOException("HTTP " + status + (message != null ? " " + message : ""));
        }
        return connection;
    }

    /** True when the response's media type (without parameters) is one of the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        int semicolon = contentType.indexOf(';');
        String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType)
                .trim().toLowerCase(Locale.ROOT);
        for (String type : unacceptable) {
            if (type != null && mediaType.equals(type.trim().toLowerCase(Locale.ROOT)))
                return true;
        }
        return false;
    }

    /**
     * Copies the response body to the file. The callback gets the content length first (-1 when
     * unknown), then the bytes so far about every getUpdateThreshold() bytes and at the end. When it
     * returns true the copy stops; a stopped or failed copy leaves no file behind. Returns the bytes
     * written, or -1 when stopped.
     */
    public static long downloadToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        callback.setTotalBytes(connection.getContentLength());
        boolean complete = false;
        long count = 0;
        long reported = -1;
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long nextReport = Math.max(1, callback.getUpdateThreshold());
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    count += read;
                    if (count >= nextReport) {
                        if (callback.onProgress(count))
                            return -1;
                        reported = count;
                        nextReport = count + Math.max(1, callback.getUpdateThreshold());
                    }
                }
                out.flush();
                if (count != reported && callback.onProgress(count))
                    return -1;
                complete = true;
                return count;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
