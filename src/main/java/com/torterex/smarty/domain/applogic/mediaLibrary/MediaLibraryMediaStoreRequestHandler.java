/*
 * Picasso request handler for content URIs. It looks up the app-roll item by the URI's id and
 * decodes a bitmap with one of three strategies fixed in the constructor. For the full-screen
 * image kind, it resamples the album file to fit a memory budget and falls back to a MINI_KIND
 * thumbnail. Otherwise, when the is_thumbnail_downscalable resource is true, it uses MINI_KIND,
 * and in every other case MICRO_KIND. The memory budget and target dimension are computed once, at
 * construction.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.torterex.common.GPImageUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.FileInputStream;
import java.io.IOException;

public class MediaLibraryMediaStoreRequestHandler extends RequestHandler {

    private final static String TAG = MediaLibraryMediaStoreRequestHandler.class.getSimpleName();

    /**
     * Floor of 200,000 bytes. Once an estimate falls below it, resampling stops and the MINI_KIND
     * fallback is used.
     */
    private static final long MIN_BITMAP_SIZE_THRESHOLD = 200 * 1000;

    private Context mContext;

    /**
     * Smaller of the display's width and height, used as both target dimensions for the sample
     * size.
     */
    private int mDestinationDimension;

    private int mImageKind;

    /**
     * Byte budget for one decoded bitmap, computed from free memory.
     */
    private long mMaxSizeForBitmap;

    private interface BitmapDecoderStrategy {
        public Bitmap decode (AppRollMedia mediaItem) throws IOException;
    }

    /**
     * MICRO_KIND thumbnail.
     */
    private class MediaStoreThumbnailDecoder implements BitmapDecoderStrategy{
        @Override
        public Bitmap decode(AppRollMedia mediaItem) throws IOException {
            return getMediaStoreThumbnail(mediaItem);
        }
    }

    /**
     * MINI_KIND thumbnail.
     */
    private class MediaStoreScreennailDecoder implements BitmapDecoderStrategy {
        @Override
        public Bitmap decode(AppRollMedia mediaItem) {
            return getMediaStoreScreennail(mediaItem);
        }
    }

    private class MemoryConstrainedResamplingDecoder implements BitmapDecoderStrategy {

        @Override
        public Bitmap decode(AppRollMedia mediaItem) throws IOException {
            Bitmap bm = null;
            FileInputStream fis = null;

            // Fills in dimensions when width is zero, because the sample size and estimates divide
            // the width and height.
            updateSize(mediaItem);

            // Starting sample size for fitting the item into a square of mDestinationDimension.
            int inSampleSize = GPStreamUtil.calculateInSampleSize(mediaItem.getWidth(), mediaItem.getHeight(), mDestinationDimension, mDestinationDimension);

            try {

                // Increase the sample size until the estimate fits the maximum size available;
                // give up once it drops below the minimum threshold, so the bitmap isn't potentially blank

                long estimatedSize;
                // Raises the sample size one step at a time. For a 4000x3000 item with a budget of
                // 9,216,000 bytes, starting at 2 gives 2000x1500x4 = 12,000,000 (too big); at 3 it
                // gives 1333x1000x4 = 5,332,000, which fits and is decoded.
                do {
                    final int sampledWidth =  mediaItem.getWidth() / inSampleSize;
                    final int sampledHeight = mediaItem.getHeight() / inSampleSize;
                    // assume that we have 4 bytes per pixel
                    estimatedSize = sampledWidth * sampledHeight * 4;

                    Log.d(TAG, "inSampleSize " + inSampleSize + " estimatedSize " + estimatedSize + " mMaxSizeForBitmap " + mMaxSizeForBitmap);

                    // If even the first estimate is under the floor, the loop ends without opening
                    // the file, and bm stays null for the fallback.
                    if (estimatedSize >= MIN_BITMAP_SIZE_THRESHOLD) {
                        if (estimatedSize <= mMaxSizeForBitmap) {
                            // The stream is opened only once an estimate fits. The cast expects
                            // the resolver to return a FileInputStream.
                            fis = (FileInputStream) mContext.getContentResolver().openInputStream(mediaItem.getGoProAlbumUri());
                            bm = GPStreamUtil.decodeSampledBitmapFromDescriptor(fis.getFD(), inSampleSize);
                            break;
                        }
                        inSampleSize++;
                    }
                } while (estimatedSize >= MIN_BITMAP_SIZE_THRESHOLD);
            } catch (IOException e) {
                e.printStackTrace();
                if (bm != null) {
                    bm.recycle();
                    bm = null;
                }
            } finally {
                // Runs whether decoding succeeded or threw, so the stream opened above is closed
                // either way.
                GPStreamUtil.closeQuietly(fis);
            }

            // Covers both an estimate under the floor and a caught IOException.
            if (bm == null) {
                bm = getMediaStoreScreennail(mediaItem);
            }

            return bm;
        }
    }

    private BitmapDecoderStrategy mBitmapDecoderStrategy;

    public MediaLibraryMediaStoreRequestHandler(Context context, int imageKind) {
        mContext = context;
        mImageKind = imageKind;

        boolean isTablet = context.getResources().getBoolean(R.bool.is_thumbnail_downscalable);

        Log.d(TAG, "isThumbnailDownscalable " + isTablet);

        DisplayMetrics displayMetrics = getDisplayMetrics();

        Log.d(TAG, displayMetrics.toString());

        Log.d(TAG, String.format ("imagekind: %d, kind screen: %d, equal: %s", imageKind, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND, String.valueOf(imageKind == MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)));

        // Must run before any decode, since the resampling strategy reads the budget and dimension
        // it sets. Later changes in free memory are not picked up.
        calculateBitmapParameters(displayMetrics);

        // The full-screen kind takes priority over the resource flag.
        if (imageKind == MediaStore.Images.Thumbnails.FULL_SCREEN_KIND) {
            Log.d(TAG, "KIND SCREEN");

            // we have to account for the size of the screen in this calculation
            mBitmapDecoderStrategy = new MemoryConstrainedResamplingDecoder();
        } else if (isTablet) {
            Log.d(TAG, "TABLET");

            mBitmapDecoderStrategy = new MediaStoreScreennailDecoder();
        } else {
            Log.d(TAG, "Everything else");

            mBitmapDecoderStrategy = new MediaStoreThumbnailDecoder();
        }
    }

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        // Only the content scheme is accepted; every other URI is left to other handlers.
        return ContentResolver.SCHEME_CONTENT.equals(scheme);
    }

    @Override
    public Result load(Request data) throws IOException {
        Log.d(TAG, "load data");

        long id = ContentUris.parseId(data.uri);
        int mediaKind = (data.uri.toString().contains("image")) ? 1 : 2;
        AppRollGateway gateway = new AppRollGateway();
        AppRollMedia mediaItem = gateway.getMedia(mContext, id, mediaKind);

        Log.d(TAG, "decode data");

        Bitmap mediaBitmap = mBitmapDecoderStrategy.decode(mediaItem);
        return new Result(mediaBitmap, Picasso.LoadedFrom.DISK);
    }

    private void calculateBitmapParameters(DisplayMetrics displayMetrics) {

        // estimate of the free memory in bytes
        long freeSizeForBitmaps = 1024 * GPImageUtil.getFreeMemoryKbs();

        // Allocate 90% of the free memory and split it four ways
        long maxSizeForBitmap = freeSizeForBitmaps / 10 * 9 / 4;

        Log.d(TAG, "freeSizeForBitmaps " + freeSizeForBitmaps + " maxSizeForBitmap " + maxSizeForBitmap);

        mMaxSizeForBitmap = maxSizeForBitmap;

        mDestinationDimension = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);

        Log.d(TAG, "destination dimension " + mDestinationDimension);
    }

    private Bitmap getMediaStoreScreennail(AppRollMedia mediaItem) {
        long start = System.currentTimeMillis();

        Bitmap bitmap = getMediaStoreThumbnail(mediaItem, MediaStore.Images.Thumbnails.MINI_KIND);
        if(bitmap != null) {
            Log.d(TAG, "getMediaStoreScreennail duration " + (System.currentTimeMillis() - start) + " msecs");
            Log.d(TAG, "getMediaStoreScreennail w/h " + bitmap.getWidth() + "x" + bitmap.getHeight() + " size " + (bitmap.getRowBytes() * bitmap.getHeight()));
        }

        return bitmap;
    }

    private Bitmap getMediaStoreThumbnail(AppRollMedia mediaItem) throws IOException {
        long start = System.currentTimeMillis();

        Bitmap bitmap = getMediaStoreThumbnail(mediaItem, MediaStore.Images.Thumbnails.MICRO_KIND);
        if(bitmap != null) {
            Log.d(TAG, "getMediaStoreThumbnail duration " + (System.currentTimeMillis() - start) + " msecs");
            Log.d(TAG, "getMediaStoreThumbnail w/h " + bitmap.getWidth() + "x" + bitmap.getHeight() + " size " + (bitmap.getRowBytes() * bitmap.getHeight()));
        }

        return bitmap;
    }

    private DisplayMetrics getDisplayMetrics() {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * The same id and kind are passed to the video or the image thumbnail API depending on
     * isVideo.
     */
    private Bitmap getMediaStoreThumbnail(AppRollMedia mediaItem, int kindOfNail) {
        if (mediaItem.isVideo()) {
            return MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(),
                    mediaItem.getId(), kindOfNail, null);
        } else {
            return MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                    mediaItem.getId(), kindOfNail, null);
        }
    }

    private void updateSize (AppRollMedia mediaItem) throws IOException {
        // A width of 0 is taken to mean the dimensions are unknown, so they are looked up.
        if (mediaItem.getWidth() == 0) {
            MediaStoreHelper.updatePhotoDimensions(mContext, mediaItem);
        }
    }
}
