/*
 * Adapts a SampleExtractor to ExoPlayer's SampleSource by forwarding preparation and track queries
 * to it, while enable, disable, seek and release do nothing here. The class is abstract, so a
 * subclass supplies the rest of the interface through the shared mSampleExtractor.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;

import java.io.IOException;

/**
 * SampleExtractorSampleSource base class extracts samples.
 */
abstract class SampleExtractorSampleSourceBase implements SampleSource {
    private static final String TAG = SampleExtractorSampleSourceBase.class.getSimpleName();
    private boolean mIsPrepared;
    protected final SampleExtractor mSampleExtractor;

    public SampleExtractorSampleSourceBase(SampleExtractor sampleExtractor, int downstreamRendererCount) {
        mSampleExtractor = sampleExtractor;
    }

    // --------------------------------------------------------------------------------------------
    // SampleSource

    @Override
    public boolean prepare(long positionUs) throws IOException {
        // prepare runs once; later calls return true without rebuilding track info or resetting
        // the extractor's buffered position.
        if (!mIsPrepared) {
            mSampleExtractor.prepare();
            mIsPrepared = true;
        }
        return true;
    }

    @Override
    public int getTrackCount() {
        return mSampleExtractor.getTrackCount();
    }

    @Override
    public TrackInfo getTrackInfo(int track) {
        return mSampleExtractor.getTrackInfo(track);
    }

    @Override
    public void enable(int track, long positionUs) {

    }

    @Override
    public void disable(int track) {

    }

    @Override
    public boolean continueBuffering( long positionUs) throws IOException {
        // Buffering counts as done once at least one finished sample is queued; the count is read
        // without locking.
        return (mSampleExtractor.getSampleCount() > 0);
    }

    @Override
    public long getBufferedPositionUs() {
        // unknown
        return -1L;
    }

    @Override
    public void seekToUs(long positionUs) {

    }

    @Override
    public void release() {

    }
}
