package com.google.android.exoplayer2.trackselection;

/** Stands in for ExoPlayer's DefaultTrackSelector: tracks are not selected here. */
public final class DefaultTrackSelector implements TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory trackSelectionFactory) {
    }
}
