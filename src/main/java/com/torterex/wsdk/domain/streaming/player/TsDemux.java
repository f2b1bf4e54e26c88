/*
 * Transport-stream demux used for non-LTP sessions: for each segment it resets the frame index,
 * then parses the bytes remaining in the segment's buffer with the filters held by BaseDemux.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.io.IOException;

class TsDemux extends BaseDemux {
    public static final String TAG = TsDemux.class.getSimpleName();

    private final IParser mParser = new TsParser();

    public TsDemux(DemuxFilter[] filters) {
        super(filters);
    }

    @Override
    protected void parse(Segment seg) throws IllegalArgumentException, IOException {
        mParser.parse(seg);
    }

    class TsParser implements IParser {
        @Override
        public void parse(Segment seg) throws IllegalArgumentException, IOException {
            resetFrameIndex();
            // remaining() is the byte count made readable by the downloader's flip.
            parseTs(seg, seg.buffer().remaining(), false, false);
        }
    }
}
