package com.google.android.exoplayer2.source;

import java.io.IOException;

/** Stands in for ExoPlayer's MediaSource. */
public interface MediaSource {

    /** Loads the media, off the player's thread, and returns its duration in milliseconds. */
    long load() throws IOException;
}
