package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1.x's TrackInfo: a track's MIME type and duration (-1 when unknown);
 * not the real library.
 */
public final class TrackInfo {
    public final String mimeType;
    public final long durationUs;

    public TrackInfo(String mimeType, long durationUs) {
        this.mimeType = mimeType;
        this.durationUs = durationUs;
    }
}
