package com.torterex.smarty.testing;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The phone's media framework for a video file, where Robolectric's MediaMetadataRetriever,
 * MediaExtractor and MediaCodec read nothing from files: {@link #learn} tells them what the phone
 * reads from an MP4 (its duration and frame size from the mvhd and tkhd boxes, a first frame, one
 * H.264 track holding the file's bytes, an H.264 decoder giving flat grey frames of that size). It
 * parses no bitstream.
 */
public final class PhoneMediaFramework {
    private PhoneMediaFramework() {
    }

    /** Makes the video at file readable under the names the app opens it by; false if it is no MP4. */
    public static boolean learn(File file, byte[] bytes) {
        String path = file.getAbsolutePath();
        return learn(new String[] {path, "file://" + path, "file:" + path}, bytes);
    }

    /** Makes the video the phone streams from url (e.g. the camera's) readable; false if it is no MP4. */
    public static boolean learn(String url, byte[] bytes) {
        return learn(new String[] {url}, bytes);
    }

    private static boolean learn(String[] sources, byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int mvhd = text.indexOf("mvhd"), tkhd = text.indexOf("tkhd");
        if (mvhd < 0 || tkhd < 0)
            return false;
        ByteBuffer b = ByteBuffer.wrap(bytes);
        boolean v1 = bytes[mvhd + 4] == 1;
        long scale = b.getInt(mvhd + (v1 ? 24 : 16)) & 0xffffffffL;
        long durationMs = (v1 ? b.getLong(mvhd + 28) : b.getInt(mvhd + 20) & 0xffffffffL) * 1000 / scale;
        int size = tkhd + (bytes[tkhd + 4] == 1 ? 92 : 80);
        int width = b.getInt(size) >>> 16, height = b.getInt(size + 4) >>> 16;

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        for (String source : sources) {
            DataSource ds = DataSource.toDataSource(source);
            ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    Long.toString(durationMs));
            ShadowMediaMetadataRetriever.addFrame(ds, 1, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
            ShadowMediaExtractor.addTrack(ds, format, bytes);
        }
        final byte[] grey = new byte[width * height * 3 / 2];
        Arrays.fill(grey, (byte) 0x80);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(bytes.length, grey.length,
                (in, out) -> {
                    in.position(in.limit());
                    out.put(grey);
                }));
        return true;
    }
}
