package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's ExoPlaybackException: a playback failure reported to
 * ExoPlayer.Listener; not the real library.
 */
public final class ExoPlaybackException extends Exception {
    /** True when the failure was not one the renderers report, but caught by the player loop. */
    public final boolean caughtAtTopLevel;

    ExoPlaybackException(Throwable cause, boolean caughtAtTopLevel) {
        super(cause);
        this.caughtAtTopLevel = caughtAtTopLevel;
    }
}
