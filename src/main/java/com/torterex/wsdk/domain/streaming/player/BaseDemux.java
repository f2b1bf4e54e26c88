/*
 * Splits a segment's bytes into MPEG-2 transport stream packets, matches each packet's PID against
 * the configured filters, and queues a CopyDataInfo on that filter's copy queue for each
 * elementary stream payload. Each record holds the payload's position and length, its frame index,
 * its GOP and frame flags and its PTS. A subclass's parse consumes the segment buffer through
 * parseTs, which calls parsePes for each payload-carrying packet of a known PID. The running frame
 * index is shared state: it rises by one on each payload unit start, and subclasses reset it
 * through resetFrameIndex. When a segment is done, or fails, a release pill for it goes on the
 * first filter's queue.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.StreamingConstants;
import com.torterex.wsdk.domain.streaming.contract.IDemux;
import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

/**
 * Demuxer abstraction.
 */
abstract class BaseDemux implements IDemux {
    public static final String TAG = BaseDemux.class.getSimpleName();
    private static final int BYTEMASK                       = 0xFF;
    private static final int PES_HEADER_FIELD_OFFSET_PTS_FLAG = 7;
    private static final boolean MOCK_COPY_DATA_QUEUE       = false;

    /**
     * Filters are searched in order by getFilter; the first entry's queue also receives each
     * segment's release pill, so the array must hold at least one filter.
     */
    private final DemuxFilter[] mFilters;
    /**
     * Holds -1 until a payload unit start is seen after construction or a reset; while it is
     * negative, parseTs queues no payload.
     */
    private int mFrameIdx;

    public BaseDemux(final DemuxFilter[] demuxFilters) {
        mFilters = demuxFilters;
        resetFrameIndex();
    }

    @Override
    public void process(final Segment segment) {
        // Taken outside the try so the finally block can always offer the pill to it.
        BlockingQueue<CopyDataInfo> copyQueue = mFilters[0].getCopyQueue();
        try {
            // Each parse call must move the buffer position forward, otherwise this loop does not
            // end.
            while (segment.buffer().remaining() > 0) {
                parse(segment);
            }
        }
        catch (Exception ex) {
            // Any parse failure ends work on the rest of this segment; the remaining bytes stay
            // unread, but the release pill is still queued.
            Log.w(TAG, "process: segment id, " + segment.id(), ex);
        }
        finally {
            // signal that the segment can be released once all queued data has been consumed
            copyQueue.offer(CopyDataInfo.newReleasePill(segment));
        }
    }

    protected int getUint8(final ByteBuffer buffer) {
        // Masks the sign-extended byte, so 0xFF reads as 255 instead of -1.
        return buffer.get() & BYTEMASK;
    }

    protected int getUint16(final ByteBuffer buffer) {
        // Big-endian: bytes 0x12, 0x34 give 0x1234.
        return ((buffer.get() & BYTEMASK) << 8) | (buffer.get() & BYTEMASK);
    }

    protected long getUint32(final ByteBuffer buffer) {
        // The first byte is widened to long before the 24-bit shift so a high byte of 0x80 or more
        // stays positive; for example, 0x80,0,0,1 gives 2147483649.
        return (((long) (buffer.get() & BYTEMASK)) << 24)
                | ((buffer.get() & BYTEMASK) << 16)
                | ((buffer.get() & BYTEMASK) << 8)
                | (buffer.get() & BYTEMASK);
    }

    protected interface IParser {
        void parse(final Segment segment) throws IllegalArgumentException, IOException;
    }

    /**
     * Called repeatedly by process while the segment buffer has bytes left.
     */
    protected abstract void parse(final Segment segment) throws IllegalArgumentException, IOException;

    protected int getFrameIndex() {
        return mFrameIdx;
    }

    protected void resetFrameIndex() {
        mFrameIdx = -1;
    }

    /**
     * Linear search that returns the first filter with this PID, or null when none matches, in
     * which case parseTs skips the packet.
     */
    private DemuxFilter getFilter(final int pid) {
        for (DemuxFilter f : mFilters) {
            if (f.getPid() == pid) {
                return f;
            }
        }
        return null;
    }

    /**
     * Reads payloadSize bytes as whole transport packets from the current position. It leaves the
     * position just past the last whole packet, or at the limit when a partial packet remains.
     */
    protected void parseTs(final Segment segment, final int payloadSize, final boolean endOfGop, final boolean endOfFrame) throws BufferUnderflowException, IllegalArgumentException, IOException {
        int bytesLeft = payloadSize;
        final ByteBuffer buffer = segment.buffer();
        while (bytesLeft >= StreamingConstants.MPEG2_TS_PACKET_SIZE) {
            final int packetStartPosition = buffer.position();

            int syncByte = getUint8(buffer);
            if (syncByte != StreamingConstants.MPEG2_TS_SYNC_BYTE) {
                throw new IllegalArgumentException("invalid MPEG2_TS_SYNC_BYTE, id, " + segment.id());
            }

            final int byte1 = getUint8(buffer);
            final int byte2 = getUint8(buffer);
            final int byte3 = getUint8(buffer);

            final boolean transport_error           = (byte1 & 0x80) != 0;
            final boolean payload_unit_start_indicator = (byte1 & 0x40) != 0;
            // The PID is 13 bits: the low 5 bits of byte1 above all of byte2. For example, byte1
            // 0x41 and byte2 0x00 give PID 0x100 with payload unit start set.
            final int pid                           = (byte1 & 0x1f) << 8 | byte2;
            final boolean adaptation_field_exist    = (byte3 & 0x20) != 0;
            final boolean pes_packet_flag           = (byte3 & 0x10) != 0;
            final int continuity_counter            = (byte3 & 0xf);

            if (transport_error) {
                throw new IllegalArgumentException("transport error");
            }

            DemuxFilter filter = getFilter(pid);
            if (filter != null) {
                // Stores this packet's counter in the filter for the next packet's check.
                filter.checkContinuityCounter(continuity_counter);

                if (adaptation_field_exist) {
                    // Skips the adaptation field; its length byte does not count itself, so the
                    // position lands on the payload.
                    final int adaptationFieldLength = getUint8(buffer);
                    ((Buffer) buffer).position(buffer.position() + adaptationFieldLength);
                }

                if (pes_packet_flag) {
                    if (payload_unit_start_indicator) {
                        // Each payload unit start begins a new frame; the first one after a reset
                        // moves the index from -1 to 0.
                        mFrameIdx += 1;
                    }

                    if (mFrameIdx >= 0) {
                        // Counts the bytes from the payload start to the end of this packet. With
                        // the packet at position 0 and no adaptation field, the position is 4, so
                        // pesSize is the packet size minus 4; an adaptation field of length 7
                        // moves the position to 12.
                        final int pesSize = packetStartPosition + StreamingConstants.MPEG2_TS_PACKET_SIZE - buffer.position();
                        parsePes(segment, pesSize, mFrameIdx, endOfGop, payload_unit_start_indicator, endOfFrame, filter);
                    }
                }
            }

            // The position is set from the packet start rather than from what was read, so a
            // skipped packet, or whatever parsePes consumed, leaves it exactly one packet further
            // on.
            bytesLeft -= StreamingConstants.MPEG2_TS_PACKET_SIZE;
            ((Buffer) buffer).position(packetStartPosition + StreamingConstants.MPEG2_TS_PACKET_SIZE);
        }

        // sanity check for malformed TS packet
        if (bytesLeft > 0 && bytesLeft < StreamingConstants.MPEG2_TS_PACKET_SIZE) {
            // Moving to the limit discards whatever the buffer still holds.
            Log.w(TAG, "malformed last packet segid/pos/rem, " + segment.id() + "," + buffer.position() + "," + buffer.remaining());
            ((Buffer) buffer).position(buffer.limit());
        }
    }

    /**
     * Finds where this packet's elementary stream bytes start and how many there are, as absolute
     * positions in the segment buffer, and queues them on the filter's copy queue; packetSize runs
     * from the current position to the end of the transport packet.
     */
    private void parsePes(final Segment segment,
                          final int packetSize,
                          final int frameIdx,
                          final boolean endOfGop,
                          final boolean payload_unit_start_indicator,
                          final boolean endOfFrame,
                          final DemuxFilter filter) throws IllegalArgumentException, IOException {

        // NOTE: esOffset must be in the segment (between header position and position+size)

        int esOffset;
        int esSize = 0;

        // Stays INVALID_PTS unless a payload unit start carries the PTS flag.
        long pts = StreamingConstants.INVALID_PTS;

        final ByteBuffer buffer = segment.buffer();
        final int header_pos = buffer.position();
        esOffset = header_pos;

        if (payload_unit_start_indicator) {
            ((Buffer) buffer).position(header_pos + PES_HEADER_FIELD_OFFSET_PTS_FLAG);

            // Byte 7 of the PES header holds the flags, its top bit marking a PTS; byte 8 counts
            // the optional header bytes that follow.
            final boolean ptsFlag   = (getUint8(buffer) & 0x80) != 0;
            final int header_data_length = getUint8(buffer);

            final int pos = buffer.position();

            if (ptsFlag) {
                final int marked0 = getUint8(buffer);
                final int marked1 = getUint8(buffer);
                final int marked2 = getUint8(buffer);
                final int marked3 = getUint8(buffer);
                final int marked4 = getUint8(buffer);

                // Each of the three PTS parts ends with a marker bit that must be 1.
                if ((marked0 & 1) == 0 || (marked2 & 1) == 0 || (marked4 & 1) == 0) {
                    throw new IllegalArgumentException("pts boundary bits, id/frm/esStart/esSize, " + segment.id() + "," + frameIdx + "," + esOffset + "," + esSize);
                }

                // 33-bit pts spread over 5 bytes with marker bits
                final long v1 = ((marked0 >> 1 & 7) >> 2) & 1;
                final long v2 = ((long) ((marked0 >> 1 & 7) & 3)) << 30;
                final long v3 = (marked1 << 8 | marked2) >> 1 << 15;
                final long v4 = (marked3 << 8 | marked4) >> 1;
                // v1 supplies bit 32, v2 bits 31-30, v3 bits 29-15 and v4 bits 14-0.
                pts = v1 << 32 | v2 | v3 | v4;
            }

            // Stream data starts after the 9 fixed header bytes plus header_data_length: with
            // header_data_length 5 and packetSize 184, hdrSize is 14 and esSize is 170.
            esOffset = pos + header_data_length;
            final int hdrSize = esOffset - header_pos;
            esSize = packetSize - hdrSize;
        }
        else {
            esOffset = header_pos;
            esSize = packetSize;
        }

        // esOffset/esSize should be within segment packet data
        boolean bDrop = esOffset < 0 || esSize < 0;
        // A header longer than the packet gives a negative esSize; the exception leaves parseTs
        // and ends this segment's parsing.
        if (bDrop) {
            throw new IllegalArgumentException("dropping segment, id/frm/esStart/esSize, " + segment.id() + "," + frameIdx + "," + esOffset + "," + esSize);
        }

        // The entry records only positions; the consumer reads the bytes from the segment buffer
        // itself.
        filter.getCopyQueue().offer(new CopyDataInfo(segment, esOffset, esSize, frameIdx, endOfGop, payload_unit_start_indicator, endOfFrame, pts));
    }
}
