package com.mivorio.dev377547.app659475;

/**
 * How a remote episode is played: streamed at once, or downloaded into the cache and then played.
 * The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
