/*
 * Runs off the main thread to choose the cloud media preview image closest in size above the given
 * thumbnail dimensions, then stores its URL in the home activity's thumbnail cache. When no
 * preview qualifies, it only logs the media's cloud id and file name.
 */
package com.torterex.smarty.activity;

import android.os.AsyncTask;
import android.util.Log;

import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.smarty.util.GetBestPreviewImageUtil;

class PreviewImageCacheTask extends AsyncTask<Void, Void, Void>
{
	final HomeActivity homeActivity;
	final CloudMedia media;
	final int thumbWidth;
	final int thumbHeight;
	
	PreviewImageCacheTask(HomeActivity homeActivity, CloudMedia media, int thumbWidth, int thumbHeight)
	{
		this.homeActivity = homeActivity;
		this.media = media;
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		CloudMedia.PreviewImage previewImage = GetBestPreviewImageUtil.getClosestBiggerImage(media.getPreviewImages(), thumbWidth, thumbHeight);
		if (previewImage != null)
		{
			// Writes directly into the activity's package-visible cache field from the background
			// thread.
			homeActivity.mMediaThumbnailCache.put(previewImage.getUrl());
		}
		else
		{
			Log.d(HomeActivity.TAG, "Could not find a suitable preview image for media with cloudId: " + media.getCloudId() + ", name: " + media.getFileName());
		}
		return null;
	}
}
