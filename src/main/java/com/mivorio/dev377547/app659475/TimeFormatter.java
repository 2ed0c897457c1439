package com.mivorio.dev377547.app659475;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play positions and durations ("m:ss", or "h:mm:ss" from one hour on) and download
 * sizes for the player screens, and scales byte counts to fit an int progress bar.
 */
public class TimeFormatter {

    /** A position or length in milliseconds; a negative value shows as "0:00". */
    public static String formatTime(int ms) {
        return formatSeconds(ms / 1000L);
    }

    /** A length in whole seconds, in the same form as formatTime. */
    public static String formatDuration(int seconds) {
        return formatSeconds(seconds);
    }

    private static String formatSeconds(long totalSeconds) {
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Byte counts in KiB, so a ProgressBar's int progress and max hold files of any real size.
     * Progress and max must both go through this method.
     */
    public static int scale(long bytes) {
        return (int) (bytes >> 10);
    }

    /** The format gets the bytes read and the total as sizes such as "1.2 MB". */
    public static String formatDownloadProgress(Context context, long read, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, read),
                Formatter.formatFileSize(context, total));
    }

    /** The format gets the bytes read as a size such as "1.2 MB". */
    public static String formatDownloadBytes(Context context, long read, String format) {
        return String.format(format, Formatter.formatFileSize(context, read));
    }
}
