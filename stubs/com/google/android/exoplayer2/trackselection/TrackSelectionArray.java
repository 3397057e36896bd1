package com.google.android.exoplayer2.trackselection;

/** Stands in for ExoPlayer's TrackSelectionArray: tracks are not selected here. */
public final class TrackSelectionArray {
}
