/*
 * Builds camera datagrams by hand, feeds them to an LtpDemux whose only filter passes the video
 * pid to an H264EsParser, and checks the CopyDataInfo entries it queues. Each entry is checked for
 * frame index, start and end of frame, PTS, end of GOP, and byte offset and size within the
 * segment buffer. The demuxer keeps its state across process calls, so one test breaks the stream
 * and watches later calls stay silent until a datagram numbered 0 that opens a PES arrives.
 */
package com.torterex.wsdk.domain.streaming.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torterex.wsdk.domain.streaming.downloader.Segment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/** The preview's UDP framing: 1328-byte datagrams of a 12-byte header and 188-byte TS packets. */
@RunWith(RobolectricTestRunner.class)
public class LtpDemuxTest {
    /**
     * The only pid with a filter; packets on any other pid, such as 0x1100 below, produce no
     * output.
     */
    private static final int VIDEO = 0x1011;
    private final LinkedBlockingQueue<CopyDataInfo> mQueue = new LinkedBlockingQueue<>();
    private final LtpDemux mDemux = new LtpDemux(new DemuxFilter[] {new DemuxFilter(VIDEO, new H264EsParser(), mQueue)});

    /** A TS packet: PES start with a PTS, or a continuation padded by an adaptation field of stuffing. */
    private static byte[] ts(int pid, boolean pesStart, long pts, int counter) {
        byte[] p = new byte[188];
        // 0x47 is the TS sync byte; the broken-datagram test clears it to make a packet
        // unreadable.
        p[0] = 0x47;
        p[1] = (byte) ((pesStart ? 0x40 : 0) | pid >> 8);
        p[2] = (byte) pid;
        int at = 4;
        if (pesStart) {
            // 0x10 marks payload only; the low four bits are the continuity counter.
            p[3] = (byte) (0x10 | counter);
            // A 14-byte PES header: start code, stream id 0xe0, unbounded length, a PTS-only flag,
            // header length 5, then the 33-bit PTS split across five bytes with marker bits, e.g.
            // 90000 gives 0x21 0x00 0x05 0x05 0xbf 0x21.
            byte[] pes = {0, 0, 1, (byte) 0xe0, 0, 0, (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | (pts >> 29 & 0x0e)),
                (byte) (pts >> 22), (byte) ((pts >> 14 & 0xfe) | 1), (byte) (pts >> 7), (byte) ((pts << 1 & 0xfe) | 1)};
            System.arraycopy(pes, 0, p, at, pes.length);
        } else {
            // 0x30 marks an adaptation field followed by payload, so the payload starts 8 bytes
            // later, after the length byte and seven stuffing bytes.
            p[3] = (byte) (0x30 | counter);
            p[4] = 7; // adaptation field length: 7 stuffing bytes follow
        }
        return p;
    }

    /** One datagram as the camera sends it: flags, datagram number, payload length, TS packets. */
    private static byte[] datagram(int flags, int number, byte[]... packets) {
        // 1328 bytes hold the 12-byte header and at most seven 188-byte packets; unused space
        // stays zero.
        byte[] d = new byte[1328];
        d[0] = (byte) flags;
        d[8] = (byte) (number >> 8);
        d[9] = (byte) number;
        // The payload length is big-endian in bytes 10 and 11, e.g. two packets give 376.
        d[10] = (byte) (packets.length * 188 >> 8);
        d[11] = (byte) (packets.length * 188);
        for (int i = 0; i < packets.length; i++)
            System.arraycopy(packets[i], 0, d, 12 + i * 188, 188);
        return d;
    }

    private List<CopyDataInfo> demux(byte[]... datagrams) {
        // All datagrams share one buffer, so offsets in the results count from the first datagram,
        // including ones the demuxer drops.
        ByteBuffer buffer = ByteBuffer.allocate(datagrams.length * 1328);
        for (byte[] d : datagrams)
            buffer.put(d);
        buffer.flip();
        mDemux.process(new Segment(1, buffer));
        List<CopyDataInfo> out = new ArrayList<>();
        mQueue.drainTo(out);
        // Each process call ends its output with a release pill, which is checked and removed
        // here.
        assertTrue(out.remove(out.size() - 1).isReleasePill());
        return out;
    }

    @Test
    public void videoFromTheGopStartIsQueuedByFrame() {
        List<CopyDataInfo> es = demux(
                datagram(0x02, 7, ts(VIDEO, true, 45000, 0)), // before the GOP start: dropped
                datagram(0x00, 0, ts(VIDEO, true, 90000, 1), ts(0x1100, true, 90000, 0)), // the audio pid is not demuxed
                datagram(0x03, 1, ts(VIDEO, false, 0, 2)));
        assertEquals(2, es.size());
        CopyDataInfo start = es.get(0);
        assertEquals(0, start.getFrameIndex());
        assertTrue(start.isStartOfFrame());
        assertEquals(90000, start.getPts());
        // The first datagram is skipped but still counted: 1328, plus the 12-byte datagram header,
        // the 4-byte TS header and the 14-byte PES header, gives offset 1358.
        assertEquals(1328 + 12 + 4 + 14, start.getOffset());
        assertEquals(184 - 14, start.getSize());
        assertFalse(start.isEndOfGop());
        CopyDataInfo rest = es.get(1);
        assertEquals(0, rest.getFrameIndex());
        assertFalse(rest.isStartOfFrame());
        assertTrue(rest.isEndOfFrame());
        assertTrue(rest.isEndOfGop());
        assertEquals(2 * 1328 + 12 + 4 + 8, rest.getOffset());
        // 188 minus the TS header and the 8 adaptation bytes leaves 176 payload bytes.
        assertEquals(188 - 4 - 8, rest.getSize());
    }

    @Test
    public void aBrokenDatagramDropsTheStreamUntilTheNextGopStart() {
        assertEquals(1, demux(datagram(0, 0, ts(VIDEO, true, 90000, 0))).size());
        byte[] broken = datagram(0, 1, ts(VIDEO, false, 0, 1));
        broken[12] = 0; // no sync byte
        // Once sync is lost, the following intact continuation is dropped too.
        assertEquals(0, demux(broken, datagram(0, 2, ts(VIDEO, false, 0, 2))).size());
        assertEquals(0, demux(datagram(0, 3, ts(VIDEO, false, 0, 3))).size());
        List<CopyDataInfo> again = demux(datagram(0, 0, ts(VIDEO, true, 180000, 4)));
        assertEquals(1, again.size());
        // The frame index starts again from 0 after the resync.
        assertEquals(0, again.get(0).getFrameIndex());
        assertEquals(180000, again.get(0).getPts());
    }
}
