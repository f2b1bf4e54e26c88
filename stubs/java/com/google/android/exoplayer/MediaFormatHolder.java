package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's MediaFormatHolder: receives a format read from a SampleSource;
 * not the real library.
 */
public final class MediaFormatHolder {
    public MediaFormat format;
}
