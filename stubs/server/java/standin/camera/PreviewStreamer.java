package standin.camera;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The camera's live preview: a short H.264 MPEG transport stream sent in a loop as UDP datagrams
 * of 1328 bytes, each a 12-byte header and up to seven 188-byte TS packets. Header: byte 0 flags
 * (0x02 end of frame, 0x01 end of GOP), bytes 1-2 zero, byte 3 packet type, bytes 4-7 zero,
 * bytes 8-9 datagram number (0 at each loop start, the GOP start), bytes 10-11 payload length.
 * Each loop's PTS/DTS are moved on by the loop length so that time keeps increasing.
 */
final class PreviewStreamer {
    static final int DATAGRAM_SIZE = 1328;
    private static final int TS = 188;
    private static final int PER_DATAGRAM = 7;
    private static final int VIDEO_PID = 0x1011;

    /** TS packets grouped by video frame (a frame starts at a video packet opening a PES). */
    private final List<List<byte[]>> mFrames = new ArrayList<List<byte[]>>();
    private final long mFrameTicks;
    private final long mLoopTicks;
    private final InetSocketAddress mTarget;
    private final AtomicLong mSent = new AtomicLong();
    private volatile Thread mThread;

    PreviewStreamer(byte[] ts, String host, int port) {
        mTarget = new InetSocketAddress(host, port);
        List<Long> pts = new ArrayList<Long>();
        List<byte[]> frame = null;
        for (int i = 0; i + TS <= ts.length; i += TS) {
            byte[] p = Arrays.copyOfRange(ts, i, i + TS);
            int pesOffset = videoPesOffset(p);
            if (frame == null || pesOffset >= 0 && frame.stream().anyMatch(b -> videoPesOffset(b) >= 0)) {
                mFrames.add(frame = new ArrayList<byte[]>());
            }
            if (pesOffset >= 0 && (p[pesOffset + 7] & 0x80) != 0) {
                pts.add(read33(p, pesOffset + 9));
            }
            frame.add(p);
        }
        mFrameTicks = pts.size() > 1 ? Math.max(1, pts.get(1) - pts.get(0)) : 9000;
        mLoopTicks = pts.isEmpty() ? mFrameTicks : pts.get(pts.size() - 1) - pts.get(0) + mFrameTicks;
    }

    synchronized void start() {
        if (mThread != null) {
            return;
        }
        mThread = new Thread(this::loop, "standin-preview");
        mThread.setDaemon(true);
        mThread.start();
    }

    synchronized void stop() {
        Thread t = mThread;
        mThread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    boolean isRunning() {
        return mThread != null;
    }

    long datagramsSent() {
        return mSent.get();
    }

    private void loop() {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (long loop = 0; mThread == Thread.currentThread(); loop++) {
                int number = 0;
                for (int f = 0; f < mFrames.size() && mThread == Thread.currentThread(); f++) {
                    List<byte[]> packets = mFrames.get(f);
                    for (int i = 0; i < packets.size(); i += PER_DATAGRAM) {
                        int n = Math.min(PER_DATAGRAM, packets.size() - i);
                        boolean endOfFrame = i + n >= packets.size();
                        byte[] d = new byte[DATAGRAM_SIZE];
                        Arrays.fill(d, 12, DATAGRAM_SIZE, (byte) 0xff);
                        d[0] = (byte) ((endOfFrame ? 2 : 0) | (endOfFrame && f == mFrames.size() - 1 ? 1 : 0));
                        d[8] = (byte) (number >> 8);
                        d[9] = (byte) number;
                        d[10] = (byte) ((n * TS) >> 8);
                        d[11] = (byte) (n * TS);
                        for (int k = 0; k < n; k++) {
                            byte[] p = packets.get(i + k).clone();
                            shiftTimestamps(p, loop * mLoopTicks);
                            System.arraycopy(p, 0, d, 12 + k * TS, TS);
                        }
                        number = (number + 1) & 0xffff;
                        try {
                            socket.send(new DatagramPacket(d, d.length, mTarget));
                            mSent.incrementAndGet();
                        } catch (IOException e) {
                            // nobody listening yet: the camera keeps sending
                        }
                    }
                    Thread.sleep(mFrameTicks / 90);
                }
            }
        } catch (InterruptedException | IOException e) {
            // stopped
        }
    }

    /** The offset of the PES header in a video packet that starts one, else -1. */
    private static int videoPesOffset(byte[] p) {
        int pid = (p[1] & 0x1f) << 8 | (p[2] & 0xff);
        if (p[0] != 0x47 || pid != VIDEO_PID || (p[1] & 0x40) == 0 || (p[3] & 0x10) == 0) {
            return -1;
        }
        int off = 4 + ((p[3] & 0x20) != 0 ? 1 + (p[4] & 0xff) : 0);
        return off + 14 <= TS && p[off] == 0 && p[off + 1] == 0 && p[off + 2] == 1 ? off : -1;
    }

    private static void shiftTimestamps(byte[] p, long delta) {
        int off = videoPesOffset(p);
        if (off < 0 || delta == 0) {
            return;
        }
        int flags = (p[off + 7] & 0xc0) >> 6;
        if ((flags & 2) != 0) {
            write33(p, off + 9, read33(p, off + 9) + delta);
        }
        if (flags == 3 && off + 19 <= TS) {
            write33(p, off + 14, read33(p, off + 14) + delta);
        }
    }

    private static long read33(byte[] b, int o) {
        return ((long) (b[o] >> 1 & 7) << 30) | ((b[o + 1] & 0xffL) << 22) | ((b[o + 2] & 0xffL) >> 1 << 15)
                | ((b[o + 3] & 0xffL) << 7) | ((b[o + 4] & 0xffL) >> 1);
    }

    private static void write33(byte[] b, int o, long v) {
        v &= 0x1ffffffffL;
        b[o] = (byte) ((b[o] & 0xf0) | (v >> 29 & 0x0e) | 1);
        b[o + 1] = (byte) (v >> 22);
        b[o + 2] = (byte) ((v >> 14 & 0xfe) | 1);
        b[o + 3] = (byte) (v >> 7);
        b[o + 4] = (byte) ((v << 1 & 0xfe) | 1);
    }
}
