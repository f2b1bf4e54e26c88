package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torterex.common.GPFileUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.smarty.SmartyApp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Observable;

/**
 * Caches a single thumbnail image in the external cache directory.
 * Call get to receive the bitmap. This may take several seconds to load,
 *  so run it in a background thread.
 * Call put to cache a URL. This will have it load the URL to the local cache file.
 * Note: The underlying cache file is public, so security is almost nil. Don't assume this is for
 *  storing anything like a user account or password.
 */
public class HomeScreenMediaThumbnailCache extends Observable {
	private static final String MY_MEDIA_CACHE_FILENAME = "MyMediaCache";
	private static final String MY_MEDIA_CACHE_SCRATCH_FILENAME = "MyMediaCacheScratch";
	/**
	 * Both locks are static, so every instance shares them. The scratch lock keeps downloads into
	 * the scratch file one at a time. The cache lock guards the published file, so get and clear
	 * never see a partly written image.
	 */
	private static final Object mCacheLock = new Object();
	private static final Object mCacheScratchLock = new Object();
	
	public Bitmap get() {
		synchronized(mCacheLock) {
		    File cacheFile = new File(SmartyApp.getInstance().getExternalCacheDir(), MY_MEDIA_CACHE_FILENAME);
		    return BitmapFactory.decodeFile(cacheFile.toString());
		}
	}

	public void put(String url) {
		File cacheFolder = SmartyApp.getInstance().getExternalCacheDir();
		boolean publishUpdate = false;

		if(GPFileUtil.isExternalStorageWritable() && cacheFolder != null) {
			OutputStream scratchWriter = null;
			try {
				// The download goes to the scratch file and is renamed over the cache file only
				// after it succeeds. get therefore reads either the old image or the whole new
				// one.
				synchronized(mCacheScratchLock) {
				    File scratchFile = new File(cacheFolder, MY_MEDIA_CACHE_SCRATCH_FILENAME);
					scratchFile.getParentFile().mkdirs();
					scratchWriter = new BufferedOutputStream(new FileOutputStream(scratchFile));
				    if(GPStreamUtil.downloadUrlToStream(url, scratchWriter, null)) {
						// Locks are always taken scratch first, then cache. get and clear take
						// only the cache lock, so they cannot deadlock with put.
						synchronized(mCacheLock) {
						    File cacheFile = new File(cacheFolder, MY_MEDIA_CACHE_FILENAME);
						    if(cacheFile.exists()) {
						    	cacheFile.delete();
						    }
						    cacheFile.getParentFile().mkdirs();
						    scratchFile.renameTo(cacheFile);
						    publishUpdate = true;
				    	}
				    }
				}
			} catch (FileNotFoundException e) {
			} finally {
				if(scratchWriter != null) {
					try {
						scratchWriter.close();
					} catch (IOException e) {
					}
				}
			}

			// Observers are notified outside both locks, and only when a download was moved into
			// place.
			if(publishUpdate) {
				setChanged();
				notifyObservers();
			}
		}
	}
	
	public void clear() {
		synchronized(mCacheLock) {
		    File cacheFile = new File(SmartyApp.getInstance().getExternalCacheDir(), MY_MEDIA_CACHE_FILENAME);
		    if(cacheFile.exists()) {
		    	cacheFile.delete();
		    }
		}
	}
}
