package com.google.android.exoplayer2.trackselection;

/** Stands in for ExoPlayer's TrackSelector: tracks are not selected here. */
public interface TrackSelector {
}
