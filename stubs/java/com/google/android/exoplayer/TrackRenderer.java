package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 1.x's TrackRenderer: one track's part of playback, driven by ExoPlayer
 * on its playback thread; not the real library.
 */
public abstract class TrackRenderer {
    /** Prepares the renderer at positionUs; false while its source is not ready yet. */
    abstract boolean prepare(long positionUs) throws IOException;

    /** The duration of the renderer's track in microseconds, -1 when unknown. */
    abstract long getDurationUs();

    abstract void setEnabled(boolean enabled, long positionUs);

    /** Advances the renderer to positionUs; true once its track has ended. */
    abstract boolean doSomeWork(long positionUs) throws IOException;

    abstract void seekTo(long positionUs);

    abstract void release();

    /** Handles a message sent through ExoPlayer; the stand-in draws nothing, so none is needed. */
    protected void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
