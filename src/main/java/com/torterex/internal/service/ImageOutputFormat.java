/*
 * Maps image MIME types to the Bitmap encoding and the file extension used for saved frames. Each
 * constant lists one or more accepted MIME types, and the first one is what gets reported back.
 * BMP has no encoding, so callers must check for a null CompressFormat.
 */
package com.torterex.internal.service;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Supported MIME types for image output.
 *
 * These wrap Bitmap CompressFormat encodings supported by Bitmap.compress
 * (https://developer.android.com/reference/android/graphics/Bitmap.CompressFormat.html).
 */
public enum ImageOutputFormat
{
    // no Bitmap.compress support for BMP output
    BMP(null, "image/bmp"),
    JPEG(Bitmap.CompressFormat.JPEG, "image/jpg", "image/jpeg"),
    PNG(Bitmap.CompressFormat.PNG, "image/png"),
    WEB(Bitmap.CompressFormat.WEBP, "image/webp");

    private final Bitmap.CompressFormat mBitmapFormat;
    private final String[] mMimeTypes;

    ImageOutputFormat(Bitmap.CompressFormat bitmapFormat, String... mimeType)
    {
        mBitmapFormat = bitmapFormat;
        mMimeTypes = mimeType;
    }

    public String getMimeType()
    {
        // return first mime type only; allows canonical name output to be specified
        return mMimeTypes[0];
    }

    public @Nullable Bitmap.CompressFormat getBitmapFormat()
    {
        return mBitmapFormat;
    }

    /**
     * For example, JPEG gives image/jpg and so jpg, and WEB gives image/webp and so webp.
     */
    public String getExtension()
    {
        // convention: extension equals everything past '/'
        return getMimeType().substring(getMimeType().indexOf("/") + 1).toLowerCase(Locale.US);
    }

    /**
     * Matching ignores case, since the input is lower-cased first, so IMAGE/JPEG finds JPEG. The
     * break leaves only the inner loop, so the scan goes on over later constants; null is returned
     * when nothing matches.
     */
    public static @Nullable ImageOutputFormat getByMimeType(String mimeType)
    {
        ImageOutputFormat f = null;

        mimeType = mimeType.toLowerCase(Locale.US);

        for (ImageOutputFormat format : ImageOutputFormat.values()) {
            for (String mt : format.mMimeTypes) {
                if (TextUtils.equals(mimeType, mt)) {
                    f = format;
                    break;
                }
            }
        }

        return f;
    }

    public static boolean isSupportedMimeType(String mimeType)
    {
        return getByMimeType(mimeType) != null;
    }

    /**
     * Returns null both for unknown types and for BMP, and ImageClipJob treats the two cases
     * alike.
     */
    static @Nullable Bitmap.CompressFormat getBitmapFormat(String mimeType)
    {
        Bitmap.CompressFormat format = null;
        ImageOutputFormat of = ImageOutputFormat.getByMimeType(mimeType);
        if (of != null) {
            format = of.getBitmapFormat();
        }

        return format;
    }
}
