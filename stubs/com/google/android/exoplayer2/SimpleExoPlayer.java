package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for ExoPlayer's SimpleExoPlayer. It loads the media off its looper's thread, then runs
 * the position on SystemClock time up to the media's duration. Sound output is the device's part
 * and is not done here.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private final Handler handler = new Handler(Looper.myLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    };
    private MediaSource loading;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs;
    /** The position at clockMs, the SystemClock time when it was last taken. */
    private long positionMs;
    private long clockMs;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        loading = mediaSource;
        durationMs = 0;
        positionMs = 0;
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole media is read before READY is reported, whereas ExoPlayer buffers
                    // only part ahead and keeps loading during playback.
                    loaded(mediaSource, mediaSource.load(), null);
                } catch (IOException e) {
                    loaded(mediaSource, 0, e);
                }
            }
        }).start();
    }

    /** Called on the loading thread; tells the listeners on the player's looper. */
    private void loaded(final MediaSource mediaSource, final long duration, final IOException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loading != mediaSource) {
                    return; // stopped, released or prepared again meanwhile
                }
                loading = null;
                if (error != null) {
                    setState(STATE_IDLE);
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(error));
                    }
                    return;
                }
                durationMs = duration;
                for (EventListener listener : listeners) {
                    listener.onTimelineChanged(new Timeline(), null);
                }
                setState(STATE_READY);
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            holdPosition();
            this.playWhenReady = playWhenReady;
            runPosition();
            report();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** From the end of the media, this plays it again. */
    public void seekTo(long positionMs) {
        holdPosition();
        this.positionMs = durationMs > 0 ? Math.min(Math.max(positionMs, 0), durationMs) : positionMs;
        if (state == STATE_ENDED && this.positionMs < durationMs) {
            setState(STATE_READY);
        } else {
            runPosition();
        }
    }

    public long getCurrentPosition() {
        if (state == STATE_READY && playWhenReady) {
            return Math.min(durationMs, positionMs + SystemClock.elapsedRealtime() - clockMs);
        }
        return positionMs;
    }

    public long getDuration() {
        // Before a load finishes this gives 0, where ExoPlayer gives C.TIME_UNSET for an unknown
        // duration.
        return durationMs;
    }

    public void stop() {
        loading = null;
        setState(STATE_IDLE);
    }

    /** No callback follows. */
    public void release() {
        listeners.clear();
        stop();
    }

    private void setState(int state) {
        holdPosition();
        this.state = state;
        runPosition();
        report();
    }

    private void report() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void holdPosition() {
        positionMs = getCurrentPosition();
        handler.removeCallbacks(endOfMedia);
    }

    private void runPosition() {
        clockMs = SystemClock.elapsedRealtime();
        if (state == STATE_READY && playWhenReady) {
            handler.postDelayed(endOfMedia, durationMs - positionMs);
        }
    }
}
