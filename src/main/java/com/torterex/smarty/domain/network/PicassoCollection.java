/*
 * Process-wide holder of two lazily built Picasso image loaders, one for cloud media and one for a
 * camera, which share a single in-memory LRU cache. Each getter uses double-checked locking on a
 * volatile field with its own lock object, so concurrent first calls build only one instance. The
 * cloud loader keys requests through mCloudIdMap (URL to cloud media id), so callers fill that map
 * before loading those URLs. On later calls the camera loader's downloader is retargeted rather
 * than rebuilt.
 */
package com.torterex.smarty.domain.network;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.torterex.android.domain.GoProDiskLruCache;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.applogic.mediaLibrary.CameraContentDownloader;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaLibraryCloudMediaDownloader;
import com.torterex.smarty.util.UniqueValueHashMap;
import com.torterex.smarty.view.listeners.ThumbnailMetadataTracker;
import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.util.concurrent.Executors;

public class PicassoCollection {
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static PicassoCollection mInstance = new PicassoCollection();
    private static final int CAMERA_PICASSO_THREAD_COUNT = 2;
    private static final int CLOUD_PICASSO_THREAD_COUNT = 4;
    /**
     * Volatile so that a thread skipping the lock still sees a fully built instance, which
     * double-checked locking depends on.
     */
    private volatile Picasso mCloudPicassoInstance = null;
    private volatile Picasso mCameraPicassoInstance = null;
    private volatile Cache mPicassoCache = null;

    private CameraContentDownloader mCameraContentDownloader;
    
    // locks used to synchronize creation of Picasso instances
    private Object mCloudPicassoLock = new Object();
    private Object mCameraPicassoLock = new Object();
    private Object mCacheCreationLock = new Object();

    /**
     * The cloud downloader gets this map at build time, while the request transformer reads the
     * field on every request; after setCloudIdMap, an existing cloud loader's downloader still
     * holds the old map and its transformer uses the new one.
     */
    private UniqueValueHashMap<String, String> mCloudIdMap = new UniqueValueHashMap<>();

    private PicassoCollection() {
    }

    public static PicassoCollection getInstance() {
        return mInstance;
    }

    public Picasso getCloudPicasso() {
        Picasso result = mCloudPicassoInstance;
        if (result == null) {
            synchronized (mCloudPicassoLock) {
                // Re-read under the lock because another thread may have built the instance
                // between the first check and acquiring the lock.
                result = mCloudPicassoInstance;
                if (result == null) {
                    SmartyApp smartyApp = SmartyApp.getInstance();
                    // Cloud loads run on four threads and camera loads on two, and both use
                    // getPicassoCache, so cached bitmaps from either source share one memory
                    // budget.
                    result = new Picasso.Builder(smartyApp).downloader
                            (new MediaLibraryCloudMediaDownloader(smartyApp, GoProDiskLruCache.getInstance(smartyApp), mCloudIdMap))
                            .requestTransformer(new Picasso.RequestTransformer() {
                                @Override
                                public Request transformRequest(Request request) {
                                    // Key the request by its cloud media id rather than its url.
                                    return request.buildUpon().stableKey(mCloudIdMap.get(request.uri.toString())).build();
                                }
                            })
                            .executor(Executors.newFixedThreadPool(CLOUD_PICASSO_THREAD_COUNT))
                            .indicatorsEnabled(false)
                            .memoryCache(getPicassoCache())
                            .build();
                    // Published only after build returns, so other threads never see a
                    // half-configured loader.
                    mCloudPicassoInstance = result;
                }
            }
        }
        return result;
    }

    /**
     * On the first call the tracker and GUID go into the new downloader; on every later call they
     * overwrite the existing downloader's values, so the most recent caller decides which camera
     * and tracker are used.
     */
    public Picasso getCameraPicasso(ThumbnailMetadataTracker thumbnailMetadataTracker,
                                    String cameraGuid) {
        Picasso result = mCameraPicassoInstance;
        if (result == null) {
            synchronized (mCameraPicassoLock) {
                result = mCameraPicassoInstance;
                if (result == null) {
                    SmartyApp smartyApp = SmartyApp.getInstance();
                    mCameraContentDownloader = new CameraContentDownloader(smartyApp,
                            thumbnailMetadataTracker,
                            cameraGuid);
                    result = new Picasso.Builder(smartyApp).downloader(mCameraContentDownloader)
                            .executor(Executors.newFixedThreadPool(CAMERA_PICASSO_THREAD_COUNT))
                            .indicatorsEnabled(false)
                            .memoryCache(getPicassoCache())
                            .build();
                    mCameraPicassoInstance = result;
                }
            }
        }
        else {
            // mCameraContentDownloader is set whenever mCameraPicassoInstance is, so it is
            // non-null here.
            mCameraContentDownloader.updateMetadataTracker(thumbnailMetadataTracker);
            mCameraContentDownloader.setCameraGuid(cameraGuid);
        }
        return result;
    }

    public void shutdownCloudPicasso() {
        // Dereferences the field directly, so getCloudPicasso must have run first; the field keeps
        // the instance after shutdown.
        mCloudPicassoInstance.shutdown();
    }
    public void clearMetaDataTracker() {
        // Does nothing before the camera loader has been created.
        if (mCameraContentDownloader != null) {
            mCameraContentDownloader.updateMetadataTracker(null);
        }
    }

    public UniqueValueHashMap<String, String> getCloudIdMap() {
        return mCloudIdMap;
    }

    public void setCloudIdMap(UniqueValueHashMap<String, String> idMap){
        mCloudIdMap = idMap;
    }

    public void clearCloudIdMap(){
        mCloudIdMap.clear();
    }

    public void putIntoCloudIdMap(String url, String cloudMediaId){
        mCloudIdMap.put(url, cloudMediaId);
    }

    public Cache getPicassoCache() {
        Cache result = mPicassoCache;
        if (result == null) {
            synchronized (mCacheCreationLock) {
                result = mPicassoCache;
                if (result == null) {
                    // Created once and handed to both loaders as their memory cache.
                    result = new LruCache(sizePicassoCache());
                    mPicassoCache = result;
                }
            }
        }
        return result;
    }

    public void clearPicassoCache() {
        // Creates the cache first if needed; clearing it empties entries from both loaders at
        // once.
        getPicassoCache().clear();
    }

    // Cache size in bytes: 4 screens' worth of pixels at 4 bytes per pixel.
    private int sizePicassoCache() {
        WindowManager wm = (WindowManager) SmartyApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // For example, a 1080×1920 display gives 1080*1920*4*4 = 33,177,600 bytes.
        return screenSize.x * screenSize.y * 4 * 4;
    }

}
