/*
 * Static helpers that build CopyDataInfo records, either with every field given or with defaults
 * for a plain byte range.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.wsdk.domain.streaming.StreamingConstants;
import com.torterex.wsdk.domain.streaming.downloader.Segment;

/**
 * Factory for creating CopyDataInfo objects.
 */
class CopyDataInfoFactory {
    public static CopyDataInfo newInstance(Segment segment,
                                      int offset,
                                      int size,
                                      int frameIdx,
                                      boolean endOfGop,
                                      boolean startOfFrame,
                                      boolean endOfFrame,
                                      long timestamp) {
        return new CopyDataInfo(segment, offset, size, frameIdx, endOfGop, startOfFrame, endOfFrame, timestamp);
    }

    /**
     * Uses frame index -1, all boundary flags false and INVALID_PTS, so the record is not a GOP or
     * frame start and has no timestamp.
     */
    public static CopyDataInfo newInstance(Segment segment,
                                      int offset,
                                      int size) {
        return newInstance(segment, offset, size, -1, false, false, false, StreamingConstants.INVALID_PTS);
    }
}
