package com.google.android.exoplayer2.upstream;

/** Stands in for ExoPlayer's DefaultBandwidthMeter: bandwidth is not metered here. */
public final class DefaultBandwidthMeter {
}
