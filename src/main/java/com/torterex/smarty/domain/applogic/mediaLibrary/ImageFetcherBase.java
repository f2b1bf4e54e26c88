/*
 * Loads bitmaps into ImageViews in the background for items that supply a thumbnail Uri of a
 * chosen kind, checking an in-memory cache first. loadBitmap stores an AsyncTag on each view,
 * holding the Uri requested last and a weak reference to that view's worker task. A new task
 * starts on a two-thread pool unless a task for the same Uri is already attached; an attached task
 * for another Uri is cancelled. Each BitmapWorkerTask waits while work is paused, then calls the
 * subclass's loadImage and caches the result. It sets the bitmap only if the view's tag still
 * names its Uri and still points to that task.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.model.mediaLibrary.IHasThumbnailUri;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * This is an abstract class to simplify fetching of bitmaps for image views
 */
public abstract class ImageFetcherBase<T extends IHasThumbnailUri> {
    public static final String TAG = ImageFetcherBase.class.getSimpleName();

    private Bitmap mPlaceHolderBitmap;

    protected Context mContext;
    
	/**
	 * Passed to getSourceUri in both loadBitmap and doInBackground, so the cache key, the tag Uri
	 * and the task's Uri all come from the same kind.
	 */
	protected int mImageKind;
    
    /**
     * Guarded by mPauseWorkLock; worker tasks block on that lock while this is true.
     */
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    
    protected String mCacheFileName;    
    
    /**
     * Used as BitmapFactory inSampleSize; for example, 4 decodes at a quarter of the width and
     * height, which is one sixteenth of the pixels.
     */
    private int mSampleSize = 1;
    
    /**
     * With two threads, at most two loads run at once and later tasks queue behind them.
     */
    private final ExecutorService mImageLoaderExecutor = Executors.newFixedThreadPool(2, new ImageLoaderThreadFactory());
    
    /**
     * Keyed by the Uri string; ImageCache may reuse the cache held by a retained fragment.
     */
    private ImageCache mImageCache;
    
    /**
     * Called on the UI thread after a view receives a bitmap, and also when a task ends with no
     * bitmap while its view still exists.
     */
    private LoadCompleteListener mOnLoadComplete;
    
    public interface LoadCompleteListener {
    	public void onImageLoadComplete(ImageView imageView);
    }
    
    public void setOnLoadComplete(LoadCompleteListener onLoadComplete) {
    	mOnLoadComplete = onLoadComplete;
    }
    
    /**
     * Numbers threads from 1 for each factory, so they are named "gp image loader - 1", "gp image
     * loader - 2", and so on.
     */
    private static class ImageLoaderThreadFactory implements ThreadFactory {
    	private final AtomicInteger mCount = new AtomicInteger(1);

    	@Override
		public Thread newThread(Runnable r) {
    		return new Thread(r, "gp image loader - " + mCount.getAndIncrement());
		}    	
    }
    
    /**
     * Set as the view's tag. uri is the latest Uri requested for the view; the task is held
     * weakly, so the tag does not keep the task reachable.
     */
    private class AsyncTag {
    	private WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
    	private String uri;
    	
    	public BitmapWorkerTask getBitmapWorkerTask() {
    		return (bitmapWorkerTaskReference == null ? null : bitmapWorkerTaskReference.get());
    	}
    	
    	public String getUri() {
    		return uri;
    	}
    }
    
    public ImageFetcherBase(Context context, FragmentManager fragManager, String cacheFileName, int imageKind) {
    	this(context, fragManager, cacheFileName, imageKind, 0, 0);
    }
    
    /**
     * Builds the ImageCache from fragManager and decodes the default_grid placeholder once for
     * reuse.
     */
    public ImageFetcherBase(Context context,
    													FragmentManager fragManager,
    													String cacheFileName,
    													int imageKind,
    													int defaultWidth, int defaultHeight) {
        mContext = context;
        mImageCache = new ImageCache(context, fragManager, TAG);
        mCacheFileName = cacheFileName;
        mPlaceHolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_grid); //TODO use defaultWidth and defaultHeight
        mImageKind = imageKind;
       
    }

    /**
     * shutdownNow interrupts running workers and drops queued tasks; afterward the pool rejects
     * new tasks, so loadBitmap can no longer schedule work.
     */
    public void stop() {
        mImageLoaderExecutor.shutdownNow();
    }

    public void clearCache() {
        if (mImageCache != null) {
            Log.d(TAG, "clear cache");
            mImageCache.clearCache();
        }
    }
    
    /**
     * Copies the bitmap a view is showing into the cache under its tag Uri. Nothing happens if the
     * drawable is not a BitmapDrawable or the Uri is null or empty, and addBitmapToMemoryCache
     * keeps an existing entry for that key.
     */
    public void updateCache(ImageView image) {
    	if(mImageCache != null && image.getDrawable() instanceof BitmapDrawable) {
	    	BitmapDrawable bitmapDrawable= (BitmapDrawable) image.getDrawable();
	    	Bitmap bitmap = bitmapDrawable.getBitmap();
	    	if(bitmap != null) {
	    		String url = getTagUri(image);
	    		if(!TextUtils.isEmpty(url)) {
	    			mImageCache.addBitmapToMemoryCache(url, bitmap);
	    		}
	    	}
    	}
    }

    /**
     * Runs on the UI thread because AsyncTask requires it. A cache hit sets the bitmap at once. On
     * a miss with no conflicting task, the placeholder is shown and a task is queued. If a task
     * for the same Uri is already running, nothing is done.
     */
    public final void loadBitmap(T mediaFile, ImageView image) {
        final Uri remoteResource = mediaFile.getSourceUri(mImageKind);
        
        // assign the tag - this has the uri we are fetching
        AsyncTag tag = getAsyncTag(image);
        // Set before the cache check, so any older task for this view now fails shouldContinueWork
        // and does not overwrite the image.
        tag.uri = remoteResource.toString();
        
        final Bitmap bitmap = mImageCache.getBitmapFromMemCache(remoteResource.toString());
        if (bitmap != null) {
            Log.v(TAG, "Thumb initialized from memory cache, " + remoteResource + ", imageView: " + image.toString());
            image.setImageBitmap(bitmap);
            
            if(mOnLoadComplete != null) mOnLoadComplete.onImageLoadComplete(image);
            
        } else if (cancelPotentialWork(remoteResource, image)) {
            Log.v(TAG, "Thumb initialized with default image: " + mediaFile.toString());
            BitmapWorkerTask task = new BitmapWorkerTask(image);
            // Attached before execution, so getAttachedImageView can match this task by identity.
            tag.bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(task);

            // Replaces whatever image a reused view was still showing.
            image.setImageBitmap(mPlaceHolderBitmap);
            
            executeBitmapTask(task, mediaFile);
            
        } else {
        	Log.d(TAG, "already fetching for" + remoteResource + ", image: " + image.toString());
        }
    }
    
	private void executeBitmapTask(BitmapWorkerTask task, T mediaFile) {
        // This runs with the executor provided at creation
        task.executeOnExecutor(mImageLoaderExecutor, mediaFile);
    }
    
    /**
     * Returns true when a new task is needed. A task not yet in doInBackground has a null
     * mRemoteResource, so it is cancelled and replaced even when it was queued for the same Uri.
     * Example: a view fetching A is asked for B; the A task is cancelled with interrupt and the
     * method returns true.
     */
    public boolean cancelPotentialWork(Uri remoteThumbnail, ImageView image) {
        boolean shouldCancel = true;
        
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(image);

        if (bitmapWorkerTask != null) {
            Uri uriBeingFetched = bitmapWorkerTask.mRemoteResource;
            if (uriBeingFetched != null && uriBeingFetched.equals(remoteThumbnail)) {
                // the same uri is already being fetched, let that task continue
                shouldCancel = false;
            } else {
                // cancel previous task
                bitmapWorkerTask.cancel(true);
                Log.d(TAG, "canceled: " + uriBeingFetched + ", fetching " + remoteThumbnail );
            }
        }
        return shouldCancel;
    }

    /*
     * @param imageView Any imageView
     * @return Retrieve the currently active work task (if any) associated with this imageView.
     * null if there is no such task.
     */
    private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
    	if (imageView != null) {
    		final Object tag = imageView.getTag();
    		if(tag instanceof ImageFetcherBase.AsyncTag) {
    			final AsyncTag asyncTag = (AsyncTag)tag;
    			return asyncTag.getBitmapWorkerTask();
    		}
    	}
    	return null;
    }    
    
    /**
     * Setting false wakes every waiting worker. Setting true only holds workers that have not yet
     * passed their wait loop; loads already in progress continue.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }
    
    public void setSampleSize(int size) {
    	mSampleSize  = size;
    }
    
    /**
     * Wraps s in an 8 KB buffer and does not close it, so the caller keeps ownership of the
     * stream.
     */
    protected Bitmap decodeSampledBitmap(InputStream s) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = mSampleSize;
		
		return BitmapFactory.decodeStream(new BufferedInputStream(s, 8192), null, options);
    }   
    
    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    class BitmapWorkerTask extends AsyncTask<T, Bitmap, Bitmap> {
    	
    	/**
    	 * Stays null until doInBackground starts; shouldContinueWork treats null as a reason to
    	 * stop.
    	 */
    	private Uri mRemoteResource = null;
    	
        /**
         * Weak, so a discarded view can be garbage-collected while its load is still running.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
       }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(T... mediaFile) {
            final T mediaFileObject = mediaFile[0];
            mRemoteResource = mediaFileObject.getSourceUri(mImageKind);
            
            // wait while work is paused
            synchronized (mPauseWorkLock) {
                // The condition is rechecked after each wake-up, because notifyAll comes from both
                // setPauseWork and onCancelled. cancel(true) interrupts the thread, which leaves
                // the loop through the catch.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so loadImage can still see it.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            
            Bitmap bitmap  = null;
            // Checked before the possibly slow load, so views that have moved on cost no work.
            if (shouldContinueWork()) {
                bitmap = loadImage(this, mediaFileObject);
                // A null bitmap is logged and skipped by the cache. A result is still cached if
                // the view moves on during the load, so a later request for that Uri hits the
                // cache.
                mImageCache.addBitmapToMemoryCache(mRemoteResource.toString(), bitmap);
            } else {
            	// Cancelling routes completion to onCancelled instead of onPostExecute.
            	cancel(true);
                Log.d(TAG, "doInBackground: worker task expired");
            }
            return bitmap;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // we are currently interested in first updated bitmap
            if (values != null && values.length > 0) {
            	// Values arrive from publishBitmap and pass through the same checks as the final
            	// result.
            	handleBitmapUpdate(values[0]);
            }
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
        	handleBitmapUpdate(bitmap);
        }
        
        @Override
        protected void onCancelled(Bitmap result) {
        	super.onCancelled(result);
        	
            // wakes up the running fetch task. This is to prevent the situation where the task wakes up, then is immediately canceled
            // ideally, this would happen while canceled
	        synchronized (mPauseWorkLock) {
	            mPauseWorkLock.notifyAll();
	        }
        }
        
        /**
         * For loadImage implementations to push an interim image. It is delivered on the UI thread
         * through onProgressUpdate.
         */
        public void publishBitmap(Bitmap bitmap) {
        	publishProgress(bitmap);
        }
        
        /**
         * If cancelled, nothing is set, but the listener still hears about a live view. A null
         * result without cancellation shows a freshly decoded default_grid. A non-null bitmap is
         * set only while shouldContinueWork holds.
         */
        private void handleBitmapUpdate(Bitmap bitmap) {
        	// once the task is canceled, do not set any more images
        	if (isCancelled()) {
        		bitmap = null;
        	} else if (bitmap == null) {
                Log.d(TAG, "bitmap was null, set to default");
                bitmap  = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_grid);
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                // A true result implies the weak reference still returned a view, so imageView is
                // non-null here.
                if (shouldContinueWork()) {
	            	imageView.setImageBitmap(bitmap);
	                
	                if(mOnLoadComplete != null) mOnLoadComplete.onImageLoadComplete(imageView);
                } else {
                	Log.d(TAG, "worker task expired");
                }
                
            } else if (bitmap == null) {
            	if(imageViewReference != null) {
                    final ImageView imageView = imageViewReference.get();
                    if(imageView != null) {
                        if(mOnLoadComplete != null) mOnLoadComplete.onImageLoadComplete(imageView);
                        Log.v(TAG, "bitmap was null, imageview: " + imageView.toString());
                    } else {
                        Log.v(TAG, "imageview was null");
                    }
                } else {
                    Log.d(TAG, "bitmap was null");
                }
            }
        }
        
        /**
         * Example: a view reused for item B gets tag uri B in loadBitmap, so a running task for A
         * returns false even before it is cancelled. getAsyncTag creates an empty tag if the view
         * has none, and a null uri never equals the task's Uri.
         */
        public boolean shouldContinueWork() {

            if(imageViewReference != null) {
            	final ImageView imageView = imageViewReference.get();
            	if(imageView != null && mRemoteResource != null && !isCancelled()) {
            		final AsyncTag tag = getAsyncTag(imageView);
            		final ImageView imageViewWithPendingWork = getAttachedImageView();
            		return TextUtils.equals(tag.uri, mRemoteResource.toString()) && imageViewWithPendingWork != null;
            	}
            }

            return false;
        }
        
        /**
         * @return Retrieve the ImageView on which this current task is defined.
         * Will return null if this task is no longer attached.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            // Compares by identity, so a newer task stored in the tag detaches this one. A
            // collected view yields a null task, which also fails.
            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
        
    }
    
    /**
     * This is where the implementation loads the bitmap or other resource from the worker task
     * 
     * @param task
     * 
     * Note: prior to calling this, call task.shouldContinueWork to verify we can proceed:
     * <code>
     * if(task != null && task.shouldContinueWork()) {
     * 	  // we can do work
     * } 
     * </code>
     * 
     * @param resource
     */
    protected abstract Bitmap loadImage(BitmapWorkerTask task, T resource);
    
    /**
     * Returns "" when the view has no AsyncTag. It can return null when the tag exists but no Uri
     * has been assigned.
     */
    public String getTagUri(View v) {
    	return v.getTag() instanceof ImageFetcherBase.AsyncTag ? ((AsyncTag)v.getTag()).getUri(): "";
    }
    
    /**
     * Replaces any tag of another type on the view, discarding it.
     */
    private AsyncTag getAsyncTag(ImageView v) {
    	if(!(v.getTag() instanceof ImageFetcherBase.AsyncTag)) v.setTag(new AsyncTag());
    	return (AsyncTag)v.getTag();
    }
}
