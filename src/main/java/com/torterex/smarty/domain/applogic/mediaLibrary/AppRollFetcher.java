/*
 * Loads bitmaps for gallery media items, choosing one decode strategy in the constructor from the
 * requested image kind and a boolean resource. The two thumbnail strategies ask MediaStore for a
 * MICRO_KIND or MINI_KIND image by the item's id. The full-screen strategy decodes the original
 * file with a sample size sized against a memory budget and the screen's shorter side, and falls
 * back to a MINI_KIND image. The constructor computes the budget and destination dimension before
 * any strategy runs, and loadImage hands each item to the chosen strategy.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.torterex.common.GPImageUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * This Fetcher loads the images from the user's gallery ("Saved Camera Roll").
 */
public class AppRollFetcher extends ImageFetcherBase<AppRollMedia> {

    /**
     * Floor on the estimated decoded size: when the estimate drops below this, the resampling loop
     * stops without decoding, and the MINI_KIND fallback is used instead.
     */
    private static final long MIN_BITMAP_SIZE_THRESHOLD = 200000L;  //# bytes
    private int mDestinationDimension;
    private long mMaxSizeForBitmap;
    private BitmapDecoderStrategy mBitmapDecoderStrategy;

    /**
     * @param imageKind MediaStore thumbnail kind; FULL_SCREEN_KIND selects resampling of the original file
     */
    public AppRollFetcher(Context context, FragmentManager fragManager, String cacheFileName, int imageKind) {
        super(context, fragManager, cacheFileName, imageKind);
        // Despite the variable name, this reads the is_thumbnail_downscalable resource; when it is
        // true and the kind is not FULL_SCREEN_KIND, MINI_KIND thumbnails are used instead of
        // MICRO_KIND.
        boolean isTablet = mContext.getResources().getBoolean(R.bool.is_thumbnail_downscalable);
        Log.d(TAG, "isThumbnailDownscalable " + isTablet);
        DisplayMetrics d = getDisplayMetrics();
        Log.d(TAG, d.toString());
        Log.d(TAG, String.format("imagekind: %d, kind screen: %d, equal: %s", imageKind, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND, String.valueOf(imageKind == MediaStore.Images.Thumbnails.FULL_SCREEN_KIND)));
        // Must run before any decode, since the resampling strategy reads mMaxSizeForBitmap and
        // mDestinationDimension.
        calculateBitmapParameters(d);
        if(imageKind == MediaStore.Images.Thumbnails.FULL_SCREEN_KIND) {
            mBitmapDecoderStrategy = new MemoryConstrainedResamplingDecoder();
        }
        else {
            if(isTablet) {
                mBitmapDecoderStrategy = new MediaStoreScreennailDecoder();
            }
            else {
                mBitmapDecoderStrategy = new MediaStoreThumbnailDecoder();
            }
        }
    }

    /**
     * Fetches the bitmap for a media item, from the media store or by resampling the original file.
     */
    @Override
    protected Bitmap loadImage(BitmapWorkerTask worker, AppRollMedia mediaItem) {
        // Unplayable videos yield null without touching MediaStore or the file.
        if (mediaItem.isVideo() && !mediaItem.isPlayable()) {
            Log.d(TAG, "loadImage, ignoring unplayable video " + mediaItem.toString());
            return null;
        }
        Bitmap bitmap = null;
        try {
            Log.d(TAG, "id " + mediaItem.getId());
            bitmap = mBitmapDecoderStrategy.decode(mediaItem);
            if (bitmap != null) {
                Log.d("AppRollFetcher", "id " + mediaItem.getId() + " " + bitmap.toString() + " kind " + mImageKind + " w/h " + bitmap.getWidth() + "x" + bitmap.getHeight() + " size " + bitmap.getRowBytes() * bitmap.getHeight());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void calculateBitmapParameters(DisplayMetrics d) {
        //TODO tune the algo with knowledge about free Memory, e.g. use only half of it...
        long freeSizeForBitmaps = (GPImageUtil.getFreeMemoryKbs() * 1024L);
        // Divides before multiplying, so no step exceeds the original value; for example 100000 KB
        // free gives 102,400,000 bytes, then 10,240,000, then 92,160,000, then a budget of
        // 23,040,000 bytes.
        long maxSizeForBitmap = freeSizeForBitmaps / 10 * 9 / 4;
        Log.d(TAG, "freeSizeForBitmaps " + freeSizeForBitmaps + " maxSizeForBitmap " + maxSizeForBitmap);
        mMaxSizeForBitmap = maxSizeForBitmap;
        // The shorter screen side, such as 1080 on a 1080x1920 display, serves as both target
        // width and height when computing the sample size.
        mDestinationDimension = Math.min(d.heightPixels, d.widthPixels);
        Log.d(TAG, "destination dimension " + mDestinationDimension);
    }

    private interface BitmapDecoderStrategy {
        Bitmap decode(AppRollMedia mediaItem) throws IOException;
    }

    private class MediaStoreThumbnailDecoder implements BitmapDecoderStrategy
    {
        @Override
        public Bitmap decode(AppRollMedia mediaItem) throws IOException {
            return getMediaStoreThumbnail(mediaItem);
        }
    }

    private class MediaStoreScreennailDecoder implements BitmapDecoderStrategy
    {
        @Override
        public Bitmap decode(AppRollMedia mediaItem) {
            return getMediaStoreScreennail(mediaItem);
        }
    }

    private class MemoryConstrainedResamplingDecoder implements BitmapDecoderStrategy
    {
        @Override
        public Bitmap decode(AppRollMedia mediaItem) throws IOException {
            boolean error = false;
            Bitmap bitmap = null;
            // Dimensions must be known before they are divided below; a width of 0 triggers a
            // lookup through MediaStoreHelper.
            updateSize(mediaItem);
            int inSampleSize = GPStreamUtil.calculateInSampleSize(mediaItem.getWidth(), mediaItem.getHeight(), mDestinationDimension, mDestinationDimension);
            FileInputStream inputStream = null;
            try {
                long estimatedSize;
                // raise the sample size until the decoded bitmap fits the memory budget
                do {
                    int x = mediaItem.getWidth() / inSampleSize;
                    int y = mediaItem.getHeight() / inSampleSize;
                    // Assumes four bytes per pixel; a 4000x3000 photo at sample size 2 gives
                    // 2000x1500x4 = 12,000,000 bytes.
                    estimatedSize = x * y * 4;
                    Log.d(TAG, "inSampleSize " + inSampleSize + " estimatedSize " + estimatedSize + " mMaxSizeForBitmap " + mMaxSizeForBitmap);

                    if (estimatedSize >= MIN_BITMAP_SIZE_THRESHOLD) {
                        // With a 23,040,000-byte budget the 12,000,000 estimate fits and is
                        // decoded; with a 10,000,000 budget the size rises to 3, giving
                        // 1333x1000x4 = 5,332,000, which fits.
                        if (estimatedSize <= mMaxSizeForBitmap) {
                            inputStream = (FileInputStream) mContext.getContentResolver().openInputStream(mediaItem.getGoProAlbumUri());

                            bitmap = GPStreamUtil.decodeSampledBitmapFromDescriptor(inputStream.getFD(), inSampleSize);
                            break;
                        }
                        // Only an over-budget estimate raises the sample size; each pass shrinks
                        // the estimate until it fits or falls under the floor.
                        inSampleSize++;
                    }
                } while (estimatedSize >= MIN_BITMAP_SIZE_THRESHOLD);
            }
            catch (IOException e) {
                e.printStackTrace();
                if(error) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            finally {
                // Runs whether decoding succeeded, failed or never opened a stream.
                GPStreamUtil.closeQuietly(inputStream);
            }
            // Covers both a loop that ended under the floor and a decode that threw or returned
            // null.
            if(bitmap == null) {
                bitmap = getMediaStoreScreennail(mediaItem);
            }
            return bitmap;
        }
    }

    private Bitmap getMediaStoreScreennail(AppRollMedia mediaItem)
    {
        // Holds the start time here and becomes the elapsed time only when a bitmap was returned.
        long duration = System.currentTimeMillis();
        Bitmap bitmap = getMediaStoreThumbnail(mediaItem, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            duration = System.currentTimeMillis() - duration;
            Log.d(TAG, "getMediaStoreScreennail duration " + duration + " msecs");
            Log.d(TAG, "getMediaStoreScreennail w/h " + bitmap.getWidth() + "x" + bitmap.getHeight() + " size " + bitmap.getRowBytes() * bitmap.getHeight());
        }
        return bitmap;
    }

    private Bitmap getMediaStoreThumbnail(AppRollMedia mediaItem) throws IOException {
        long duration = System.currentTimeMillis();
        // Same as the screennail path but requests MICRO_KIND, the smaller MediaStore thumbnail.
        Bitmap bitmap = getMediaStoreThumbnail(mediaItem, MediaStore.Images.Thumbnails.MICRO_KIND);
        if (bitmap != null) {
            duration = System.currentTimeMillis() - duration;
            Log.d(TAG, "getMediaStoreThumbnail duration " + duration + " msecs");
            Log.d(TAG, "getMediaStoreThumbnail w/h " + bitmap.getWidth() + "x" + bitmap.getHeight() + " size " + bitmap.getRowBytes() * bitmap.getHeight());
        }
        return bitmap;
    }

    private DisplayMetrics getDisplayMetrics() {
        // Measures the default display, so the destination dimension follows that display's
        // current metrics.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }

    private Bitmap getMediaStoreThumbnail(AppRollMedia aMedia, int imageKind) {
        Bitmap thumbImage;
        // Videos and images keep separate MediaStore thumbnail tables, so the item's type picks
        // the table; both are keyed by the item's id and may return null.
        if (aMedia.isVideo()) {
            thumbImage = MediaStore.Video.Thumbnails.getThumbnail(
                    mContext.getContentResolver(),
                    aMedia.getId(),
                    imageKind,
                    null);
        } else {
            thumbImage = MediaStore.Images.Thumbnails.getThumbnail(
                    mContext.getContentResolver(),
                    aMedia.getId(),
                    imageKind,
                    null);
        }
        return thumbImage;
    }

    private void updateSize(AppRollMedia mediaItem) throws IOException {
        // A width of 0 marks unknown dimensions; any nonzero width is trusted as is and not
        // refreshed.
        if (mediaItem.getWidth() == 0) {
            MediaStoreHelper.updatePhotoDimensions(mContext, mediaItem);
        }
    }
}
