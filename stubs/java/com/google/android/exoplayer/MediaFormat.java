package com.google.android.exoplayer;

import java.util.List;

/**
 * Stand-in for ExoPlayer 1.x's MediaFormat: the format of a video track; not the real library.
 */
public final class MediaFormat {
    public final String mimeType;
    public final int width;
    public final int height;

    private MediaFormat(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    /** Input size and initialization data matter only to a decoder, which the stand-in lacks. */
    public static MediaFormat createVideoFormat(String mimeType, int maxInputSize, int width,
            int height, List<byte[]> initializationData) {
        return new MediaFormat(mimeType, width, height);
    }
}
