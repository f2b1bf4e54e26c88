package com.torterex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.Pair;

import java.io.InputStream;

/**
 * Image decoding with sampling, and the storage and memory figures used to size bitmaps.
 */
public class GPImageUtil {

    /**
     * Bytes free for the app on external storage.
     */
    public static long getAvailableSpaceOnExternalStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Reads only the image header and returns (width, height); the stream is left past it.
     */
    public static Pair<Integer, Integer> getImageSizeFromStream(InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        return new Pair<>(options.outWidth, options.outHeight);
    }

    /**
     * Decodes the image at the power-of-two sample size that keeps it at least the requested size.
     */
    public static Bitmap decodeSampleBitmapFromStream(InputStream in, int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(srcHeight, srcWidth, reqWidth, reqHeight);
        return BitmapFactory.decodeStream(in, null, options);
    }

    /**
     * The largest power of two that keeps the decoded image at least the requested size; the
     * source size comes height first.
     */
    public static int calculateInSampleSize(int height, int width, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Memory the VM heap can still give: its limit minus what is allocated.
     */
    public static long getFreeMemoryKbs() {
        return getVMHeapSizeLimitKbs() - getAllocatedMemoryKbs();
    }

    public static long getVMHeapSizeLimitKbs() {
        return Runtime.getRuntime().maxMemory() / 1024;
    }

    public static long getVMHeapSizeKbs() {
        return Runtime.getRuntime().totalMemory() / 1024;
    }

    public static long getAllocatedMemoryKbs() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / 1024;
    }

    public static long getNativeAllocatedKbs() {
        return Debug.getNativeHeapAllocatedSize() / 1024;
    }

    public static long getNativeSizeKbs() {
        return Debug.getNativeHeapSize() / 1024;
    }
}
