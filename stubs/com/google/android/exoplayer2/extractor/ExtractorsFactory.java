package com.google.android.exoplayer2.extractor;

import java.io.IOException;
import java.io.InputStream;

/** Stands in for ExoPlayer's ExtractorsFactory: reads the media's frames. */
public interface ExtractorsFactory {

    /** Reads every frame of the media and returns its duration in milliseconds. */
    long readDurationMs(InputStream input) throws IOException;
}
