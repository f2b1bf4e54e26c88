/*
 * Immutable record of one elementary stream chunk: its segment, its byte offset and length there,
 * its frame index, its GOP and frame boundary flags, and its PTS. A release pill, made by
 * newReleasePill, instead tells a queue consumer that its segment has no more chunks.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

// Wrapper for segment offset/size info from Demuxer
// - reference to Segment resource object
public class CopyDataInfo {
    public static final String TAG = CopyDataInfo.class.getSimpleName();
    /**
     * Goes into a release pill's offset, size and PTS; isReleasePill tests only the size.
     */
    public static final int PILL_RELEASE_VALUE = -2;

    private final Segment mSegment;
    private final int mOffset;
    private final int mSize;
    private final int mFrameIdx;
    private final boolean mEndOfGop;
    private final boolean mStartOfFrame;
    private final boolean mEndOfFrame;
    private final long mPts; // pts in 90khz unit

    public CopyDataInfo(final Segment segment,
                                         final int offset,
                                         final int size,
                                         final int frameIdx,
                                         final boolean endOfGop,
                                         final boolean startOfFrame,
                                         final boolean endOfFrame,
                                         final long timestamp) {
        mSegment = segment;

        {
            mOffset = offset;
            mSize = size;
            mFrameIdx = frameIdx;
            mEndOfGop = endOfGop;
            mStartOfFrame = startOfFrame;
            mEndOfFrame = endOfFrame;
            mPts = timestamp;
        }
    }

    public static CopyDataInfo newReleasePill(final Segment segment) {
        // Frame index -1 and all flags false, so a pill never counts as a GOP or frame start.
        return new CopyDataInfo(segment, PILL_RELEASE_VALUE, PILL_RELEASE_VALUE, -1, false, false, false, PILL_RELEASE_VALUE);
    }

    public Segment getSegment() {
        return mSegment;
    }

    public boolean isReleasePill() {
        return mSize == PILL_RELEASE_VALUE;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getSize() {
        return mSize;
    }

    public int getFrameIndex() {
        return mFrameIdx;
    }

    public boolean isStartOfGop() {
        // True only for the chunk that opens the first frame after a frame index reset, meaning
        // index 0 with start-of-frame set.
        return mFrameIdx == 0 && mStartOfFrame;
    }

    public boolean isEndOfGop() {
        return mEndOfGop;
    }

    public boolean isStartOfFrame() {
        return mStartOfFrame;
    }

    public boolean isEndOfFrame() {
        return mEndOfFrame;
    }

    public long getPts() {
        return mPts;
    }

    /**
     * For example, pts 90000 gives 1000*90000/90 = 1000000 microseconds, one second; multiplying
     * first keeps precision, and a pill's pts of -2 gives -22.
     */
    public long getPositionUs() {
        // convert 90khz pts to microseconds
        return 1000*mPts/90;
    }

    @Override
    public String toString() {
        return "segid/offset/size/frm/eog/sof/eof/pts, "
                + mSegment.id() + "," + mOffset + "," + mSize + "," + mFrameIdx + "," + mEndOfGop + "," + mStartOfFrame + "," + mEndOfFrame + "," + mPts;
    }
}
