/*
 * Wraps one process-wide DiskLruCache kept in a folder of the app's external cache directory,
 * sized at 2% of that volume within 5 to 100 MB. Callers get the shared object from getInstance
 * and call open before use, then read snapshots with get or stream data in with writeToCache; get,
 * edit, remove and writeToCache throw IOException while the cache isn't open. closeQuietly closes
 * the shared handle and drops the singleton. writeToCache waits on the cache's monitor while
 * another editor holds the key, and every call notifies waiters when it ends.
 */
package com.torterex.android.domain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.torterex.common.GPFileUtil;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GoProDiskLruCache {
    private static final String CACHE_NAME = "disk-lru-cache";
    private static final String TAG = GoProDiskLruCache.class.getName();
    private static final int MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024; // 100 MB
    private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024; // 5 MB
    private static final int STREAM_PIPE_BUFFER_SIZE = 1024; // 1 KB
                                                             
    /**
     * Static, so every wrapper shares one handle; null until open succeeds, and again after a
     * failed open or closeQuietly.
     */
    private static DiskLruCache mCache = null;
    protected Context mApplicationContext = null;

    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully built object.
     */
    private static volatile GoProDiskLruCache mInstance = null;

    protected GoProDiskLruCache(Context context) {
        // Holds the application context rather than the caller's, so the singleton does not keep
        // an activity alive.
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Only the call that builds the object uses the context; later calls ignore it.
     */
    public static GoProDiskLruCache getInstance(Context context) {
        // if no instance
        GoProDiskLruCache instance = mInstance;
        if (instance == null) {
            // create critical section
            synchronized (GoProDiskLruCache.class) {
                //check again
                instance = mInstance;
                if (instance == null) {
                    // create instance
                    instance = new GoProDiskLruCache(context);
                    mInstance = instance;
                }

            }

        }

        return instance;
    }

    public synchronized boolean open() {
        // Calling open on a cache that is already open does nothing and returns true.
        boolean isOpened = true;
        //open if cache was never opened, or was closed somehow
        if ((mCache == null) || mCache.isClosed()) {
            try {
                // Version 0 and one value per entry are passed below, so editors and snapshots
                // always use index 0.
                File cacheDir = createDefaultCacheDir();
                // open the disk cache w/ disk lru cache framework
                mCache = DiskLruCache.open(cacheDir, 0, 1,
                        calculateDiskCacheSize(cacheDir));
                Log.d(TAG, "Cache open");

            } catch (Exception x) {
                // Cleared so isOpen stays false and get, edit and remove throw until a later open
                // succeeds.
                mCache = null;
                Log.e(TAG, "Caught: ", x);
                //failed to open the cache
                isOpened = false;
            }
        }
        return isOpened;

    }

    public void closeQuietly() {
        if (mCache != null) {
            try {
                mCache.close();
                mCache = null;
                // Dropping the singleton makes the next getInstance build a new wrapper; if close
                // throws, both fields stay set.
                mInstance = null;
            } catch (Exception e) {
                //error - ignore
            }

        }
    }

    public boolean isOpen(){
        return (mCache != null) && !mCache.isClosed();
    }
    /**
     * Returns null when the key has no committed entry.
     */
    public DiskLruCache.Snapshot get(String key) throws IOException {
        if (!isOpen()) {
            throw new IOException();
        }
        return mCache.get(key);
    }

    public DiskLruCache.Editor edit(String key) throws IOException {
        if (!isOpen()) {
            throw new IOException();
        }

        return mCache.edit(key);
    }

    public void remove(String key) throws IOException {
        if (!isOpen()) {
            throw new IOException();
        }
        mCache.remove(key);

    }

    /**
     * The caller keeps ownership of inputStream; only the cache's output stream is closed here.
     */
    public void writeToCache(String key, InputStream inputStream) throws IOException {
        DiskLruCache.Editor editor = null;
        OutputStream out = null;
        //create and lock the cache file
        if (!isOpen()){
            throw new IOException();
        }
        try {
            editor = mCache.edit(key);
            // edit gives null while another editor is open on the key, so this rechecks under the
            // cache's lock and waits, with no timeout, for the notifyAll sent when a writer
            // finishes.
            while (editor == null) {
                //wait until we acquire the editor
                synchronized (mCache) {
                    editor = mCache.edit(key);
                    if (editor == null) {
                        mCache.wait();
                    }
                }
            }
            //pipe the stream
            out = editor.newOutputStream(0);
            pipeStream(inputStream, out, new byte[STREAM_PIPE_BUFFER_SIZE]);
            editor.commit();

        } catch (Exception e) {
            Log.d(TAG, "Exception caught trying to pipe to cache: " + e);
            // The cause is only logged at debug level; callers get a bare IOException.
            throw new IOException();

        } finally {
            if (editor != null) {
                // Discards the partial entry when piping or commit failed; after a successful
                // commit it does nothing.
                editor.abortUnlessCommitted();
            }

            //notify cache we released editor
            synchronized (mCache) {
                // Wakes writers waiting for an editor on any key, whether this write succeeded or
                // not.
                mCache.notifyAll();
            }

            //close outputstream
            if (out != null) {
                out.close();
            }

        }

    }

    public void clearDiskLruCache() {
        //delete stuff from the directory
        File cache = createDefaultCacheDir();
        // Only the files are removed; the open cache handle is neither closed nor reopened, and
        // the empty folder is made again below.
        GPFileUtil.deleteFile(cache);
        Log.d(TAG, "cache cleared");

        //recreate new directory
        createDefaultCacheDir();
    }

    protected File createDefaultCacheDir() {
        File cache = new File(mApplicationContext.getExternalCacheDir(), CACHE_NAME);
        Log.d(TAG, "cache location" + cache.toString());
        // Made on first use so DiskLruCache and StatFs get a directory that exists.
        if (!cache.exists()) {
            cache.mkdirs();
        }

        return cache;
    }

    @SuppressLint("NewApi")
    private long calculateDiskCacheSize(File dir) {
        // Stays at the 5 MB floor if StatFs throws IllegalArgumentException for the path.
        long size = MIN_DISK_CACHE_SIZE;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            long available = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Before API 18 the block count and size are ints, so the count is widened to long
                // before multiplying to avoid overflow.
                available = ((long) statFs.getBlockCount()) * statFs.getBlockSize();
            } else {
            	available = (statFs.getBlockCountLong() * statFs.getBlockSizeLong());
            }

            // Uses the volume's total size, not its free space. Example: 10 GB gives about 205 MB,
            // clamped to 100 MB; 200 MB gives 4 MB, raised to 5 MB.
            size = available / 50; //2% of the total space
        } catch (IllegalArgumentException e) {
            // Return min size.
        }
        // only allow between min and max values
        return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
    }

    private void pipeStream(InputStream in, OutputStream out, byte[] buffer)
            throws IOException {
        while (true) {
            int numRead = in.read(buffer);
            // read returns -1 only at end of stream; a read of zero bytes just loops again.
            if (numRead < 0) {
                break;
            }
            out.write(buffer, 0, numRead);
        }
    }
}
