package com.google.android.exoplayer2;

/** Stands in for ExoPlayer's LoadControl: buffering is not tuned here. */
public interface LoadControl {
}
