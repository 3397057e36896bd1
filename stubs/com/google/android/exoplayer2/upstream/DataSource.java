package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/** Stands in for ExoPlayer's DataSource: reads the bytes at a URI. */
public interface DataSource {

    /** Opens the data and returns its length, or -1 when it is not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the number of bytes read, or -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    Uri getUri();

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
