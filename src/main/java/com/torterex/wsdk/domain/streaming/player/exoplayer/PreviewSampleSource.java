/*
 * Reads samples from a SampleExtractor and rewrites their timestamps onto a consecutive timeline
 * that starts at the position given to enable. Each sample advances the timeline by its gap from
 * the previous original timestamp. When that gap is negative or too much data is buffered ahead,
 * it advances by the 60 fps period instead. A jump of more than 2.5 s in the source is reported as
 * a discontinuity, and a width or height change is reported as a new format. enable and disable
 * reset the timing state.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.StreamingConstants;
import com.torterex.wsdk.domain.streaming.contract.IVideoStatusObserver;

import java.io.IOException;

/**
 * Facilitates normalizing timestamps to be consecutive
 */
public class PreviewSampleSource extends SampleExtractorSampleSourceBase implements IVideoStatusObserver {
    private static final String TAG = PreviewSampleSource.class.getSimpleName();
    /**
     * 2,500,000 µs is 2.5 s; a larger jump in either direction between original timestamps counts
     * as a discontinuity.
     */
    private static final long DISCONTINUITY_THRESHOLD_US = 2500000L;
    /**
     * Original timestamp of the last returned sample. It is INVALID_TIME_US before the first
     * sample or after a discontinuity, and then the next sample is not advanced on the timeline.
     */
    private long mLastOriginalTimeUs = StreamingConstants.INVALID_TIME_US;
    private long mRebasedPositionUs = StreamingConstants.INVALID_TIME_US;
    private final long mBufferingThresholdUs;
    /**
     * Last format reported downstream; null makes the next non-null format be reported.
     */
    private MediaFormat mDownstreamMediaFormat;

    public PreviewSampleSource(SampleExtractor sampleExtractor, int downstreamRendererCount, long bufferingThresholdUs) {
        super(sampleExtractor, downstreamRendererCount);

        mBufferingThresholdUs = bufferingThresholdUs;
    }

    @Override
    public void enable(int track, long positionUs) {
        super.enable(track, positionUs);
        mDownstreamMediaFormat = null;
        mLastOriginalTimeUs = StreamingConstants.INVALID_TIME_US;
        // The first sample after enable is stamped with positionUs itself.
        mRebasedPositionUs = positionUs;
    }

    @Override
    public void disable(int track) {
        super.disable(track);
        mLastOriginalTimeUs = StreamingConstants.INVALID_TIME_US;
        mRebasedPositionUs = StreamingConstants.INVALID_TIME_US;
    }

    @Override
    public int readData(int track, long playbackPositionUs, MediaFormatHolder formatHolder, SampleHolder sampleHolder, boolean onlyReadDiscontinuity) throws IOException {
        final int ret;
        final long peekOriginalTimeUs = mSampleExtractor.peekTimeUs();
        if (peekOriginalTimeUs == StreamingConstants.INVALID_TIME_US) {
            ret = SampleSource.NOTHING_READ;
        } else  {
            if (StreamingConstants.INVALID_TIME_US != mLastOriginalTimeUs) {
                final long peekSinceUs = peekOriginalTimeUs - mLastOriginalTimeUs;
                // Example: last 10,000,000 µs and peek 13,000,000 µs give 3,000,000 µs, past the
                // threshold. The sample stays unread, and the next read stamps it with the
                // unchanged rebased position.
                if (peekSinceUs < -DISCONTINUITY_THRESHOLD_US ||
                        peekSinceUs > DISCONTINUITY_THRESHOLD_US) {
                    Log.d(TAG, "DISCONTINUITY, peekOrig/lastOrig/since," + peekOriginalTimeUs + "," + mLastOriginalTimeUs + "," + peekSinceUs);
                    mLastOriginalTimeUs = StreamingConstants.INVALID_TIME_US;
                    return SampleSource.DISCONTINUITY_READ;
                }
            }

            // While only discontinuities are requested, samples stay in the extractor.
            if (onlyReadDiscontinuity) {
                ret = SampleSource.NOTHING_READ;
            } else {
                final int extractorTrackIndex = mSampleExtractor.getSampleTrackIndex();
                if (extractorTrackIndex == track) {
                    // The format of extractor track 0 is compared, whatever track was asked for.
                    final MediaFormat format = mSampleExtractor.getTrackFormat(0);
                    if (resolutionChanged(format)) {
                        formatHolder.format = format;
                        mDownstreamMediaFormat = format;
                        // The sample stays unread and comes back on the next call, once the format
                        // matches.
                        ret = SampleSource.FORMAT_READ;
                    } else {
                        ret = mSampleExtractor.read(sampleHolder);
                        if (ret == SampleSource.SAMPLE_READ) {
                            if (StreamingConstants.INVALID_TIME_US != mLastOriginalTimeUs) {
                                // Rebase the sample timestamp onto a consecutive timeline; speed up when too much is buffered.
                                long nextIncrementUs = sampleHolder.timeUs - mLastOriginalTimeUs;
                                // The buffered amount is measured in original time from the last
                                // returned sample. Example: with a 500,000 µs threshold, 700,000
                                // µs buffered replaces the real gap with the 60 fps period.
                                long bufferedAmountUs = getBufferedAmountUs();
                                if (bufferedAmountUs > mBufferingThresholdUs) {
                                    nextIncrementUs = StreamingConstants.PERIOD_60_FPS_US;
                                    Log.d(TAG, "speedup bufamt/thresh/next," + bufferedAmountUs + "," + mBufferingThresholdUs + "," + nextIncrementUs);
                                }
                                // A backwards step in original time is replaced by the fixed
                                // period.
                                if (nextIncrementUs < 0) {
                                    Log.d(TAG, "forcing nextIncrementUs");
                                    nextIncrementUs = StreamingConstants.PERIOD_60_FPS_US;
                                }
                                mRebasedPositionUs += nextIncrementUs;
                            }
                            // Stored before the overwrite, so the next gap is measured in original
                            // time.
                            mLastOriginalTimeUs = sampleHolder.timeUs;

                            sampleHolder.timeUs = mRebasedPositionUs;
                        }
                    }
                } else if (extractorTrackIndex < 0) {
                    Log.w(TAG, "END_OF_STREAM");
                    ret = SampleSource.END_OF_STREAM;
                } else {
                    ret = SampleSource.NOTHING_READ;
                }
            }
        }

        return ret;
    }

    private boolean resolutionChanged(MediaFormat format) {
        // Only width and height count. A null format never counts as a change, so the sample is
        // read instead.
        return (format != null) &&
                (mDownstreamMediaFormat == null ||
                        format.width != mDownstreamMediaFormat.width ||
                        format.height != mDownstreamMediaFormat.height);
    }

    @Override
    public long getBufferedPositionUs() {
        final long bufferedAmountUs = getBufferedAmountUs();
        // Example: rebased 5,000,000 µs, extractor buffered to 20,100,000 µs and last original
        // 20,000,000 µs give 5,100,000 µs.
        return bufferedAmountUs < 0 ? -1 : (mRebasedPositionUs + bufferedAmountUs);
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        Log.i(TAG, "onDroppedFrames,count/elapsed," + count + "," + elapsed);
    }

    private long getBufferedAmountUs() {
        // Gives -1 until a sample has been returned since enable or the last discontinuity.
        return (StreamingConstants.INVALID_TIME_US == mLastOriginalTimeUs) ? -1L : mSampleExtractor.getBufferedPositionUs() - mLastOriginalTimeUs;
    }
}
