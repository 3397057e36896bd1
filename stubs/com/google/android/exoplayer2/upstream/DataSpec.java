package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/** Stands in for ExoPlayer's DataSpec: which data to read. */
public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
