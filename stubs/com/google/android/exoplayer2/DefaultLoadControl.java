package com.google.android.exoplayer2;

/** Stands in for ExoPlayer's DefaultLoadControl: buffering is not tuned here. */
public final class DefaultLoadControl implements LoadControl {
}
