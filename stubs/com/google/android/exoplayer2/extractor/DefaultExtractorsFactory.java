package com.google.android.exoplayer2.extractor;

import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

/** Stands in for ExoPlayer's DefaultExtractorsFactory: MP3 only, its frames read with jlayer. */
public final class DefaultExtractorsFactory implements ExtractorsFactory {

    /**
     * ExoPlayer's factory has no such method; it only creates extractors, through
     * createExtractors.
     */
    @Override
    public long readDurationMs(InputStream input) throws IOException {
        Bitstream bitstream = new Bitstream(input);
        float durationMs = 0;
        int frames = 0;
        try {
            for (Header header = bitstream.readFrame(); header != null; header = bitstream.readFrame()) {
                durationMs += header.ms_per_frame();
                frames++;
                bitstream.closeFrame();
            }
        } catch (BitstreamException e) {
            throw new IOException(e);
        }
        if (frames == 0) {
            throw new IOException("No MP3 frames");
        }
        return (long) durationMs;
    }
}
