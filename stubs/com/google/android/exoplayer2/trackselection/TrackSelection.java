package com.google.android.exoplayer2.trackselection;

/** Stands in for ExoPlayer's TrackSelection: tracks are not selected here. */
public interface TrackSelection {

    interface Factory {
    }
}
