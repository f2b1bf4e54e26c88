package com.torterex.internal.service;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * Supported MIME types for image and video output.
 *
 * Image formats wrap Bitmap CompressFormat encodings supported by Bitmap.compress.
 * 
 * Bitmap: [https://developer.android.com/reference/android/graphics/Bitmap.CompressFormat.html]
 *
 */
public enum MediaClipOutputFormat
{
    // video output; no Bitmap format
    MP4(null, "video/mp4"),
    JPEG(Bitmap.CompressFormat.JPEG, "image/jpg", "image/jpeg"),
    PNG(Bitmap.CompressFormat.PNG, "image/png"),
    WEB(Bitmap.CompressFormat.WEBP, "image/webp");

    private final Bitmap.CompressFormat mBitmapFormat;
    /**
     * The first entry is canonical and is what getMimeType returns.
     */
    private final String[] mMimeTypes;

    MediaClipOutputFormat(Bitmap.CompressFormat bitmapFormat, String... mimeType)
    {
        mBitmapFormat = bitmapFormat;
        mMimeTypes = mimeType;
    }

    String getMimeType()
    {
        // return first mime type only; allows canonical name output to be specified
        return mMimeTypes[0];
    }

    Bitmap.CompressFormat getBitmapFormat()
    {
        return mBitmapFormat;
    }

    /**
     * Unlike ImageOutputFormat, matching is case-sensitive, so "IMAGE/PNG" is not found. A null
     * argument returns null.
     */
    static MediaClipOutputFormat getByMimeType(String mimeType)
    {
        MediaClipOutputFormat f = null;

        for (MediaClipOutputFormat mcof : MediaClipOutputFormat.values()) {
            for (String mt : mcof.mMimeTypes) {
                if (TextUtils.equals(mimeType, mt)) {
                    f = mcof;
                    break;
                }
            }
        }

        return f;
    }

    static boolean isSupportedMimeType(String mimeType)
    {
        return getByMimeType(mimeType) != null;
    }
    
    /**
     * Returns null for MP4 and for unknown types, so a non-null result means an image format.
     */
    static Bitmap.CompressFormat getBitmapFormat(String mimeType)
    {
        Bitmap.CompressFormat format = null;
        MediaClipOutputFormat of = MediaClipOutputFormat.getByMimeType(mimeType);
        if (of != null) {
            format = of.getBitmapFormat();
        }

        return format;
    }
}
