package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.os.Build;

import com.torterex.wsdk.domain.streaming.player.CopyDataInfo;
import com.torterex.wsdk.domain.streaming.player.IEsParser;

/**
 * Holds the stream metadata of a sample segment.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class SampleMetadata {
    public static final String TAG = SampleMetadata.class.getSimpleName();

    private int mFrameIdx;
    private IEsParser.MetadataHolder mEsMetadata;
    private long mPositionUs;
    private int mFlags;

    public SampleMetadata() {
        mEsMetadata = new IEsParser.MetadataHolder();
        // -1 means no frame yet. It must not be 0, which would mark the slot as a sync frame that
        // gets parsed.
        mFrameIdx = -1;
    }

    /**
     * Reset this meta.
     */
    public void reset() {
        mEsMetadata.reset();
        mFrameIdx = -1;
        // mPositionUs is left as is, since update() overwrites it.
        mFlags = 0;
    }

    /**
     * Update.
     * @param copyDataInfo
     */
    public void update(CopyDataInfo copyDataInfo) {
        mFrameIdx = copyDataInfo.getFrameIndex();
        mPositionUs = copyDataInfo.getPositionUs();
        // Frame index 0 is the sync sample, and it is the only index SampleExtractor parses for
        // headers.
        if (0 == mFrameIdx) {
            mFlags = MediaExtractor.SAMPLE_FLAG_SYNC;
        } else {
            mFlags = 0;
        }
    }

    /**
     * Gets the es frame index.
     * @return the es frame index. E.g. I-frame index.
     */
    public int getFrameIndex() {
        return mFrameIdx;
    }

    /**
     * Gets the sample position
     */
    public long getPositionUs() {
        return mPositionUs;
    }

    public IEsParser.MetadataHolder getEsMetadata() {
        return mEsMetadata;
    }

    public int getFlags() {
        return mFlags;
    }
}
