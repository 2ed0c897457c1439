package com.mivorio.dev377547.app659475;

/**
 * What a live stream server's status page tells: status (0 = offline), listener counts, bitrate
 * and the song playing. empty() is the one shared instance that stands for "no stats".
 */
public class StreamStats {
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamStats(int currentListeners, int status, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
