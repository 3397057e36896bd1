package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/** Stands in for ExoPlayer's ExoPlayerFactory. */
public final class ExoPlayerFactory {

    /** The player runs on the looper of the calling thread. */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
