package com.torterex.android.domain;

import android.net.Uri;

import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;
import com.jakewharton.disklrucache.DiskLruCache;
import com.squareup.picasso.Downloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Picasso Downloader that stores every network body in the disk cache and always serves it back
 * from a cache snapshot.
 */
public class UrlConnectionDownloaderWithDiskCache implements Downloader {
    private final String TAG = UrlConnectionDownloaderWithDiskCache.class.getSimpleName();
    static final int DEFAULT_CONNECT_TIMEOUT = 5 * 1000; // 5s
    static final int DEFAULT_READ_TIMEOUT = 5 * 1000; // 5s
    private GoProDiskLruCache mCache = null;
    static final int CACHE_OPEN_RETRY_DELAY = 250; // ms

    public UrlConnectionDownloaderWithDiskCache(GoProDiskLruCache cache) {
        mCache = cache;
        //now go ahead and try to open the cache (if its not busy, it'll work)
        mCache.open();
    }

    /**
     * Open the specified connection.
     *
     * @param path
     *            The path
     * @return The HttpUrlConnection
     */
    protected HttpURLConnection openConnection(Uri path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(path.toString()).openConnection();
        // 5 s connect timeout and 5 s read timeout.
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT);
        return connection;
    }

    @Override
    public Response load(Uri path, boolean localCacheOnly) throws IOException {
        boolean fromCache = true; //assume loading from cache until proven otherwise
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        DiskLruCache.Snapshot snapshot = null;
        Response response = null;

        //create the snapshot key
        String key = createKey(path);

        if (mCache == null) {
            //no caching infrastructure available
            return null;
        }

        //try to open; if busy, wait briefly and fail
        if (!mCache.open()) {
            // No second attempt is made here: after a 250 ms pause the load fails, and a later
            // load tries to open the cache again.
            try {
                Thread.sleep(CACHE_OPEN_RETRY_DELAY);
            } catch (InterruptedException e) {
                //do nothing
            }
            throw new IOException();
        }

        //get from cache
        try {
            // A failed cache read counts as a miss and falls through to the network.
            snapshot = mCache.get(key);
        } catch (Exception e) {
            Log.d(TAG, "Exception caught when trying to get from cache: " + e);
        }

        if (snapshot == null) {
            //get from network
            connection = openConnection(path);
            int status = connection.getResponseCode();
            // Status class decides the result. For example, 503 gives 5 and throws, while 404
            // gives 4 and returns null. Every other class, including 2xx, is written to the cache.
            switch (status / 100) {
                case 5:
                    //5 indicates temp problems, so cancel.
                    connection.disconnect();
                    throw new IOException();
                case 3:
                case 4:
                    //3,4 indicates negative answer, so return null so picasso knows we weren't able to get it
                    connection.disconnect();
                    return null;

                default:
                    // The body is fully written to disk before anything is returned, and any write
                    // failure fails the whole load.
                    try {
                        inputStream = connection.getInputStream();
                        //write to our local cache
                        mCache.writeToCache(key, new BufferedInputStream(inputStream));

                    } catch (Exception e) {
                        Log.d(TAG, "Exception caught trying to pipe to cache: " + e);
                        throw new IOException();
                    } finally {
                        //close connection and inputstream when done
                        connection.disconnect();
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }

                    //success downloading from network, now open snapshot from disk
                    snapshot = mCache.get(key);
                    // The response stream is read back from the committed entry. If the entry is
                    // not found, snapshot stays null and load returns null.
                    fromCache = false;
            }
        }

        //send back snapshot
        if (snapshot != null) {
            // -1 is passed as the content length.
            response = new Response(snapshot.getInputStream(0), fromCache, -1);
        }

        // The hook fires only for a network fetch that produced a response.
        if (!fromCache && (response != null)) {
            //we got it from the network
            //notify to the picasso delegate callback
            loadedFromNetwork(path, response);
        }

        return response;
    }

    /**
     * Call the delegate callback
     *
     * @param path
     *            The Uri path
     * @param response
     *            The Response.
     */
    protected void loadedFromNetwork(Uri path, Response response) {
        // Subclasses can call back here based on custom requirements
    }

    @Override
    public void shutdown() {
        // Closes the shared cache and resets the GoProDiskLruCache singleton for all other users
        // too.
        if (mCache != null) {
            mCache.closeQuietly();
        }
    }

    public void clearDiskCache() {
        if (mCache != null) {
            mCache.clearDiskLruCache();
        }
    }

    /**
     * Lowercase hex of the MD5 digest of the URI, 32 characters, so the same URI always maps to
     * the same key. Returns null if MD5 or UTF-8 is unavailable.
     */
    protected String createKey(Uri path) {
        String key = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5bytes = digest.digest(path.toString().getBytes("UTF-8"));
            key = GPTextUtil.bytesToHex(md5bytes).toLowerCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            key = null;
        } catch (UnsupportedEncodingException uee) {
            key = null;
        }

        return key;
    }

}
