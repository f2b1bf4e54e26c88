/*
 * Adapts a media bar view to the media controller interface by forwarding playback sync, highlight
 * tags, clipping and configuration calls to it. The bar is initialised with the duration once, in
 * the constructor. The forwarding methods expect the view passed in to be a media bar.
 */
package com.torterex.smarty.activity;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.torterex.smarty.activity.video.IMediaController;
import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;
import com.torterex.smarty.view.IMediaBar;

import java.util.List;

abstract public class MediaBarControllerBase implements IMediaController {

	protected final IMediaBar mMediaBar;

	public MediaBarControllerBase(View mediaBarView, long durationMs) {
		if (mediaBarView instanceof IMediaBar) {
			mMediaBar = (IMediaBar) mediaBarView;
			mMediaBar.init(durationMs);
		} else {
			// Any other view leaves the bar null and skips initialisation.
			mMediaBar = null;
		}
	}

	public void teardown() {
		mMediaBar.teardown();
	}

	@Override
	public void syncSeekbarWithPlayerProgress(boolean sync) {
		// True starts the bar moving with playback; false pauses it.
		if (sync) {
			mMediaBar.start();
		} else {
			mMediaBar.pause();
		}
	}

	@Override
	public void cleanup() {
		// Cleanup and teardown are the same action.
		teardown();
	}

	@Override
	public void showHilightTags(List<? extends HilightTag> hilightTags) {
		mMediaBar.setHilightTags(hilightTags);
	}

	@Override
	public void removeHilightTags() {
		mMediaBar.removeHilightTags();
	}

	@Override
	public void showHideControls(MotionEvent e) {

	}

	@Override
	public boolean isShowing() {
		// Showing means only that the bar's own view is visible.
		return mMediaBar.getView().getVisibility() == View.VISIBLE;
	}

	@Override
	public void show() {
	}

	@Override
	public void setConfiguration(int config) {
		mMediaBar.setConfiguration(config);
	}

	protected Context getContext() {
		return mMediaBar.getView().getContext();
	}

	@Override
	public void onClipStarted() {
		mMediaBar.startClipping();
	}

	@Override
	public void onClipFinished() {
		mMediaBar.finishClipping();
	}

	@Override
	public long getClipStartMillis() {
		return mMediaBar.getClipStartMillis();
	};

	@Override
	public long getClipEndMillis() {
		return mMediaBar.getClipEndMillis();
	};


}
