/*
 * Shows one AppRollMedia item full screen as a ScreennailFragment. The arguments carry the
 * screennail ID, the media type and the group-overlay flag. onActivityCreated looks up the item
 * through AppRollGateway before the base class runs, so getMediaItem returns it from then on.
 * showImage loads the bitmap and decides whether a sampling warning is visible. onTapNavigate
 * opens a group view or a video player, or shows an error dialog, depending on the item's kind.
 */
package com.torterex.smarty.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.LocalDetailActivity;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.video.VideoDetailActivity;
import com.torterex.smarty.activity.video.VideoDetailType;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;

public class AppRollDetailFragment extends ScreennailFragment<AppRollMedia> {
	/**
	 * Written by newInstance and read back in onActivityCreated, where only a positive value
	 * causes a lookup.
	 */
	public static final String ARG_MEDIA_TYPE = "media_type";

	private final AppRollGateway mGateway = new AppRollGateway();
	/**
	 * Stays null unless onActivityCreated found a positive media type; getMediaItem returns it as
	 * is.
	 */
	private AppRollMedia mCurrent;

	public static ScreennailFragment<AppRollMedia> newInstance(long screennailId, int mediaType, boolean showGroupOverlay) {
		ScreennailFragment<AppRollMedia> result = new AppRollDetailFragment();
		Bundle args = new Bundle();
		args.putLong("screennail_id", screennailId);
		args.putInt(ARG_MEDIA_TYPE, mediaType);
		args.putBoolean("show_group_overlay", showGroupOverlay);
		result.setArguments(args);
		return result;
	}

	public static ScreennailFragment<AppRollMedia> newInstance() {
		// Both the ID and the type are -1; since -1 is not above 0, onActivityCreated skips the
		// lookup and no item is loaded.
		return newInstance(-1, -1, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A missing argument defaults to 0, which, like any value of 0 or below, skips the media
		// lookup.
		int mediaType = getArguments().getInt(AppRollDetailFragment.ARG_MEDIA_TYPE, 0);
		
		if(mediaType > 0)
		{
			this.mCurrent = this.mGateway.getMedia(this.getActivity(), getMediaId(), mediaType);
		}
		
		// Called after mCurrent is set, so anything super.onActivityCreated reads through
		// getMediaItem already sees the loaded item.
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected AppRollMedia getMediaItem() {
		return mCurrent;
	}

	@Override
	protected void showImage() {
		super.showImage();
		
		// Single-element array whose first entry is read below; only a value above 1 (for example
		// 2) counts as downsampled.
		int sampleSize[] = new int[1];
		
		mImageFetcher.loadBitmap(getMediaItem(), mImageView);

		// Show the sampling warning if applicable (adjust visibility accordingly)
		View samplingWarningText = getView().findViewById(R.id.txt_sampling_warning);
		// The layout in use may not contain this view, in which case the warning logic is skipped
		// entirely.
		if (samplingWarningText != null) {
			// Portrait is taken as the is_landscape resource boolean being false, so the result
			// follows the active resource qualifiers.
			final boolean isPortrait = !getActivity().getResources().getBoolean(R.bool.is_landscape);
			final boolean isDownsampled = sampleSize[0] > 1;

			// Only warn in the portrait view
			final boolean enableWarning = isPortrait
					&& getMediaItem().isPhoto()
					&& 2 == getMediaItem().getResolution()
					&& isDownsampled;

			// GONE rather than INVISIBLE, so the hidden warning takes up no layout space.
			samplingWarningText.setVisibility(enableWarning ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onTapNavigate() {
		Log.d(TAG, "tap image mediaItem " + getMediaItem().toString() );
		final AppRollMedia mediaItem = getMediaItem();
		// Checked first, so a group item opens LocalDetailActivity with its session, folder,
		// group, ID and type, even when it is also a video.
		if (mediaItem.isGroupType()) {
			Intent launchSlideShow = new Intent(getActivity(),LocalDetailActivity.class);
			launchSlideShow.putExtra("session_id", mediaItem.getSessionId());
			launchSlideShow.putExtra("folder_id", mediaItem.getFolderId());
			launchSlideShow.putExtra("media_group_id",mediaItem.getGroupId());
			launchSlideShow.putExtra("screennail_id", mediaItem.getId());
			launchSlideShow.putExtra("media_type", mediaItem.getType());
			startActivity(launchSlideShow);
		} else if (mediaItem.isVideo()) {
			// Playable videos open VideoDetailActivity with the source URI as a string and the
			// LOCAL detail type.
			if (mediaItem.isPlayable()) {
				Intent launchVideo = new Intent(getActivity(),VideoDetailActivity.class);
				launchVideo.putExtra("extra_video_url_string", mediaItem.getSourceUri().toString());
				launchVideo.putExtra("extra_id", mediaItem.getId());
				launchVideo.putExtra("extra_type", VideoDetailType.LOCAL);
				launchVideo.putExtra("extra_title", mediaItem.getFileName());
				startActivity(launchVideo);
			} else {
				// Unplayable videos show an error only when the host is a SmartyActivityBase; any
				// other host gets no feedback and no tracking event.
				if (getActivity() instanceof SmartyActivityBase) {
					SmartyActivityBase activity = (SmartyActivityBase) getActivity();
					// The factory defers building the dialog to the activity, which shows it under
					// the "video_player_error" tag.
					activity.showDialog("video_player_error", new SmartyActivityBase.DialogFactory() {

						@Override
						public DialogFragment createDialog() {
							return TextBlockAlertFragment
									.newInstance(
											getString(R.string.alert_video_player_error_title),
											getString(R.string.alert_video_player_error_body),
											false);
						}

					});
					// Records the failed playback as a compatibility event with a value of 0.
					SmartyApp.getTracker().trackEvent("Compatibility", "Playback not available - GoPro Album", "Media load failed", 0l);
				}
			}
		}
	}
}
