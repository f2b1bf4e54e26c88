package com.torterex.wsdk.domain.camera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The legacy camera's binary replies, read field by field as the command sender reads them. */
public class GoProProtocolParserTest {

    private static void string(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    @Test
    public void cameraVersionReply() {
        // /camera/cv: result, protocol, model, then the length-prefixed version and name
        ByteArrayOutputStream cv = new ByteArrayOutputStream();
        cv.write(0);
        cv.write(2);
        cv.write(10);
        string(cv, "HD3.10.03.03.00");
        string(cv, "Caméra");
        GoProProtocolParser parser = new GoProProtocolParser(cv.toByteArray());
        assertEquals(GoProProtocolParser.RESULT_IS_OK, parser.extractResultCode());
        assertEquals(2, parser.extractByte());
        assertEquals(10, parser.extractUnsignedByte());
        assertEquals("HD3.10.03.03.00", parser.extractString());
        assertEquals("Caméra", parser.extractString());
    }

    @Test
    public void statusFieldsAreUnsignedAndBigEndian() {
        // /camera/sx excerpt: the playback position (int), battery 0xff (charging), photos left,
        // photos on card 65535 (no SD card), a fixed-length tag
        byte[] sx = {0, 0x01, 0x02, 0x03, 0x04, (byte) 0xff, 0x03, (byte) 0xe7, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe, 'H', 'D'};
        GoProProtocolParser parser = new GoProProtocolParser(sx);
        parser.extractResultCode();
        assertEquals(0x01020304L, parser.extractInteger());
        assertEquals(255, parser.extractUnsignedByte());
        assertEquals(999, parser.extractShort());
        assertEquals(65535, parser.extractShort());
        assertEquals(0xfffffffeL, parser.extractInteger());
        assertEquals("HD", parser.extractFixedLengthString(2));
    }
}
