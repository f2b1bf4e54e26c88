package com.torterex.wsdk.domain.streaming.player;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Demuxer implementation for LTP packets.
 * - assumes LTP packet is entirely contained within a segment
 * - LTP header has 'end of frame' bit
 * - LTP header has 'end of GOP' bit
 */
class LtpDemux extends BaseDemux {
    public static final String TAG = LtpDemux.class.getSimpleName();

    /**
     * Two states: scan for a block with datagram number 0, then parse every 1328-byte block. The
     * state carries over between segments.
     */
    private final IParser START_OF_SEGMENT_PARSER = new StartOfSegmentParser();
    private final IParser FULL_LTP_PARSER = new FullLtpParser();
    private IParser mParser;

    public LtpDemux(final DemuxFilter[] demuxFilters) {
        super(demuxFilters);
        mParser = START_OF_SEGMENT_PARSER;
    }

    @Override
    protected void parse(final Segment segment) throws IllegalArgumentException, IOException {
        mParser.parse(segment);
    }

    /**
     * Block layout: flag byte, 2 skipped bytes, mtu_packet_type, 4-byte ltp_header,
     * datagram_number, datagram_length. That is 12 header bytes, leaving 1316 = 7 * 188 for TS.
     */
    private class FullLtpParser implements IParser {

        @Override
        public void parse(final Segment segment) throws IllegalArgumentException, IOException {

            // get LTP header info
            // - check end of frame bit
            // - check end of gop bit
            // - check datagram_payload_size
            // - pass the TS payload to the PID filters

            final ByteBuffer buffer = segment.buffer();
            final int pos = buffer.position();

            // The finally block always moves to pos + 1328. A target past the limit makes
            // Buffer.position throw IllegalArgumentException, which replaces any exception in
            // flight.
            try {
                boolean endOfFrame = false;
                boolean endOfGop = false;

                int rtp = getUint8(buffer);
                boolean endOfFrameSupported = true;
                if (endOfFrameSupported) {
                    // Bit 1 marks end of frame, bit 0 end of GOP.
                    endOfFrame = ((rtp >> 1) & 1) > 0;
                    endOfGop = (rtp & 1) > 0;
                }

                // skip two header bytes
                buffer.get();
                buffer.get();

                // Read only to move past the field; the value is unused.
                final int mtu_packet_type = getUint8(buffer);

                final long ltp_header = getUint32(buffer);

                // datagram_number 0 marks the start of a new datagram
                final int datagram_number   = getUint16(buffer);
                final int datagram_length   = getUint16(buffer);

                if (datagram_number == 0) {
                    // The first PES start in this datagram becomes frame 0, the GOP start.
                    resetFrameIndex();
                }
                if (datagram_length == 0) {
                    Log.w(TAG, "datagram_payload_size == 0");
                    // The block is still skipped by the finally block, and the next parse scans
                    // again.
                    mParser = START_OF_SEGMENT_PARSER;
                }
                else {
                    parseTs(segment, datagram_length, endOfGop, endOfFrame);
                }
            }
            catch (BufferUnderflowException ex) {
                Log.w(TAG, "BufferUnderflowException segment id, " + segment.id());
                mParser = START_OF_SEGMENT_PARSER;

                // non-recoverable
                throw new IllegalArgumentException(ex.getMessage());
            }
            catch (IllegalArgumentException ex) {
                Log.w(TAG, "IllegalArgumentException segment id, " + segment.id());
                mParser = START_OF_SEGMENT_PARSER;

                throw ex;
            }
            finally {
                // ensure buffer position advances past datagram frame block
                ((Buffer) buffer).position(pos+1328);
            }
        }

    }

    /**
     * Blocks before the first one with datagram number 0 are dropped. If none is found, the scan
     * continues into the next segment.
     */
    private class StartOfSegmentParser implements IParser {

        @Override
        public void parse(final Segment segment) throws IllegalArgumentException, IOException {
            final ByteBuffer buffer = segment.buffer();
            while (buffer.remaining() > 0) {

                final int pos = buffer.position();
                final boolean ltpHeaderFound = parseStartOfSegment(buffer);
                if (ltpHeaderFound) {
                    // reset position prior to parseStartOfSegment, move to next state, process full frame
                    ((Buffer) buffer).position(pos);
                    mParser = FULL_LTP_PARSER;
                    break;
                }
                else {
                    ((Buffer) buffer).position(pos+1328);
                }
            }
        }

        /**
         * Reads the same 12-byte header as FullLtpParser; fewer than 12 remaining bytes throw
         * BufferUnderflowException.
         */
        private boolean parseStartOfSegment(final ByteBuffer buffer) {
            boolean result = false;

            // only the LTP header is checked
            buffer.get();
            buffer.get();
            buffer.get();
            int mtu_packet_type = getUint8(buffer);
            long ltp_header = getUint32(buffer);
            int datagram_number = getUint16(buffer);
            int datagram_length = getUint16(buffer);

            result = datagram_number == 0;

            return result;
        }

    }
}
