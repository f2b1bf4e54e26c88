package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.LruCache;

import com.torterex.android.fragment.RetainFragment;

/**
 * Cache for bitmaps. Tries to find an existing cache, or creates a new one if unsuccessful.
 */
public class ImageCache {

    private static final String RETAIN_TAG = "retain_cache";

    private Context mContext;
    private LruCache<String, Bitmap> mThumbnailCache;
    private String mLoggingTag;

    public ImageCache(Context context, FragmentManager fragManager, String loggingTag) {
        mContext = context;
        mLoggingTag = loggingTag;
        mThumbnailCache = findOrCreateCache(fragManager);
    }

    public void clearCache() {
        mThumbnailCache.evictAll();
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // A null key or bitmap is logged and dropped, because LruCache rejects nulls.
        if (key == null || bitmap == null) {
            if (key == null) {
                Log.w(mLoggingTag, "tried to add bitmap to memory cache with null key");
            }
            if (bitmap == null) {
                Log.w(mLoggingTag, "tried to add null bitmap to memory cache with key: " + (key == null ? "null" : key));
            }
            return;
        }

        // An existing entry for the key wins and the new bitmap is discarded. The lookup also
        // marks that entry as recently used.
        if (getBitmapFromMemCache(key) == null) {
            mThumbnailCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mThumbnailCache.get(key);
    }

    private LruCache<String, Bitmap> findOrCreateCache(FragmentManager fragmentManager){
        // The cache is held by a retained fragment under RETAIN_TAG. One LruCache therefore
        // outlives activity recreation and is shared by every ImageCache built on the same
        // FragmentManager.
        RetainFragment retainFragment = RetainFragment.findOrCreateRetainFragment(fragmentManager, RETAIN_TAG);
        LruCache<String, Bitmap> imageCache = (LruCache<String, Bitmap>) retainFragment.getObject();
        if (imageCache == null) {
            // initialize bitmap cache
            // calculate how much memory we can use for the in memory cache
            final int memClass = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // The budget is one tenth of the memory class, in bytes. A 64 MB class gives
            // 1024*1024*64/10 = 6,710,886 bytes.
            final int cacheSize = 1024 * 1024 * memClass / 10;
            imageCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // The cache size will be measured in bytes rather than number of items.
                    return value.getRowBytes() * value.getHeight();
                }

            };

            // put the cache into the fragment so it can be persisted across orientation changes
            retainFragment.setObject(imageCache);
        }

        return imageCache;
    }
}
