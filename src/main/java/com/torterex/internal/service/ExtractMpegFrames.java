/*
 * extract opens the first video track and creates its decoder. For each wanted time it seeks to
 * the previous sync sample, flushes the decoder and runs decodeFrame, which feeds compressed
 * samples and drains output until a frame reaches that time. handOn copies that frame, converts it
 * with yuvToArgb, scales it and gives it to the listener. The listener hears onStart after setup
 * succeeds, onBitmap for each frame found and onEnd last, even on failure. Codec calls block on
 * each buffer for at most TIMEOUT_US and are retried in a loop.
 */
package com.torterex.internal.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes evenly spaced frames of a video with MediaExtractor and MediaCodec, converts each from
 * the decoder's YUV 4:2:0 output to a Bitmap and hands it to an IBitmapListener, all on the
 * calling thread.
 */
public class ExtractMpegFrames
{
    /**
     * 10 ms per dequeue; a timed-out dequeue returns a negative index and the loop simply tries
     * again.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Receives the frames of one extract call on the thread that runs it.
     */
    public interface IBitmapListener
    {
        void onStart(int frameCount, int trackIndex);

        void onBitmap(Bitmap bitmap, int width, int height, Bitmap.Config bitmapConfig, int bufferIdx, long positionMs);

        void onEnd(int lastFrameIdx);
    }

    private final Context mContext;
    private final Uri mUri;
    private final IBitmapListener mListener;

    public ExtractMpegFrames(Context context, Uri uri, IBitmapListener listener)
    {
        mContext = context;
        mUri = uri;
        mListener = listener;
    }

    /**
     * Decodes count frames spread from startUs to startUs + lengthUs, both ends included when count
     * is above 1. A width or height of 0 keeps the source's, -1 keeps the aspect ratio. An interrupt
     * stops it between frames; onEnd always follows, with the index of the last frame handed on
     * (-1 if none).
     */
    public void extract(long startUs, long lengthUs, int count, int width, int height) throws IOException
    {
        // The extractor is created before the try so finally can release it; decoder stays null
        // until created, so finally releases only one that exists.
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        int lastFrameIdx = -1;
        try {
            extractor.setDataSource(mContext, mUri, null);
            int track = findVideoTrack(extractor);
            if (track < 0) {
                throw new IOException("no video track in " + mUri);
            }
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            // With a null surface the decoder writes frames into ByteBuffers, which handOn reads
            // directly.
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            // This is the requested count, not how many frames will actually arrive.
            mListener.onStart(count, track);

            for (int i = 0; i < count && !Thread.currentThread().isInterrupted(); i++) {
                // With startUs 0, lengthUs 10,000,000 and count 5, the targets are 0, 2.5, 5, 7.5
                // and 10 s; the multiplication happens before the division to keep precision.
                long targetUs = startUs + (count > 1 ? lengthUs * i / (count - 1) : 0);
                // Decoding must begin at a key frame, so this seeks back and decodeFrame decodes
                // forward to the target.
                extractor.seekTo(targetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                // Flushing drops samples and frames still queued for the previous target so they
                // cannot be taken for this one.
                decoder.flush();
                // A target that yields no frame leaves lastFrameIdx unchanged, so the indexes
                // handed on may skip.
                if (decodeFrame(extractor, decoder, targetUs, i, width, height)) {
                    lastFrameIdx = i;
                }
            }
        }
        finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
            mListener.onEnd(lastFrameIdx);
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 so that
     * extract can fail.
     */
    private static int findVideoTrack(MediaExtractor extractor)
    {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decodes from the extractor's position and hands on the first frame at or after targetUs, or
     * the last frame when the stream ends before it. Returns whether a frame was handed on.
     */
    private boolean decodeFrame(MediaExtractor extractor, MediaCodec decoder, long targetUs, int frameIdx, int width, int height)
    {
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Kept separate because the next dequeueOutputBuffer overwrites info.
        MediaCodec.BufferInfo heldInfo = new MediaCodec.BufferInfo();
        // The newest decoded frame is held back until the next one, so it is still there at the end.
        int held = -1;
        boolean inputDone = false;
        while (!Thread.currentThread().isInterrupted()) {
            if (!inputDone) {
                // With no free input buffer the loop still drains output, which frees input
                // buffers.
                int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    int size = extractor.readSampleData(inputBuffers[in], 0);
                    // A negative size marks the end of the track; end of stream is queued once and
                    // inputDone stops further reads.
                    if (size < 0) {
                        decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                    else {
                        // The sample time travels with the data, so output timestamps can be
                        // compared with targetUs.
                        decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // Other negative codes, such as format changes, are ignored; the format is read later
            // through getOutputFormat.
            if (out == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = decoder.getOutputBuffers();
            }
            else if (out >= 0) {
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                if (info.size > 0) {
                    // At most one output buffer is held: the older one is returned before the
                    // newer one is kept.
                    if (held >= 0) {
                        decoder.releaseOutputBuffer(held, false);
                    }
                    held = out;
                    heldInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
                }
                else {
                    decoder.releaseOutputBuffer(out, false);
                }
                // For a 2.5 s target with frames at 2.48 and 2.52 s, the 2.52 s frame is handed
                // on. If the stream ends after the 2.48 s frame, the held 2.48 s frame is used
                // instead.
                if (held >= 0 && (end || heldInfo.presentationTimeUs >= targetUs)) {
                    handOn(decoder.getOutputFormat(), outputBuffers[held], heldInfo, frameIdx, width, height);
                    decoder.releaseOutputBuffer(held, false);
                    return true;
                }
                if (end) {
                    return false;
                }
            }
        }
        // Reached only when the thread is interrupted.
        return false;
    }

    private void handOn(MediaFormat format, ByteBuffer buffer, MediaCodec.BufferInfo info, int frameIdx, int width, int height)
    {
        int frameWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        int frameHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Stride and slice height give the row pitch and plane height inside the buffer; without
        // them, the frame size is used.
        int stride = format.containsKey("stride") ? format.getInteger("stride") : frameWidth;
        int sliceHeight = format.containsKey("slice-height") ? format.getInteger("slice-height") : frameHeight;
        if (format.containsKey("crop-right")) {
            // Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give a width of 1920.
            frameWidth = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
            frameHeight = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
        }
        // A missing color format counts as planar; any declared format other than YUV420Planar is
        // read as semi-planar.
        boolean planar = !format.containsKey(MediaFormat.KEY_COLOR_FORMAT)
                || format.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;

        byte[] data = new byte[info.size];
        // Setting the limit first keeps each step valid; the copy covers exactly info.size bytes
        // from info.offset.
        buffer.limit(info.offset + info.size);
        buffer.position(info.offset);
        buffer.get(data);
        Bitmap frame = Bitmap.createBitmap(yuvToArgb(data, frameWidth, frameHeight, stride, sliceHeight, planar),
                frameWidth, frameHeight, Bitmap.Config.ARGB_8888);

        int outWidth = width == FrameExtractorConstants.WIDTH_SAME_AS_SOURCE ? frameWidth : width;
        int outHeight = height == FrameExtractorConstants.HEIGHT_SAME_AS_SOURCE ? frameHeight : height;
        // One negative side is derived from the other: from a 1920x1080 frame with width 320 and
        // height -1, the height becomes round(1080*320/1920) = 180.
        if (outWidth < 0 && outHeight < 0) {
            outWidth = frameWidth;
            outHeight = frameHeight;
        }
        else if (outWidth < 0) {
            outWidth = Math.round((float) frameWidth * outHeight / frameHeight);
        }
        else if (outHeight < 0) {
            outHeight = Math.round((float) frameHeight * outWidth / frameWidth);
        }
        Bitmap bitmap = Bitmap.createScaledBitmap(frame, outWidth, outHeight, true);
        // createScaledBitmap can return the same bitmap when no scaling is needed, so only a
        // separate source is recycled.
        if (bitmap != frame) {
            frame.recycle();
        }
        // The presentation time is converted from microseconds to milliseconds; the bitmap is not
        // recycled here.
        mListener.onBitmap(bitmap, outWidth, outHeight, bitmap.getConfig(), frameIdx, info.presentationTimeUs / 1000);
    }

    /**
     * BT.601 video-range YUV 4:2:0 to ARGB. Planar data holds the U plane then the V plane;
     * semi-planar data holds interleaved U,V pairs after the Y plane.
     */
    private static int[] yuvToArgb(byte[] data, int width, int height, int stride, int sliceHeight, boolean planar)
    {
        int[] argb = new int[width * height];
        // Chroma starts after the luma plane. For a planar frame with stride 1920 and slice height
        // 1088, U starts at 2,088,960 and V starts at 2,088,960 + 960*544 = 2,611,200.
        int uStart = stride * sliceHeight;
        int chromaStride = planar ? stride / 2 : stride;
        int vStart = planar ? uStart + chromaStride * (sliceHeight / 2) : uStart + 1;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Each 2x2 pixel block shares one chroma sample; for semi-planar data, col & ~1
                // picks the even U byte of the pair, so col 5 reads byte 4.
                int c = (row / 2) * chromaStride + (planar ? col / 2 : col & ~1);
                // Fixed point with 10 fractional bits: 1192, 1634, 833, 400 and 2066 are the
                // BT.601 factors times 1024, and luma below 16 is treated as black.
                int y = 1192 * Math.max((data[row * stride + col] & 0xff) - 16, 0);
                int u = (data[uStart + c] & 0xff) - 128;
                int v = (data[vStart + c] & 0xff) - 128;
                // 262143 is 2^18 - 1, so each channel keeps 8 integer bits above the 10 fractional
                // bits.
                int r = Math.min(Math.max(y + 1634 * v, 0), 262143);
                int g = Math.min(Math.max(y - 833 * v - 400 * u, 0), 262143);
                int b = Math.min(Math.max(y + 2066 * u, 0), 262143);
                // The shifts drop the 10 fractional bits and place red, green and blue in bits
                // 16-23, 8-15 and 0-7, with opaque alpha.
                argb[row * width + col] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return argb;
    }
}
