package com.google.android.exoplayer;

import android.media.MediaCodec;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 1.x's MediaCodecTrackRenderer: reads the first track of its type from a
 * SampleSource as playback advances, and drops the samples instead of decoding them; not the
 * real library.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /** Stand-in for the failure to set up a decoder; the stand-in sets up none. */
    public static class DecoderInitializationException extends Exception {
    }

    private final SampleSource mSource;
    private final MediaFormatHolder mFormatHolder = new MediaFormatHolder();
    /** Its data buffer stays null, so the source drops each sample it reads. */
    private final SampleHolder mSampleHolder = new SampleHolder();
    private int mTrack = -1;
    private long mDurationUs = -1;
    private boolean mEnabled;
    private boolean mEnded;

    MediaCodecTrackRenderer(SampleSource source) {
        mSource = source;
    }

    /** Whether this renderer plays tracks of the given MIME type. */
    abstract boolean handlesMimeType(String mimeType);

    /** Called on the playback thread when the source reads a new format. */
    void onFormat(MediaFormat format) {
    }

    protected boolean canReconfigureCodec(MediaCodec codec, boolean codecIsAdaptive,
            MediaFormat oldFormat, MediaFormat newFormat) {
        return oldFormat.mimeType.equals(newFormat.mimeType) && (codecIsAdaptive
                || (oldFormat.width == newFormat.width && oldFormat.height == newFormat.height));
    }

    @Override
    boolean prepare(long positionUs) throws IOException {
        if (!mSource.prepare(positionUs)) {
            return false;
        }
        for (int i = 0; i < mSource.getTrackCount() && mTrack < 0; i++) {
            TrackInfo info = mSource.getTrackInfo(i);
            if (info.mimeType != null && handlesMimeType(info.mimeType)) {
                mTrack = i;
                mDurationUs = info.durationUs;
            }
        }
        return true;
    }

    @Override
    long getDurationUs() {
        return mDurationUs;
    }

    @Override
    void setEnabled(boolean enabled, long positionUs) {
        if (mTrack >= 0 && enabled != mEnabled) {
            mEnabled = enabled;
            mEnded = false;
            if (enabled) {
                mSource.enable(mTrack, positionUs);
            } else {
                mSource.disable(mTrack);
            }
        }
    }

    @Override
    boolean doSomeWork(long positionUs) throws IOException {
        if (mEnabled && !mEnded) {
            mSource.continueBuffering(positionUs);
            int result = mSource.readData(mTrack, positionUs, mFormatHolder, mSampleHolder, false);
            if (result == SampleSource.FORMAT_READ) {
                onFormat(mFormatHolder.format);
            }
            mEnded = result == SampleSource.END_OF_STREAM;
        }
        return !mEnabled || mEnded;
    }

    @Override
    void seekTo(long positionUs) {
        if (mEnabled) {
            mSource.seekToUs(positionUs);
            mEnded = false;
        }
    }

    @Override
    void release() {
        setEnabled(false, 0);
        mSource.release();
    }
}
