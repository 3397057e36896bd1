package com.google.android.exoplayer2;

/** Stands in for ExoPlayer's PlaybackParameters: playback speed and pitch are not changed here. */
public final class PlaybackParameters {
}
