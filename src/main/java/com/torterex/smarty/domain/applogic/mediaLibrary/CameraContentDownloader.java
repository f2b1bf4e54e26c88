/*
 * Serves Picasso image requests for camera media. load looks up the thumbnail record for the
 * requested URI and streams a copy already cached on disk when one exists; otherwise it downloads
 * the image from the camera and, if storage allows, writes it to a local file and records where it
 * is cached. Media without an LRV yields no image; only its video metadata is refreshed. Video
 * duration and highlight tags are fetched from the camera, persisted through ThumbnailGateway,
 * then pushed to the optional metadata tracker. The camera and its IP address are resolved from
 * the GUID, and all metadata requests use them.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.torterex.common.GPFileUtil;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.smarty.domain.model.mediaLibrary.ICachedResource;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.domain.model.mediaLibrary.ThumbnailHilightTag;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.view.listeners.ThumbnailMetadataTracker;
import com.torterex.wsdk.domain.appRoll.MediaGateway;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.squareup.picasso.Downloader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class CameraContentDownloader implements Downloader {

	private final String TAG = CameraContentDownloader.class.getSimpleName();
	private static final String CACHE_FILENAME = "thumb.jpg";
	private ThumbnailMetadataTracker mMetadataTracker;
	private ThumbnailGateway mThumbnailGateway;
	private MediaGateway mMediaGateway;
	private GoProCamera mCamera;
	/**
	 * Starts empty, so the constructor's setCameraGuid call resolves the camera unless it is given
	 * a value equal to this one.
	 */
	private String mCameraGuid = "";
	private String mCameraIpAddress;
	private Context mContext;

	public CameraContentDownloader(Context context, ThumbnailMetadataTracker metadataTracker, String cameraGuid) {
		setCameraGuid(cameraGuid);
		mContext = context;
		mMetadataTracker = metadataTracker;
		mMediaGateway = new MediaGateway(context);
		mThumbnailGateway = new ThumbnailGateway();	
	}
	
	/**
	 * Camera and IP address are looked up again only when the GUID actually changes. An unknown
	 * GUID leaves both null, which makes the metadata helpers skip their network requests.
	 */
	public void setCameraGuid(String cameraGuid) {
		if (!TextUtils.equals(mCameraGuid, cameraGuid)) {
			mCameraGuid = cameraGuid;
			mCamera = CameraCollection.getInstance().get(mCameraGuid);
	        mCameraIpAddress = (mCamera != null) ? mCamera.getIpAddress() : null;
		}
	}
	
	/**
	 * Returns null when the URI has no thumbnail record and when the media has no LRV. Otherwise
	 * it opens the cached URI first and falls back to the network when there is no cached URI or
	 * it cannot be opened (FileNotFoundException is swallowed so that fallback happens).
	 */
	@Override
	public Response load(Uri uri, boolean localCacheOnly) throws IOException {
		Response response = null;

		// Set the current thumbnail, then
		// Check if this image has previously been downloaded
		Thumbnail current = mThumbnailGateway.getThumbnail(mContext, uri);

		if (current != null) { 
			if (!current.hasLrv()) {
				//future thumbnail load: update it's metadata
				updateVideoInfo(current);
				Log.d("androidhttpclient", "skipping: " + current.toString());
			} else {		
				Uri cacheResource = current.getCachedUri();
				InputStream in = null;

				if (cacheResource != null) {

					try {
						Log.d(TAG, "Loading from DISK: " + cacheResource.toString());
						in = mContext.getContentResolver().openInputStream(cacheResource);
					} catch (FileNotFoundException e) {
					}	
				} 

				// A disk hit is reported to Picasso as loaded from cache, with -1 as the unknown
				// content length.
				response = (in != null) ? new Response(in, true, -1) : loadImageFromNetwork(current, ICachedResource.KIND_THUMB);
			}
		}

		return response;
	}

	@Override
	public void shutdown() {
		
	}
	
	public void updateMetadataTracker(ThumbnailMetadataTracker metadataTracker) {
		mMetadataTracker = metadataTracker;
	}
	
	/*************************** Helper methods **************************************************************/
	
	/**
	 * Downloads the url's content, caching it on disk when external storage is writable,
	 * and returns it as a response stream.
	 */
	private Response loadImageFromNetwork(Thumbnail current, int imageKind) {
		// Stays null if any step fails, which makes the method return null instead of a Response.
		InputStream inputStream = null;
		Uri remoteResource = current.getRemoteUri(imageKind);

		Log.d(TAG, "Loading from NETWORK: " + current.toString());
		
		//A local uri is not available, so we're going to need to load it from the network 
		if (GPFileUtil.isExternalStorageWritable()) {			
			//- save it to a local folder
			//- set the source uri to that local file

			/* Keep only the file name */
			String filename = remoteResource.getQueryParameter("p");
			// Keeps only the text after the last slash, e.g. "a/b/clip.mp4" becomes "clip.mp4"; a
			// value without a slash is kept whole, since lastIndexOf gives -1 and the substring
			// starts at 0.
			filename = filename.substring(filename.lastIndexOf("/") + 1);

			Uri file = mThumbnailGateway.saveFileToDisk(mContext, filename, CACHE_FILENAME); 

			OutputStream outputStream = null;

			try {

				outputStream = mContext.getContentResolver().openOutputStream(file);
				// The downloaded file is read back from disk, and only a successful download marks
				// the row as downloaded and stores the cache URI, so later loads take the disk
				// path.
				if (GPStreamUtil.downloadUrlToStream(current.getRemoteUri(imageKind).toString(), outputStream, null)) {
					inputStream = mContext.getContentResolver().openInputStream(file);

                    ContentValues values = new ContentValues();
                    values.put("flag_download", GoProColumns.Flags.Download.DONE);
                    values.put("cache_uri", file.toString());
                    mThumbnailGateway.updateThumbnail(mContext, current.getId(), values);
					//Update media to show the locally cached version
					current.setCachedUri(file);
				}

				Log.d(TAG, "end - NETWORK: " + remoteResource.toString());


			} catch (FileNotFoundException e) {
				Log.w(TAG, "couldn't access location: " + file);
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}
			} 
		}
		else {
			//stream directly using HttpUrlConnection
			HttpURLConnection urlConnection = null;
			try {
				final URL url = new URL(remoteResource.toString());
				urlConnection = (HttpURLConnection) url.openConnection();
				inputStream = urlConnection.getInputStream();
			} catch (final MalformedURLException e) {
				Log.d(TAG, "bad url", e);
			} catch (final IOException e) {
				Log.d(TAG, "io exception", e);
			} finally {
				// The connection is left open on success because its input stream is handed to
				// Picasso in the Response. Disconnecting here would close that stream.
				if (urlConnection != null && inputStream == null) {
					urlConnection.disconnect();
				}
			}
		}

		//Load Metadata - get video duration
		if (mCamera != null && mCamera.isHilightSupported()) {
			updateVideoInfo(current);
		} else {
			updateMediaDuration(current);
		}
		
		Log.d(TAG, "END: " + remoteResource.toString());

		// False marks the image as coming from the network rather than the cache.
		return inputStream != null ? new Response(inputStream, false, -1) : null;
	}
	
	/**
	 * Runs only for videos when a camera IP is known. It asks the camera for video info and parses
	 * the duration string. A duration of -1 means no usable answer, so nothing is written.
	 */
	private void updateVideoInfo(Thumbnail thumbnail) {
		if (thumbnail.isVideo() 
			&& !TextUtils.isEmpty(mCameraIpAddress)) {
	        
	 		// Ask API for the media duration
	     	MediaGateway.VideoInfo videoInfo = mMediaGateway.fetchVideoInfo(thumbnail.getRemoteThumbnailUri().getQueryParameter("p"), mCameraIpAddress);
	     	//Zero is a valid duration
	    	int durationInSeconds = Integer.valueOf(videoInfo.dur);
         	if (durationInSeconds != -1) {
         		//Highlights: Convert tags into HilightTags models
				ArrayList<ThumbnailHilightTag> hilightTags = new ArrayList<ThumbnailHilightTag>(); 
				for (int i = 0; i < videoInfo.tags.length; i++) {
					// Each raw tag time becomes a ThumbnailHilightTag bound to this thumbnail's
					// id.
					hilightTags.add(new ThumbnailHilightTag.Builder().setTagTime(videoInfo.tags[i]).setThumnailId(thumbnail.getId()).build());
				}
         		
         		//Persist the duration
                ContentValues values = new ContentValues();
                values.put("duration", durationInSeconds);
                mThumbnailGateway.updateThumbnail(mContext, thumbnail.getId(), values);

                //Delete the hilight tags from the cache db and then add them to it
                mThumbnailGateway.deleteHilightTagsForThumbnail(mContext, thumbnail.getId());
                mThumbnailGateway.insertHilightTags(mContext, hilightTags);
    		    
    		    // The tracker is optional; persisted values stay in the database even without one,
    		    // and observers are notified only after both duration and tags are set.
    		    if (mMetadataTracker != null) {
	    			mMetadataTracker.updateVideoDuration(thumbnail.getId(), durationInSeconds);
		    		mMetadataTracker.updateTags(thumbnail.getId(), hilightTags);
		    	    mMetadataTracker.notifyObservers(thumbnail.getId());
    		    }
         	}
		}
	}
	
	/**
	 * Same guards and -1 rule as updateVideoInfo, but fetches only the duration and touches no
	 * highlight tags.
	 */
	private void updateMediaDuration(Thumbnail thumbnail) {
		if (thumbnail.isVideo() 
				&& !TextUtils.isEmpty(mCameraIpAddress)) {
		        
		 		// Ask API for the media duration
         	int durationInSeconds = mMediaGateway.fetchDuration(thumbnail.getRemoteThumbnailUri().getQueryParameter("p"),
         														mCameraIpAddress);
         	if (durationInSeconds != -1) {
         		//Persist the duration
                ContentValues values = new ContentValues();
                values.put("duration", durationInSeconds);
                mThumbnailGateway.updateThumbnail(mContext, thumbnail.getId(), values);

    		    if (mMetadataTracker != null) {
	    			mMetadataTracker.updateVideoDuration(thumbnail.getId(), durationInSeconds);
		    	    mMetadataTracker.notifyObservers(thumbnail.getId());
    		    }
         	}
		}
	}

}
