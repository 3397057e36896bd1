package com.google.android.exoplayer2;

/** Stands in for ExoPlayer's Timeline, handed to listeners once the media is loaded. */
public final class Timeline {
}
