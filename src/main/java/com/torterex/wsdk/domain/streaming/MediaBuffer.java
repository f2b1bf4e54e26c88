/*
 * Carries one frame's bytes with its key-frame flag, picture index and presentation timestamp. A
 * null buffer marks the two shared sentinel instances. asReadOnlyBuffer gives a view that leaves
 * this buffer's position alone, while writeTo drains into a channel and advances it, so getSize
 * shrinks afterwards.
 */
package com.torterex.wsdk.domain.streaming;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 *
 * Mediabuffer wraps a {@link ByteBuffer} together with its frame metadata
 */
public class MediaBuffer {

    /**
     * Negative ids mark the sentinels below, which carry no buffer; compare id() against these.
     */
    public static final int INVALID_ID = -1;
    public static final int CANCELLED_ID = -2;

    public static final MediaBuffer INVALID_MEDIA_BUFFER = new MediaBuffer(INVALID_ID, null);
    public static final MediaBuffer CANCELLED_MEDIA_BUFFER = new MediaBuffer(CANCELLED_ID, null);

    /**
     * Returned for sentinels so callers get zero remaining bytes instead of null.
     */
    private static final ByteBuffer EMPTY_READ_ONLY_BUFFER = ByteBuffer.allocate(0).asReadOnlyBuffer();

    private int mId;
    private ByteBuffer mBuffer;
    private boolean mIsKeyFrame;
    private int mPictureIdx;
    private long mPts;

    public MediaBuffer(int id, ByteBuffer buffer) {
        mId = id;
        mBuffer = buffer;
        mIsKeyFrame = false;
        // -1 means "not set" for both the picture index and the pts.
        mPictureIdx = -1;
        mPts = StreamingConstants.INVALID_PTS;
    }

    public int id() {
        return mId;
    }

    ByteBuffer buffer() {
        return mBuffer;
    }

    public boolean isKeyFrame() {
        return mIsKeyFrame;
    }

    public int getPictureIdx() {
        return mPictureIdx;
    }

    public long getPts() {
        return mPts;
    }

    public void setKeyFrame(boolean keyFrame) {
        mIsKeyFrame = keyFrame;
    }

    public void setPictureIdx(int pictureIdx) {
        mPictureIdx = pictureIdx;
    }

    public void setPts(long pts) {
        mPts = pts;
    }

    public boolean isBufferContentsAvailable() {
        return mBuffer != null;
    }

    /**
     * Remaining bytes between position and limit, e.g. position 100 and limit 1428 gives 1328; a
     * sentinel throws NullPointerException here, so check isBufferContentsAvailable first.
     */
    public int getSize() {
        return mBuffer.limit() - mBuffer.position();
    }

    /**
     * The view shares content but keeps its own position and limit, so reading it consumes nothing
     * here.
     */
    public ByteBuffer asReadOnlyBuffer() {
        return (mBuffer != null) ? mBuffer.asReadOnlyBuffer() : EMPTY_READ_ONLY_BUFFER;
    }

    /**
     * One write may not drain everything on a non-blocking channel; whatever it takes advances
     * this buffer's position.
     */
    public void writeTo(WritableByteChannel channel) throws IOException {
        if (mBuffer != null) {
            channel.write(mBuffer);
        }
    }
}
