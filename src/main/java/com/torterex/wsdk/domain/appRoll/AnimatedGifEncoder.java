/*
 * Encodes bitmaps into a GIF stream in call order. start writes the signature, and the first
 * addFrame fixes the screen size and writes the palette and optional loop block. Every addFrame
 * writes a control block, an image descriptor and LZW data, and finish writes the trailer and
 * detaches the stream. I/O errors come back as false, and the LZW fields are scratch state shared
 * by all frames.
 */
package com.torterex.wsdk.domain.appRoll;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the frames it is given as an animated GIF89a. The first frame sets the image size. Colours
 * are mapped to a fixed 6x6x6 colour cube and each frame is LZW-compressed.
 */
public class AnimatedGifEncoder {
    private static final int CLEAR = 256;
    private static final int END = 257;

    private OutputStream mOut;
    private int mRepeat = -1;
    private int mDelay;
    private int mWidth;
    private int mHeight;
    private boolean mFirstFrame = true;

    // LZW code table as a trie: first child and next sibling of each code, and the pixel it adds
    private final short[] mChild = new short[4096];
    private final short[] mSibling = new short[4096];
    private final byte[] mSuffix = new byte[4096];
    private final byte[] mBlock = new byte[255];
    private int mBlockSize;
    private int mBits;
    private int mBitCount;
    private int mCodeSize;

    /**
     * @param iterations how often the animation repeats, 0 for ever, -1 for playing once.
     */
    public void setRepeat(int iterations) {
        mRepeat = iterations;
    }

    /**
     * @param ms the display time of each following frame, in milliseconds.
     */
    public void setDelay(int ms) {
        // Stored in hundredths of a second: 100 ms and 104 ms give 10, and 105 ms rounds to 11.
        mDelay = Math.round(ms / 10f);
    }

    public boolean start(OutputStream os) {
        mOut = os;
        mFirstFrame = true;
        try {
            mOut.write("GIF89a".getBytes("US-ASCII"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean addFrame(Bitmap frame) {
        if (mOut == null || frame == null) {
            return false;
        }
        try {
            if (mFirstFrame) {
                mWidth = frame.getWidth();
                mHeight = frame.getHeight();
                writeScreen();
                mFirstFrame = false;
            }
            // Frames larger than the first are cropped to its size; smaller ones are written at
            // their own size at the top-left corner.
            final int w = Math.min(mWidth, frame.getWidth());
            final int h = Math.min(mHeight, frame.getHeight());
            final int[] pixels = new int[w * h];
            frame.getPixels(pixels, 0, w, 0, 0, w, h);
            // graphic control extension: no transparency, the frame delay
            mOut.write(new byte[] {0x21, (byte) 0xF9, 4, 0});
            writeShort(mDelay);
            mOut.write(new byte[] {0, 0});
            // image descriptor at 0,0 without a local colour table
            mOut.write(0x2C);
            writeShort(0);
            writeShort(0);
            writeShort(w);
            writeShort(h);
            mOut.write(0);
            writeLzw(pixels);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        if (mOut == null) {
            return false;
        }
        try {
            mOut.write(0x3B);
            mOut.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // With the stream cleared, addFrame and finish return false until start is called
            // again.
            mOut = null;
        }
    }

    private void writeScreen() throws IOException {
        writeShort(mWidth);
        writeShort(mHeight);
        // global colour table of 256 entries, 8 bits per primary
        mOut.write(new byte[] {(byte) 0xF7, 0, 0});
        final byte[] palette = new byte[768];
        // Index i gives red i/36, green i/6%6 and blue i%6, each times 51 for 0..255; entries 216
        // to 255 stay black.
        for (int i = 0; i < 216; i++) {
            palette[i * 3] = (byte) (i / 36 * 51);
            palette[i * 3 + 1] = (byte) (i / 6 % 6 * 51);
            palette[i * 3 + 2] = (byte) (i % 6 * 51);
        }
        mOut.write(palette);
        if (mRepeat >= 0) {
            mOut.write(new byte[] {0x21, (byte) 0xFF, 11});
            mOut.write("NETSCAPE2.0".getBytes("US-ASCII"));
            mOut.write(new byte[] {3, 1});
            writeShort(mRepeat);
            mOut.write(0);
        }
    }

    private static int toIndex(int argb) {
        // Rounds each channel to the nearest of six levels, e.g. red 200 gives (200+25)/51 = 4,
        // i.e. 204; the sum r*36+g*6+b follows the palette order.
        return ((argb >> 16 & 0xFF) + 25) / 51 * 36 + ((argb >> 8 & 0xFF) + 25) / 51 * 6 + ((argb & 0xFF) + 25) / 51;
    }

    private void writeLzw(int[] pixels) throws IOException {
        // A minimum code size of 8 makes 256 the clear code and 257 the end code.
        mOut.write(8);
        mBlockSize = 0;
        mBits = 0;
        mBitCount = 0;
        int next = resetTable();
        writeCode(CLEAR);
        // The first pixel seeds the prefix, so a frame needs at least one pixel.
        int prefix = toIndex(pixels[0]);
        for (int i = 1; i < pixels.length; i++) {
            final int c = toIndex(pixels[i]);
            // Searches the prefix's children for one that adds pixel c; 0 ends the chain, which
            // works because added codes start at 258.
            int code = mChild[prefix];
            while (code != 0 && (mSuffix[code] & 0xFF) != c) {
                code = mSibling[code];
            }
            if (code != 0) {
                prefix = code;
                continue;
            }
            writeCode(prefix);
            if (next < 4096) {
                mSuffix[next] = (byte) c;
                mSibling[next] = mChild[prefix];
                mChild[prefix] = (short) next;
                // When next reaches 2^codeSize, e.g. 512, later codes take one more bit, up to 12.
                if (next == 1 << mCodeSize) {
                    mCodeSize++;
                }
                next++;
            } else {
                // A full 4096-entry table is cleared and codes restart at 9 bits.
                writeCode(CLEAR);
                next = resetTable();
            }
            prefix = c;
        }
        writeCode(prefix);
        writeCode(END);
        // Flushes the leftover bits, then any partial sub-block, then the zero-length block that
        // ends the image data.
        if (mBitCount > 0) {
            writeByte(mBits);
        }
        if (mBlockSize > 0) {
            mOut.write(mBlockSize);
            mOut.write(mBlock, 0, mBlockSize);
        }
        mOut.write(0);
    }

    private int resetTable() {
        // Only child links need clearing, because sibling and suffix entries are overwritten
        // whenever a code is added.
        java.util.Arrays.fill(mChild, (short) 0);
        mCodeSize = 9;
        return END + 1;
    }

    private void writeCode(int code) throws IOException {
        // Codes are packed low bit first: CLEAR (256) at 9 bits writes byte 0x00 and leaves one
        // set bit pending.
        mBits |= code << mBitCount;
        mBitCount += mCodeSize;
        while (mBitCount >= 8) {
            writeByte(mBits);
            mBits >>>= 8;
            mBitCount -= 8;
        }
    }

    private void writeByte(int b) throws IOException {
        mBlock[mBlockSize++] = (byte) b;
        if (mBlockSize == 255) {
            mOut.write(255);
            mOut.write(mBlock);
            mBlockSize = 0;
        }
    }

    private void writeShort(int value) throws IOException {
        mOut.write(value & 0xFF);
        mOut.write(value >> 8 & 0xFF);
    }
}
