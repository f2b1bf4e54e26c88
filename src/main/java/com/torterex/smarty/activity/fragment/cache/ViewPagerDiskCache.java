package com.torterex.smarty.activity.fragment.cache;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;

import com.torterex.common.GPImageUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Downloads preview images, stores them in the view pager cache folder and keeps a LinkedHashMap of
 * cloud ids and path to file. Reads files from the directory when the ViewPager requests images
 */
public class ViewPagerDiskCache {

    /**
     * Holds the single shared instance. The volatile field lets the unsynchronized first read in
     * getInstance see a fully built object.
     */
    private static final String TAG = ViewPagerDiskCache.class.getSimpleName();

    public static final int CACHE_SIZE_LIMIT = 5; // max number of files to store in disk cache
    public static final String CACHE_NAME = "viewpager-disk-cache"; //name of cache folder

    private File mExternalCacheDir;
    private LinkedHashMap<Long, String> mImageCache = new LinkedHashMap<Long, String>(); //a map of cloud ids and path to file

	private static volatile ViewPagerDiskCache mInstance;

    private int mNextFileNumber = 1;
	
	/**
	 * Lazily creates the one instance using double-checked locking. Only the directory from the
	 * first call is used; later arguments are ignored.
	 */
	public static ViewPagerDiskCache getInstance(File externalCacheDir) {
		ViewPagerDiskCache inst = mInstance;
		if(inst == null){
			synchronized (ViewPagerDiskCache.class) {
				inst = mInstance;
				if(inst == null){
					inst = new ViewPagerDiskCache(externalCacheDir);
					mInstance = inst;
					// The cache folder is created once, here, so later writes expect it to exist.
					mInstance.createDefaultCacheDir();
				}
			}
		}
		return inst;
	}
	
	private ViewPagerDiskCache(File externalCacheDir){
        mExternalCacheDir = new File(externalCacheDir, CACHE_NAME);
	}
	
    //***** Loader Constants *****//
    static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    static final int DEFAULT_READ_TIMEOUT = 5000;

    /**
     * Opens a given URI, caches it to disk, and returns a decoded bitmap from disk. Decoded bitmap
     * is set to an optimal size.
     * @param imageUri
     * @param mediaCloudId
     * @param targetWidth
     * @param targetHeight
     * @return
     * @throws IOException
     */
    public Bitmap downloadPreviewImage(String imageUri, long mediaCloudId, int targetWidth, int targetHeight) throws IOException {
        Uri urlUri = Uri.parse(imageUri);
        Log.d(TAG, "download preview image: " + imageUri);
        HttpURLConnection connection;
        Bitmap bitmap = null;

        // A hit is served from disk with no network request. The key is the cloud id, not the URI,
        // so another URI for the same id still returns the cached file.
        if(mImageCache.containsKey(mediaCloudId)) {
            Log.d(TAG, "reload image from disk cache");
            bitmap = readFromCache(mediaCloudId, targetWidth, targetHeight);
        }
        else {
            Log.d(TAG, "request image from web");
            connection = openConnection(urlUri);
            try {
                int response = connection.getResponseCode();
                // Response codes are grouped by hundreds, e.g. 404 / 100 = 4. 3xx and 4xx return
                // null and cache nothing.
                switch (response / 100) {
                    case 3:
                    case 4:
                        //Do nothing as we currently don't handle redirection case

                        return null;
                    case 5:
                        //Internal Server Error, disconnect and fall through to reading the stream
                        connection.disconnect();
                    default:
                        //HTTP OK and other responses
                        InputStream iStream = null;
                        try {
                            iStream = connection.getInputStream();
                            boolean savedStatus = saveIntoFile(mediaCloudId, iStream);
                            Log.d(TAG, "disk cache Size " + mImageCache.size());

                            // Even a fresh download is decoded from the file just written, so the
                            // caller gets the same sampled bitmap that later cache hits return.
                            if (savedStatus) {
                                Log.d(TAG, "image was saved, now reading from disk cache");
                                bitmap = readFromCache(mediaCloudId, targetWidth, targetHeight);
                            }
                            else {
                                Log.d(TAG, "problem downloading and reading from cache");
                                bitmap = null;
                            }
                        }
                        catch(Exception e) {
                            Log.d(TAG, "Exception caught trying to pipe to cache: " + e);
                            Log.d(TAG, "problem downloading and reading from cache");
                            bitmap = null;
                        }
                        finally {
                            GPStreamUtil.closeQuietly(iStream);
                        }
                }
            }
            finally {
                connection.disconnect();
            }
        }

        return bitmap;
    }

    /**
     * Decodes a selected bitmap into the specified height and width
     * @param mediaCloudId the cloud id (hashmap key value)
     * @param desireWidth
     * @param desireHeight
     * @return the decoded bitmap
     */
    Bitmap readFromCache(long mediaCloudId, int desireWidth, int desireHeight) {
        Bitmap bitmap = null;
        BufferedInputStream bufferedStream = null;
        try {
            // If the id is not in the map, get returns null and the File constructor throws. The
            // catch below turns that into a null bitmap.
            File bitmapFile = new File(mImageCache.get(mediaCloudId));

            Log.d(TAG, "reading file "+ bitmapFile.getPath());
            bufferedStream = new BufferedInputStream(new FileInputStream(bitmapFile));

            Log.d(TAG, "is mark supported: " + bufferedStream.markSupported());//true for bufferedStream

            // get bounds
            bufferedStream.mark(Integer.MAX_VALUE);
            Pair<Integer, Integer> boundsPair = GPImageUtil.getImageSizeFromStream(bufferedStream);
            Log.d(TAG, "requested width: " + desireWidth + " height: " + desireHeight);
            Log.d(TAG, "cache image with cloud id: " + mediaCloudId + " has Width: " + boundsPair.first + " Height: " + boundsPair.second);
            bufferedStream.reset(); //reset to put inputstream back to position 0

            bitmap = GPImageUtil.decodeSampleBitmapFromStream(bufferedStream, boundsPair.first, boundsPair.second, desireWidth, desireHeight);
        }
        catch(Exception e){
            Log.e(TAG, "error reading from cache: "+ e.getMessage());
            bitmap = null;
        }
        finally{
            GPStreamUtil.closeQuietly(bufferedStream);
        }
        return bitmap;
    }

    /**
     * Both timeouts are 5000 ms, so a stalled connect or read fails with an IOException instead of
     * blocking.
     */
    protected HttpURLConnection openConnection(Uri path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(path.toString()).openConnection();
        conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
        return conn;
    }


    /**
     * stream data into files
     */
	private boolean saveIntoFile(long mediaCloudId, InputStream input){
		byte[] buffer = new byte[8192];
		int len = 0;
		OutputStream output = null;
		boolean success = true;


        // Evicts the oldest entry before writing, so the map holds at most CACHE_SIZE_LIMIT
        // entries after the put below.
        if(mImageCache.size() >= CACHE_SIZE_LIMIT){
            removeFirstEntry();
        }

		// Files are named in rotation, 1.jpg through 5.jpg, inside the cache folder.
		File toFile = new File(mExternalCacheDir +"/"+ mNextFileNumber+ ".jpg");//generate a new file name
		try {
			output = new FileOutputStream(toFile);
			while((len = input.read(buffer)) != -1){
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (IOException e) {
			// Any read or write failure marks the save as failed. The map then gets no entry for
			// this id.
			success = false;
		}
		finally{
		    // close output stream
		    GPStreamUtil.closeQuietly(output);
		}

        if(success){
            // The counter wraps after CACHE_SIZE_LIMIT: 1, 2, 3, 4, 5, 1, and so on. It only
            // advances on success, so the name from a failed write is reused by the next download.
            if(mNextFileNumber >= CACHE_SIZE_LIMIT)
                mNextFileNumber = 1;
            else
                mNextFileNumber++;

            //input and output writing is done
            Log.d(TAG, "save image into file " + toFile.getPath());

            // put into map
            mImageCache.put(mediaCloudId, toFile.getPath());
        }

		return success;
	}


    /**
     * remove first entry in hashmap and its file in folder
     */
	private void removeFirstEntry(){
        long mediaCloudId = 0;
        File fileToDelete = null;
        String fName = null;

        Iterator<Long> iter = mImageCache.keySet().iterator();
        if(iter.hasNext()){
            mediaCloudId = iter.next();
            fName = mImageCache.get(mediaCloudId);
            fileToDelete = new File(fName);
            Log.d(TAG, "deleting file " + fileToDelete.getPath());
            boolean success = fileToDelete.delete();
            Log.d(TAG, (success == true) ? "file deleted" : "unable to delete file");
            mImageCache.remove(mediaCloudId);
        }

        Log.d(TAG, "number of files in disk "+ mExternalCacheDir.listFiles().length );
	}

    /**
     * if a folder does not exist in disk, create one
     *
     * @return File object defining the cache path
     */
    protected File createDefaultCacheDir() {
        android.util.Log.d(TAG, "view pager cache location" + mExternalCacheDir.toString());
        // mkdirs also creates any missing parent folders.
        if(!mExternalCacheDir.exists()) { mExternalCacheDir.mkdirs(); }
        return mExternalCacheDir;
    }

}
