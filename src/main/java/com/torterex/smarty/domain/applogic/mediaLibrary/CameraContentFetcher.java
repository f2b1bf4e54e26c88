/*
 * Loads camera thumbnails as Bitmaps for the image fetcher base class. loadImage reads a copy
 * cached on disk first, then goes to the camera over the network when nothing was decoded or when
 * a screen-sized image is wanted. Network images are either saved to a cache file first or decoded
 * straight from the connection, depending on mUseDiskCache. Every network load and every media
 * without an LRV also refreshes the video duration, which is persisted through ThumbnailGateway
 * and pushed to the metadata tracker. The camera is resolved once from the GUID given to the
 * constructor.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.common.GPFileUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.domain.model.mediaLibrary.ICachedResource;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.view.listeners.ThumbnailMetadataTracker;
import com.torterex.wsdk.domain.appRoll.MediaGateway;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CameraContentFetcher extends ImageFetcherBase<Thumbnail> {

    public static final String TAG_HANG = "hang";

    /**
     * Off by default, so network images are decoded straight from the connection unless
     * setUseDiskCache(true) is called.
     */
    private boolean mUseDiskCache = false;
    
    private ThumbnailGateway mGateway;
    
    private ThumbnailMetadataTracker mMetadataTracker;
    
    protected GoProCamera mCamera;
    
    private MediaGateway mMediaGateway;
    
    public CameraContentFetcher(Context context, FragmentManager fm,
                                String cameraGuid, String cacheFile, int imageKind, int width, int height) {
        super(context, fm, cacheFile, imageKind, width, height);
        
        mGateway = new ThumbnailGateway();
        mMetadataTracker = new ThumbnailMetadataTracker();
        // May be null for an unknown GUID; the constructor only logs it, and updateMediaDuration
        // then skips duration requests.
        mCamera = CameraCollection.getInstance().get(cameraGuid);
        mMediaGateway = new MediaGateway(context);
        
        if (mCamera == null) {
            Log.w(TAG, "ctor: null mCamera guid "
                    + (TextUtils.isEmpty(cameraGuid) ? "<empty>" : cameraGuid));
        }
    }
    
    /**
     * Media without an LRV gets the default grid drawable, and only its duration is refreshed.
     */
    @Override
    protected Bitmap loadImage(BitmapWorkerTask task, Thumbnail current) {
        Bitmap loadedBitmap = null;
        
        if (!current.hasLrv()) {
            //future thumbnail load: update it's metadata
            updateMediaDuration(current);
            Log.d("androidhttpclient", "skipping: " + current.toString());
            
            loadedBitmap = 
                    BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_grid);
        } else {                
            Uri cacheResource = current.getCachedUri();
            InputStream in = null;
            if (cacheResource != null) {
                try {
                    Log.d(TAG, "Loading from DISK: " + cacheResource.toString());
                    Log.d(TAG_HANG, "start - DISK: " + cacheResource.toString());

                    in = mContext.getContentResolver().openInputStream(cacheResource);
                    // The stream is decoded here and closed in the finally block. A missing file
                    // is swallowed, leaving the bitmap null so the network path can run.
                    loadedBitmap = decodeSampledBitmap(in);

                    if (loadedBitmap != null) {
                        mGateway.updateThumbnail(mContext, current.getId(), new ContentValues());
                        Log.d(TAG_HANG, "end - DISK: " + cacheResource.toString());
                    } else {
                        Log.d(TAG, "Loading from DISK - FAILED!: " + cacheResource.toString());
                        Log.d(TAG_HANG, "fail - DISK: " + cacheResource.toString());
                    }
                } catch (FileNotFoundException e) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // For screen-sized images the cached bitmap is published early, before the network
            // reload below may replace it.
            if (mImageKind == ICachedResource.KIND_SCREEN && loadedBitmap != null) {
                task.publishBitmap(loadedBitmap);
            }

            // If the task says work should stop, the disk result (possibly null) is returned as
            // is. Screen-sized images always go to the network; other kinds go there only after a
            // disk miss.
            if (task.shouldContinueWork()) {
                if (mImageKind == ICachedResource.KIND_SCREEN || loadedBitmap == null) {
                    loadedBitmap = loadImageFromNetwork(current, task);
                }
            }
        }
        
        return loadedBitmap;
    }

    private Bitmap loadImageFromNetwork(Thumbnail current, BitmapWorkerTask task) {
        Bitmap loadedBitmap = null;
        
        Uri remoteResource = current.getRemoteUri(mImageKind);
        Log.d(TAG, "Loading from NETWORK: " + current.toString());

        // The cache-file path needs both writable external storage and mUseDiskCache; otherwise
        // the bitmap is decoded directly from an HTTP connection.
        if (GPFileUtil.isExternalStorageWritable() && mUseDiskCache) {    
            //- save it to a local folder
            //- set the source uri to that local file

            //Keep only the file name
            String filename = remoteResource.getQueryParameter("p");
            // Example: a "p" value of "a/b/clip.mp4" keeps "clip.mp4"; without a slash the whole
            // value is kept.
            filename = filename.substring(filename.lastIndexOf("/") + 1);

            Uri file = mGateway.saveFileToDisk(mContext, filename, mCacheFileName);
            Log.d(TAG, "start - NETWORK: " + current.toString());
            InputStream cachedIn = null;

            try {                
                // Only a successful download decodes the saved file and records the DONE flag and
                // cache URI on the row, so later loads find it on disk.
                if (GPStreamUtil.downloadUrlToStream(current.getRemoteUri(mImageKind).toString(),
                    mContext.getContentResolver().openOutputStream(file), null)) {
                    cachedIn = mContext.getContentResolver().openInputStream(file);
                    loadedBitmap = decodeSampledBitmap(cachedIn);

                    ContentValues values = new ContentValues();
                    values.put("flag_download", GoProColumns.Flags.Download.DONE);
                    values.put("cache_uri", file.toString());
                    mGateway.updateThumbnail(mContext, current.getId(), values);
                    //Update media to show the locally cached version
                    current.setCachedUri(file);
                }
                
                Log.d(TAG_HANG, "end - NETWORK: " + remoteResource.toString());

            } catch (FileNotFoundException e) {
                Log.w(TAG, "couldn't access location: " + file);
                Log.w(TAG_HANG, "fail - couldn't access location: " + file);
            } finally {
                GPStreamUtil.closeQuietly(cachedIn);
            }
            
        } else {
            HttpURLConnection urlConnection = null;
            try {
                final URL url = new URL(remoteResource.toString());
                urlConnection = (HttpURLConnection) url.openConnection();
                    
                InputStream inputStream = urlConnection.getInputStream();
                loadedBitmap = decodeSampledBitmap(inputStream);
                
            } catch (final MalformedURLException e) {
                Log.d(TAG, "bad url", e);
            } catch (final IOException e) {
                Log.d(TAG, "io exception", e);
            } finally {
                // Disconnecting right after decoding is fine here because the bitmap is fully
                // built before the finally block runs.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
        
        // Runs whether or not a bitmap was obtained.
        updateMediaDuration(current);

        Log.d(TAG_HANG, "END: " + remoteResource.toString());

        return loadedBitmap;
    }
    
    /**
     * Skips null items, non-videos and a missing camera. A result of -1 means no duration was
     * returned and nothing is stored.
     */
    private void updateMediaDuration(Thumbnail item) {
        if (item != null) {
            if (item.isVideo()) { 
                if (mCamera == null) {
                    Log.w(TAG, "null mCamera");
                } else {  
                    // Ask Wifi for the media duration 
	                int durationInSeconds = mMediaGateway.fetchDuration(item.getRemoteThumbnailUri().getQueryParameter("p"),
	                                                                    mCamera.getIpAddress());
	                if (durationInSeconds != -1){
	                    item.setDuration(durationInSeconds);
	                    ContentValues values = new ContentValues();
	                    values.put("duration", item.getDuration());
	                    mGateway.updateThumbnail(mContext, item.getId(), values);
	                    // The tracker is used without a null check, so any tracker passed to
	                    // setMetadataTracker must not be null.
	                    mMetadataTracker.updateVideoDuration(item.getId(), durationInSeconds);
	                    mMetadataTracker.notifyObservers(item.getId());
	                }
                }
            }
        }
    }
    
    public void setUseDiskCache(boolean useDiskCache) {
        mUseDiskCache = useDiskCache;
    }
    
    public void setMetadataTracker(ThumbnailMetadataTracker metaDataTracker){
        mMetadataTracker = metaDataTracker;
    }

}
