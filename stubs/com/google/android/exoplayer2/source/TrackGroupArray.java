package com.google.android.exoplayer2.source;

/** Stands in for ExoPlayer's TrackGroupArray: tracks are not told apart here. */
public final class TrackGroupArray {
}
