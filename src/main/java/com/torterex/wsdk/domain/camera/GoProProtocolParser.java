package com.torterex.wsdk.domain.camera;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Reads the binary replies of legacy cameras in wire order: a result code byte, then big-endian
 * fields. Strings are either of a given length or prefixed by a one-byte length.
 */
class GoProProtocolParser {
    public static final byte RESULT_IS_OK = 0;

    private final ByteBuffer mBuffer;

    public GoProProtocolParser(byte[] response) {
        mBuffer = ByteBuffer.wrap(response);
    }

    public byte extractResultCode() {
        return extractByte();
    }

    public byte extractByte() {
        return mBuffer.get();
    }

    public short extractUnsignedByte() {
        return (short) (mBuffer.get() & 0xFF);
    }

    /**
     * Reads an unsigned 16-bit value.
     */
    public int extractShort() {
        return mBuffer.getShort() & 0xFFFF;
    }

    /**
     * Reads an unsigned 32-bit value.
     */
    public long extractInteger() {
        return mBuffer.getInt() & 0xFFFFFFFFL;
    }

    /**
     * Reads {@code length} bytes, one character per byte.
     */
    public String extractFixedLengthString(int length) {
        final byte[] bytes = new byte[length];
        mBuffer.get(bytes);
        return new String(bytes, Charset.forName("ISO-8859-1"));
    }

    /**
     * Reads a one-byte length, then that many bytes of UTF-8 text.
     */
    public String extractString() {
        final byte[] bytes = new byte[extractUnsignedByte()];
        mBuffer.get(bytes);
        return new String(bytes, Charset.forName("UTF-8"));
    }
}
