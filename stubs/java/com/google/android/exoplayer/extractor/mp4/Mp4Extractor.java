package com.google.android.exoplayer.extractor.mp4;

/**
 * Stand-in for ExoPlayer 1.x's Mp4Extractor: names the MP4 container to an
 * ExtractorSampleSource, which reads no samples from it; not the real library.
 */
public final class Mp4Extractor {
    /** The MIME type of the container this extractor reads. */
    public static final String MIME_TYPE = "video/mp4";
}
