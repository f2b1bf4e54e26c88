/*
 * Shows one media item stored on a camera, full screen, on top of ScreennailFragment. onCreate
 * resolves the camera from its guid argument, and onActivityCreated loads the Thumbnail and builds
 * a CameraFacade before the base class sets itself up. fill records an analytics view for the
 * item's type. A tap opens either a slideshow activity for group items or a remote low-resolution
 * video player. When the image fetcher is a CameraContentFetcher, the fragment observes a
 * ThumbnailMetadataTracker and copies the reported video duration into the item and the overlay
 * text.
 */
package com.torterex.smarty.activity.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torterex.common.GPTextUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.CameraContentDetailActivity;
import com.torterex.smarty.activity.video.VideoDetailRemoteActivity;
import com.torterex.smarty.domain.analytics.GATracker;
import com.torterex.smarty.domain.applogic.mediaLibrary.CameraContentFetcher;
import com.torterex.smarty.domain.applogic.mediaLibrary.ThumbnailGateway;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.domain.model.mediaLibrary.VideoContent;
import com.torterex.smarty.view.listeners.ThumbnailMetadataTracker;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.CameraFacade;
import com.torterex.wsdk.domain.camera.GoProCamera;

import java.util.Observable;
import java.util.Observer;

public class CameraContentDetailFragment extends ScreennailFragment<Thumbnail> implements Observer {
	private static final String ARG_CAMERA_GUID = "camera_guid";
	private GoProCamera mCamera;
	private ThumbnailGateway mGateway = new ThumbnailGateway();
	private Thumbnail mCurrent;
	private CameraFacade mCameraFacade;
	private ThumbnailMetadataTracker mThumbnailMetadataTracker;
	private GATracker mTracker;

	/**
	 * Packs the guid, screennail id and overlay flag into the arguments bundle so they survive
	 * fragment recreation; only the guid key is read in this class.
	 */
	public static CameraContentDetailFragment newInstance(String cameraGuid, long screennailId, boolean showGroupOverlay) {
		CameraContentDetailFragment result = new CameraContentDetailFragment();
		Bundle args = new Bundle();
		args.putLong("screennail_id", screennailId);
		args.putString(ARG_CAMERA_GUID, cameraGuid);
        args.putBoolean("show_group_overlay", showGroupOverlay);
		result.setArguments(args);
		return result;
	}

	/**
	 * Passes -1 as the screennail id and turns the group overlay off.
	 */
	public static CameraContentDetailFragment newInstance(String cameraGuid) {
		return newInstance(cameraGuid, -1, false);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		mTracker = SmartyApp.getTracker();
		
		Bundle arguments = getArguments();
		if (arguments != null) {
			String cameraGuid = arguments.getString(ARG_CAMERA_GUID);
			// mCamera stays null if there are no arguments or no camera matches the guid;
			// onTapNavigate checks for that before launching anything.
			mCamera = CameraCollection.getInstance().get(cameraGuid);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		mProgress.setVisibility(View.VISIBLE);
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Assigned before super.onActivityCreated, so both are already in place for anything the
		// base class does there.
		mCurrent = mGateway.getThumbnail(getActivity(), getMediaId());
        mCameraFacade = new CameraFacade(getActivity(), mCamera);

		super.onActivityCreated(savedInstanceState);
		// Checked after the base call. Only a CameraContentFetcher gets a tracker, so for any
		// other fetcher update is never triggered.
		if (mImageFetcher instanceof CameraContentFetcher) {
			mThumbnailMetadataTracker = new ThumbnailMetadataTracker();
			((CameraContentFetcher) mImageFetcher).setMetadataTracker(mThumbnailMetadataTracker);
			mThumbnailMetadataTracker.addObserver(this);
		}
	}

	@Override
	protected Thumbnail getMediaItem() {
		return mCurrent;
	}

	@Override
	public void fill(long mediaId) {
        // Skips view tracking when no item was loaded, but the compatibility event still depends
        // only on shouldShowMessage.
        if (mCurrent != null)
		    track(mCurrent.getType());
		if (shouldShowMessage()) {
			SmartyApp.getTracker().trackEvent("Compatibility", "Playback not available - Camera Roll", "No LRV available", 0);
		}
		super.fill(mediaId);
	}

	@Override
	protected boolean shouldShowImage() {
		// No item gives false; a VideoContent is shown only if it has an LRV; any other item is
		// shown.
		return (getMediaItem() == null) ? false : (getMediaItem() instanceof VideoContent) ? ((VideoContent) getMediaItem()).hasLrv() : true;
	}

	@Override
	public void onTapNavigate() {
		if (getMediaItem() != null) {
            Thumbnail media = getMediaItem();
            // The group check comes first, so a group item that is also VideoContent opens the
            // slideshow, not the player.
            if (media.isGroupType() && mCamera != null) {
                Intent launchSlideShow = new Intent(getActivity(), CameraContentDetailActivity.class);
                launchSlideShow.putExtra("camera_guid", mCamera.getGuid());
                launchSlideShow.putExtra("screennail_id", media.getId());
                launchSlideShow.putExtra("media_folder_id", media.getFolderId());
                launchSlideShow.putExtra("media_group_id", media.getGroupId());
                startActivity(launchSlideShow);
            }
            else if (VideoContent.class.isInstance(getMediaItem()) && mCamera != null) {
				VideoContent video = (VideoContent) getMediaItem();
				// The player opens only when a low-res path exists and a URI can be built;
				// otherwise the tap does nothing.
				if (!TextUtils.isEmpty(video.getLowResVideoPath())) {
					Uri videoUri = video.getDownloadUri(mCameraFacade.getRemoteUriBase(), Thumbnail.MODE_RESOLUTION_LOW);
					if (videoUri != null) {
						Intent launchVideo = new Intent(getActivity(), VideoDetailRemoteActivity.class);
						launchVideo.putExtra("extra_media_id", video.getId());
						launchVideo.putExtra("camera_guid", mCamera.getGuid());
						launchVideo.putExtra("extra_video_uri_str", videoUri.toString());
                        launchVideo.putExtra("extra_duration", media.getDuration());
						startActivity(launchVideo);
					}
				}
			}
		}
	}
	
	/**
	 * Maps type codes 1 to 6 to screen-view names; any other code records nothing.
	 */
	private void track(int mediaType) {
        switch (mediaType) {
        case 1:
        	mTracker.trackView("Media View - Photo");
            break;
        case 2:
        	mTracker.trackView("Media View - Video");
            break;
        case 3:
        	mTracker.trackView("Media View - Burst");
            break;
        case 4:
        	mTracker.trackView("Media View - Timelapse");
            break;
        case 5:
        	mTracker.trackView("Media View - Continuous");
            break;
        case 6:
        	mTracker.trackView("Media View - Photo + Video");
            break;
   	default:
   		break;
        }
   }
	
	@Override
	public void update(Observable observable, Object data) {
		// Observable calls update on whatever thread ran notifyObservers, so the text change is
		// posted to the view's thread.
		final TextView overlayText = (TextView) mWrapperOverlay.findViewById(R.id.txt_overlay);
		if (overlayText != null) {
			overlayText.post(new Runnable() {
				@Override
				public void run() {
					// Uses this fragment's media id, so entries reported for other items are
					// ignored.
					ThumbnailMetadataTracker.Entry entry = mThumbnailMetadataTracker.getEntry(getMediaId());
					if (entry != null) {
						// Stores the duration on the item as well, so onTapNavigate passes it to
						// the player as extra_duration.
						getMediaItem().setDuration(entry.VideoDuration);
						overlayText.setText(GPTextUtil.getDurationString(entry.VideoDuration));
					}
				}
			});
		}
	}
}
