/*
 * Turns a stream of copied byte ranges into whole video samples for an ExoPlayer reader. A writer
 * thread calls write with CopyDataInfo chunks. Bytes build up in a partial Segment taken from the
 * empty side of the output pool. Each start-of-frame chunk closes the previous sample, which is
 * parsed for H.264 headers when it is frame index 0 and then queued on the filled side. The reader
 * side (read, peekTimeUs, getTrackFormat) consumes filled Segments and returns them to the empty
 * side. Per-sample time, flags and ES dimensions live in SampleMetadata slots indexed by Segment
 * id, so ids must stay below gopCount.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.annotation.TargetApi;
import android.os.Build;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.torterex.common.Log;
import com.torterex.common.VersionUtil;
import com.torterex.wsdk.domain.streaming.ByteBufferPool;
import com.torterex.wsdk.domain.streaming.StreamingConstants;
import com.torterex.wsdk.domain.streaming.downloader.Segment;
import com.torterex.wsdk.domain.streaming.player.CopyDataInfo;
import com.torterex.wsdk.domain.streaming.player.H264EsParser;
import com.torterex.wsdk.domain.streaming.player.IEsParser;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Takes input segments and emits media samples.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SampleExtractor {
    /**
     * Maximum input size given to the video format, used only on Jelly Bean MR2 and later; older
     * versions get 0.
     */
    private static final int DEFAULT_INPUT_BUFFER_SIZE = 84992;
    public static final String TAG = SampleExtractor.class.getSimpleName();

    private final ByteBufferPool mSourceBufferPool;
    private final ByteBufferPool mOutputSamples;
    private final H264EsParser mH264EsParser = new H264EsParser();
    private final MediaFormatHolder mCurrentSampleFormat;
    /**
     * Segment currently being filled by write. It is taken lazily from the empty side of
     * mOutputSamples and moves to the filled side once the next frame starts.
     */
    private Segment mPartialSample;
    /**
     * One slot per Segment id, reused across samples; releaseSample resets a slot when its Segment
     * goes back to the pool.
     */
    private final SampleMetadata[] mSampleMetadata;
    private TrackInfo[] mTrackInfos;
    /**
     * Timestamp of the last sample finalized. The writer thread sets it, and prepare resets it to
     * invalid.
     */
    long mLastBufferedPositionUs = StreamingConstants.INVALID_TIME_US;

    /**
     * Constructor
     *
     * @param gopCount
     *            the number of sample metadata slots to hold.
     * @param sourceBufferPool the buffer pool for receiving data into. Must not be null.
     */
    public SampleExtractor(int gopCount, ByteBufferPool sourceBufferPool, ByteBufferPool outputSamples) {
        mSourceBufferPool = sourceBufferPool;
        mOutputSamples = outputSamples;
        mSampleMetadata = new SampleMetadata[gopCount];

        for (int i = 0; i < gopCount; i++) {
            mSampleMetadata[i] = new SampleMetadata();
        }

        mCurrentSampleFormat = new MediaFormatHolder();
    }

    /**
     * Prepares the extractor for enable and getTrack*
     */
    public void prepare() {
        mLastBufferedPositionUs = StreamingConstants.INVALID_TIME_US;
        int trackCount = getTrackCount();
        // getTrackInfo indexes this array, so calling it before prepare throws a
        // NullPointerException.
        mTrackInfos = new TrackInfo[trackCount];
        for (int index = 0; index < trackCount; ++index) {
            mTrackInfos[index] = new TrackInfo(StreamingConstants.Video.DEFAULT_MIME, -1L);
        }
    }

    /**
     * Gets the number of tracks.
     * @return the number of tracks
     */
    public int getTrackCount() {
        return 1;
    }

    /**
     * Get the track information
     * @param track the track index. @see {@link #getTrackCount()}
     * @return {@link TrackInfo}
     */
    public TrackInfo getTrackInfo(int track) {
        return mTrackInfos[track];
    }

    /**
     * Get the track index contained by calls to {@link #peekTimeUs()}
     */
    public int getSampleTrackIndex() {
        return 0;
    }

    /**
     * Get the track format
     * @param track the track index @see {@link #getTrackCount()}
     * @return the track format
     */
    public MediaFormat getTrackFormat(int track) {
        MediaFormat res = null;
        // The format comes from the metadata of the next sample to be read; with nothing queued
        // the method returns null, not the last cached format.
        if (0 != mOutputSamples.getFilledCount()) {
            updateFormat(
                mSampleMetadata[mOutputSamples.peekFilled().id()].getEsMetadata(),
                mCurrentSampleFormat);

            // When dimensions are unknown or unchanged, updateFormat keeps the cached instance,
            // which is still null if no sync frame has been parsed yet.
            res = mCurrentSampleFormat.format;
        }
        return res;
    }

    /**
     * Performs the extraction.
     * Call only one extract thread,
     * @param srcData
     */
    public void write(CopyDataInfo srcData) {
        try {
            // Is it a release pill?
            Segment segment = srcData.getSegment();
            // A release pill carries no media, so its segment is only cleared and returned to the
            // source pool.
            if (srcData.isReleasePill()) {
                segment.clear();
                mSourceBufferPool.putEmpty(segment);
            } else {
                if (null == mPartialSample) {
                    mPartialSample = mOutputSamples.takeEmpty();
                }

                // Need to finalize current partial sample?
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "interrupted " + Thread.currentThread().getName());
                } else {
                    // A start-of-frame chunk means the previous sample is complete; position() > 0
                    // skips this when nothing has been written yet. Finalizing must come before
                    // the copy below, or the new frame's bytes would join the old sample.
                    if (srcData.isStartOfFrame() && mPartialSample.buffer().position() > 0) {
                        if (finalizeSample(mPartialSample)) {
                            mPartialSample = mOutputSamples.takeEmpty();
                        } else {
                            Log.i(TAG, "finalize failed, resetting mPartialSample");
                            // On failure the same Segment is kept, so its bytes are discarded and
                            // the new frame overwrites them.
                            mPartialSample.clear();
                        }
                    }

                    // Copy what you can to the partial.
                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(TAG, "interrupted " + Thread.currentThread().getName());
                    } else {
                        int copySize = srcData.getSize();
                        // Bytes beyond the partial's remaining capacity are dropped: a 5000-byte
                        // chunk into a buffer with 3000 left copies 3000 and loses the rest.
                        if (copySize > mPartialSample.buffer().remaining()) {
                            Log.w(TAG, "truncating size of copy old/new, " + copySize + "," + mPartialSample.buffer().remaining());
                            copySize = mPartialSample.buffer().remaining();
                        }
                        copy(
                                segment.buffer(),
                                srcData.getOffset(),
                                copySize,
                                mPartialSample.buffer());

                        // Metadata is set after finalizing, so it lands on the new partial's slot
                        // and not on the one just queued.
                        if (srcData.isStartOfFrame()) {
                            initializeSample(mPartialSample, srcData);
                        }
                    }
                }
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            Log.i(TAG, "SampleExtractor.write interrupted");
        } catch (Exception e) {
            // Other errors are logged and swallowed, so one bad chunk does not end the writer
            // thread.
            Log.e(TAG, "SampleExtractor.write", e);
        }
    }

    /**
     * Read the next sample.
     * @param sampleHolder where data goes.
     * @return either -3 (sample read) or -2 (nothing read)
     * @see com.google.android.exoplayer.SampleSource
     */
    public int read(SampleHolder sampleHolder) {
        int res = SampleSource.NOTHING_READ;

        boolean release = false;
        Segment sample = null;
        try {
            if (0 != mOutputSamples.getFilledCount()) {
                sample = mOutputSamples.takeFilled();
                release = true;

                SampleMetadata sampleMetadata =
                        mSampleMetadata[sample.id()];

                // With no destination buffer, size stays 0 and NOTHING_READ is returned, even
                // though the sample was dequeued and released.
                if (null != sampleHolder.data) {
                    sampleHolder.data.put(sample.buffer());
                    // limit is the sample length set by the flip in finalizeSample. The put
                    // advances the sample buffer's position, which releaseSample then clears.
                    sampleHolder.size = sample.buffer().limit();
                } else {
                    sampleHolder.size = 0;
                }
                sampleHolder.timeUs = sampleMetadata.getPositionUs();
                sampleHolder.flags = sampleMetadata.getFlags();
            } else {
                return res;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "read", e);
            sampleHolder.size = 0;
        } finally {
            // Releasing in finally returns the Segment and resets its slot even if the copy
            // throws; timestamp and flags were already read.
            if (release) {
                releaseSample(sample);
            }
        }

        if (0 < sampleHolder.size) {
            res = SampleSource.SAMPLE_READ;
        }

        return res;
    }

    /**
     * Gets the next sample time in Us without removing it.
     */
    public long peekTimeUs() {
        long res;
        Segment partialSample = mOutputSamples.peekFilled();
        if (null == partialSample) {
            // no sample available
            res = StreamingConstants.INVALID_TIME_US;
        } else {
            // Reads the time from the head sample's metadata slot without dequeuing it.
            res = mSampleMetadata[partialSample.id()].getPositionUs();
        }
        return res;
    }

    /**
     * Gets the number of avaiable samples. The actual is racy, as it is unprotected.
     */
    public int getSampleCount() {
        return mOutputSamples.getFilledCount();
    }

    public long getBufferedPositionUs() {
        return mLastBufferedPositionUs;
    }

    // --------------------------------------------------------------------------------------------
    // Implementation
    private void initializeSample(Segment sample, CopyDataInfo copyDataInfo) {
        // Uses the field mPartialSample rather than the sample parameter; write passes that same
        // Segment.
        mSampleMetadata[mPartialSample.id()].update(copyDataInfo);
    }

    private boolean finalizeSample(Segment sample) {
        boolean res = false;
        ByteBuffer byteBuffer = sample.buffer();
        // flip sets limit to the bytes written and position to 0, so the parser and read see
        // exactly this sample.
        byteBuffer.flip();
        SampleMetadata sampleMetadata = mSampleMetadata[sample.id()];

        // Some frames don't have headers.
        if (0 == sampleMetadata.getFrameIndex()) {
            try {
                // parse es
                mH264EsParser.parse(byteBuffer, sampleMetadata.getEsMetadata());
            } catch (BufferUnderflowException bue) {
                Log.w(TAG, "BufferUnderflowException: parse es pos/lim, " + byteBuffer.position() + "," + byteBuffer.limit());
                // A parse failure returns false before queuing, so a sync frame that fails to
                // parse is never given to the reader.
                return res;
            } catch (Exception e) {
                Log.w(TAG, "parse es pos/lim, " + byteBuffer.position() + "," + byteBuffer.limit(), e);
                return res;
            }
        }

        // The parser moves the position, so it is rewound before queuing; the limit from the flip
        // is kept.
        byteBuffer.position(0);

        // put in successfully re-wound
        mOutputSamples.putFilled(sample);
        res = true;

        // move last buffered watermark
        mLastBufferedPositionUs = sampleMetadata.getPositionUs();

        // return result
        return res;
    }

    private void releaseSample(Segment sample) {
        // The slot is reset before the Segment returns to the empty side, so the next taker does
        // not inherit stale flags, frame index or ES data.
        mSampleMetadata[sample.id()].reset();
        sample.clear();
        mOutputSamples.putEmpty(sample);
    }

    private static boolean updateFormat(IEsParser.MetadataHolder metadataHolder, MediaFormatHolder mediaFormatHolder) {
        boolean res = false;
        // A new format is built only when both dimensions are known and the cache is empty or
        // differs: cached 1280x720 with parsed 1920x1080 replaces it, while parsed 0x0 keeps the
        // old one.
        if (0 != metadataHolder.width
                && 0 != metadataHolder.height &&
                (null == mediaFormatHolder.format
                        || mediaFormatHolder.format.width != metadataHolder.width
                        || mediaFormatHolder.format.height != metadataHolder.height)) {
            mediaFormatHolder.format = createVideoFormat(metadataHolder.width, metadataHolder.height);

            res = true;
        }
        return res;
    }

    private static MediaFormat createVideoFormat(int maxWidth, int maxHeight) {
        return MediaFormat.createVideoFormat(
                StreamingConstants.Video.DEFAULT_MIME,
                VersionUtil.hasJellyBeanMR2() ? DEFAULT_INPUT_BUFFER_SIZE : 0,
                maxWidth,
                maxHeight,
                null);
    }

    private int copy(ByteBuffer srcBuf, int offset, int length, ByteBuffer dstBuf) throws InterruptedException {
        // A read-only duplicate is windowed so the shared source buffer's position and limit stay
        // untouched. Limit is set before position because a position past the current limit would
        // throw: offset 100 with length 50 copies bytes 100 to 149.
        ByteBuffer srcSlice = srcBuf.asReadOnlyBuffer();
        srcSlice.limit(offset + length);
        srcSlice.position(offset);

        dstBuf.put(srcSlice);

        // Returns the requested length, which write has already clamped to the destination's
        // remaining space.
        return length;
    }
}
