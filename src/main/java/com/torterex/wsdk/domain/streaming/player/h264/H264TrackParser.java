/*
 * parse scans Annex B start codes for the first NAL whose header type is 7, unescapes its payload
 * and hands it to readSps. readSps walks the RBSP bit by bit through u, ue and se, which share
 * mRbsp and mBit. Only the fields that decide the coded size and the cropping are kept; the rest
 * are read just to advance the bit position. The buffer position moves to the end of that SPS, or
 * to the limit when none is found, so a later call continues after it.
 */
package com.torterex.wsdk.domain.streaming.player.h264;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.player.h264.model.ScalingList;
import com.torterex.wsdk.domain.streaming.player.h264.model.ScalingMatrix;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Reads the picture size of an H.264 track from the sequence parameter set (NAL type 7) found in
 * an Annex B sample; a buffer without start codes is read as one NAL unit. The size of the last
 * SPS read is kept.
 */
public class H264TrackParser {
    public static final String TAG = H264TrackParser.class.getSimpleName();
    private static final int NAL_TYPE_SPS = 7;

    /**
     * 0 until the first SPS has been read.
     */
    private int mWidth;
    private int mHeight;

    // SPS RBSP being read and the bit position in it
    private byte[] mRbsp;
    private int mBit;

    public void parse(ByteBuffer buffer) throws BufferUnderflowException {
        // The absolute get calls below leave the position alone; it is set only when parse ends.
        int start = nextNal(buffer, buffer.position());
        // With no start code from the position, the bytes from there to the limit are taken as one
        // NAL.
        if (start < 0) {
            start = buffer.position();
        }
        while (start >= 0 && start < buffer.limit()) {
            final int next = nextNal(buffer, start);
            // next points past 00 00 01, so next - 3 is the first zero of that code; stripping
            // trailing zeros also drops the extra zero of a four-byte 00 00 00 01 code.
            int end = next < 0 ? buffer.limit() : next - 3;
            while (end > start && buffer.get(end - 1) == 0) {
                end--;
            }
            // The low five bits of the one-byte NAL header are the type, e.g. 0x67 & 0x1F = 7; the
            // header byte is skipped before unescaping.
            if ((buffer.get(start) & 0x1F) == NAL_TYPE_SPS) {
                readSps(unescape(buffer, start + 1, end));
                buffer.position(end);
                return;
            }
            // When next is -1 the loop ends and the position goes to the limit.
            start = next;
        }
        buffer.position(buffer.limit());
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * @return the index after the next 00 00 01 start code from {@code from}, or -1.
     */
    private static int nextNal(ByteBuffer buffer, int from) {
        for (int i = from; i + 2 < buffer.limit(); i++) {
            if (buffer.get(i) == 0 && buffer.get(i + 1) == 0 && buffer.get(i + 2) == 1) {
                return i + 3;
            }
        }
        return -1;
    }

    /**
     * Drops the emulation prevention byte of each 00 00 03 sequence.
     */
    private static byte[] unescape(ByteBuffer buffer, int from, int to) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(to - from);
        int zeros = 0;
        for (int i = from; i < to; i++) {
            final int b = buffer.get(i) & 0xFF;
            // After two or more zeros a 03 is dropped and the count restarts, so 00 00 03 01
            // becomes 00 00 01.
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            zeros = b == 0 ? zeros + 1 : 0;
            out.write(b);
        }
        return out.toByteArray();
    }

    private void readSps(byte[] rbsp) {
        mRbsp = rbsp;
        mBit = 0;
        final int profileIdc = u(8);
        u(16); // constraint flags, level_idc
        ue(); // seq_parameter_set_id
        // Profiles outside the list below carry no chroma fields, and chroma_format_idc is then
        // taken as 1.
        int chromaFormatIdc = 1;
        boolean separateColourPlane = false;
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244
                || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118
                || profileIdc == 128 || profileIdc == 138 || profileIdc == 139 || profileIdc == 134
                || profileIdc == 135) {
            chromaFormatIdc = ue();
            if (chromaFormatIdc == 3) {
                separateColourPlane = u(1) == 1;
            }
            ue(); // bit_depth_luma_minus8
            ue(); // bit_depth_chroma_minus8
            u(1); // qpprime_y_zero_transform_bypass_flag
            // The scaling matrix is read only to move past it, then logged and not kept: 6 lists
            // of 4x4 and 2 of 8x8, or 6 of 8x8 when chroma_format_idc is 3, each present only when
            // its flag bit is set.
            if (u(1) == 1) {
                final ScalingMatrix matrix = new ScalingMatrix();
                matrix.ScalingList4x4 = new ScalingList[6];
                matrix.ScalingList8x8 = new ScalingList[chromaFormatIdc != 3 ? 2 : 6];
                for (int i = 0; i < 6 + matrix.ScalingList8x8.length; i++) {
                    if (u(1) == 1) {
                        if (i < 6) {
                            matrix.ScalingList4x4[i] = readScalingList(16);
                        } else {
                            matrix.ScalingList8x8[i - 6] = readScalingList(64);
                        }
                    }
                }
                Log.d(TAG, "sps " + matrix);
            }
        }
        ue(); // log2_max_frame_num_minus4
        final int picOrderCntType = ue();
        // Type 2 has no further fields here.
        if (picOrderCntType == 0) {
            ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (picOrderCntType == 1) {
            u(1); // delta_pic_order_always_zero_flag
            se(); // offset_for_non_ref_pic
            se(); // offset_for_top_to_bottom_field
            for (int i = ue(); i > 0; i--) {
                se(); // offset_for_ref_frame
            }
        }
        ue(); // max_num_ref_frames
        u(1); // gaps_in_frame_num_value_allowed_flag
        // Both sizes are coded minus one.
        final int widthInMbs = ue() + 1;
        final int heightInMapUnits = ue() + 1;
        final int frameMbsOnly = u(1);
        if (frameMbsOnly == 0) {
            u(1); // mb_adaptive_frame_field_flag
        }
        u(1); // direct_8x8_inference_flag
        int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
        if (u(1) == 1) {
            cropLeft = ue();
            cropRight = ue();
            cropTop = ue();
            cropBottom = ue();
        }
        int cropUnitX = 1;
        // Crop offsets count in these units: chroma_format_idc 1 gives 2 and 2 × (2 -
        // frameMbsOnly), 2 gives 2 and 2 - frameMbsOnly, 3 gives 1 and 2 - frameMbsOnly;
        // monochrome or separate planes keep 1 and 2 - frameMbsOnly.
        int cropUnitY = 2 - frameMbsOnly;
        if (!separateColourPlane && chromaFormatIdc != 0) {
            cropUnitX = chromaFormatIdc == 3 ? 1 : 2;
            cropUnitY *= chromaFormatIdc == 1 ? 2 : 1;
        }
        // Example: 120 macroblocks give 1920; 68 map units, frame only, give 1088, and cropBottom
        // 4 in 4:2:0 (unit 2) gives 1088 - 8 = 1080.
        mWidth = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
        // (2 - frameMbsOnly) doubles the height when the map units are field pairs.
        mHeight = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
    }

    private ScalingList readScalingList(int size) {
        final ScalingList list = new ScalingList();
        list.scalingList = new int[size];
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                // The delta is added modulo 256, e.g. lastScale 8 and delta -10 give 254; once
                // nextScale is 0, every remaining entry repeats lastScale.
                nextScale = (lastScale + se() + 256) % 256;
                // Ends up true only when the very first delta brings nextScale to 0.
                list.useDefaultScalingMatrixFlag = j == 0 && nextScale == 0;
            }
            list.scalingList[j] = nextScale == 0 ? lastScale : nextScale;
            lastScale = list.scalingList[j];
        }
        return list;
    }

    private int u(int bits) {
        int value = 0;
        for (int i = 0; i < bits; i++) {
            // Reading past the RBSP throws BufferUnderflowException, which parse passes on to its
            // caller.
            if (mBit >= mRbsp.length * 8) {
                throw new BufferUnderflowException();
            }
            // Bits are taken most significant first: byte mBit >> 3, bit 7 - (mBit & 7).
            value = (value << 1) | ((mRbsp[mBit >> 3] >> (7 - (mBit & 7))) & 1);
            mBit++;
        }
        return value;
    }

    /**
     * Unsigned exp-Golomb code.
     */
    private int ue() {
        int zeros = 0;
        while (u(1) == 0) {
            zeros++;
        }
        // Example: bits 00111 count two zeros, the 1 ends the count, then 11 reads as 3, giving 4
        // - 1 + 3 = 6.
        return (int) ((1L << zeros) - 1 + (zeros > 0 ? u(zeros) : 0));
    }

    /**
     * Signed exp-Golomb code.
     */
    private int se() {
        final int k = ue();
        // Maps codes 1, 2, 3, 4 to 1, -1, 2, -2.
        return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
    }
}
