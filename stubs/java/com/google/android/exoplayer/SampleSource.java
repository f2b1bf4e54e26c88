package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 1.x's SampleSource: the contract between a media source and the
 * renderers that read it; not the real library.
 */
public interface SampleSource {
    int END_OF_STREAM = -1;
    int NOTHING_READ = -2;
    int SAMPLE_READ = -3;
    int FORMAT_READ = -4;
    int DISCONTINUITY_READ = -5;

    boolean prepare(long positionUs) throws IOException;

    int getTrackCount();

    TrackInfo getTrackInfo(int track);

    void enable(int track, long positionUs);

    void disable(int track);

    boolean continueBuffering(long positionUs) throws IOException;

    int readData(int track, long playbackPositionUs, MediaFormatHolder formatHolder,
            SampleHolder sampleHolder, boolean onlyReadDiscontinuity) throws IOException;

    long getBufferedPositionUs();

    void seekToUs(long positionUs);

    void release();
}
