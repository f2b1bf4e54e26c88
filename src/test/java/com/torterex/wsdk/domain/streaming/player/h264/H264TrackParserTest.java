package com.torterex.wsdk.domain.streaming.player.h264;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.HexFormat;

/** The picture size read from a stream's sequence parameter set. */
@RunWith(RobolectricTestRunner.class)
public class H264TrackParserTest {

    /** Writes bits and exp-Golomb codes, then escapes the bytes as a NAL unit. */
    private static class Bits {
        private final StringBuilder mBits = new StringBuilder();

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--)
                mBits.append((value >> i) & 1);
            return this;
        }

        Bits ue(int value) {
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(bits - 1, 0).u(bits, value + 1);
        }

        byte[] nal() {
            mBits.append('1'); // rbsp stop bit
            while (mBits.length() % 8 != 0)
                mBits.append('0');
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int zeros = 0;
            for (int i = 0; i < mBits.length(); i += 8) {
                int b = Integer.parseInt(mBits.substring(i, i + 8), 2);
                if (zeros >= 2 && b <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                zeros = b == 0 ? zeros + 1 : 0;
                out.write(b);
            }
            return out.toByteArray();
        }
    }

    private static H264TrackParser parse(byte[]... nals) {
        ByteArrayOutputStream annexB = new ByteArrayOutputStream();
        for (byte[] nal : nals) {
            annexB.write(0);
            annexB.write(0);
            annexB.write(0);
            annexB.write(1);
            annexB.write(nal, 0, nal.length);
        }
        H264TrackParser parser = new H264TrackParser();
        parser.parse(ByteBuffer.wrap(annexB.toByteArray()));
        return parser;
    }

    @Test
    public void previewStreamSps() {
        // the stand-in camera's preview (stubs/server/camera-media/preview.ts), after an access unit delimiter
        byte[] sps = HexFormat.of().parseHex("6742c00ca6110a11f97011000003000100000300140f142a1180");
        H264TrackParser parser = parse(new byte[] {0x09, (byte) 0xf0}, sps, HexFormat.of().parseHex("68c842044b20"));
        assertEquals(160, parser.getWidth());
        assertEquals(120, parser.getHeight());
    }

    @Test
    public void highProfileInterlacedCroppedSps() {
        Bits sps = new Bits().u(8, 0x67).u(8, 100).u(8, 0).u(8, 40).ue(0)
                .ue(1).ue(0).ue(0).u(1, 0) // 4:2:0, 8 bit
                .u(1, 1).u(1, 1); // scaling matrix: the first 4x4 list present, flat
        for (int i = 0; i < 16; i++)
            sps.ue(0);
        sps.u(7, 0) // the other seven lists absent
                .ue(0).ue(0).ue(0) // frame_num, poc type 0, poc lsb
                .ue(4).u(1, 0) // reference frames, no gaps
                .ue(119).ue(33) // 120 macroblocks wide, 34 map units of field pairs high
                .u(1, 0).u(1, 1).u(1, 1) // fields, adaptive, direct 8x8
                .u(1, 1).ue(0).ue(0).ue(0).ue(2) // crop 2 x 4 lines at the bottom
                .u(1, 0); // no VUI
        H264TrackParser parser = parse(sps.nal());
        assertEquals(1920, parser.getWidth());
        assertEquals(1080, parser.getHeight());
    }
}
