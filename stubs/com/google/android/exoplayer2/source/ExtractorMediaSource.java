package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;

/** Stands in for ExoPlayer's ExtractorMediaSource: the media at a URI, read through a data source and an extractor. */
public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;

    /** No load events are reported, so the handler and listener are not kept. */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    /**
     * ExoPlayer's ExtractorMediaSource has no load method; the player prepares the source and
     * reads it in chunks while playing.
     */
    @Override
    public long load() throws IOException {
        final DataSource dataSource = dataSourceFactory.createDataSource();
        dataSource.open(new DataSpec(uri));
        try {
            return extractorsFactory.readDurationMs(new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return dataSource.read(buffer, offset, length);
                }
            });
        } finally {
            dataSource.close();
        }
    }
}
