package com.google.android.exoplayer2;

/** Stands in for ExoPlayer's ExoPlaybackException: the media could not be loaded. */
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
