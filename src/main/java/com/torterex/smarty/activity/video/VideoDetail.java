/*
 * Ties the video detail screen to the activity lifecycle. It builds a VideoDetailScreen from
 * Builder settings and binds a frame extractor between onStart and onStop. Playback resumes only
 * after both onResume and a duration result from that extractor have arrived. On connection the
 * extractor is handed to the screen and asked for the duration; the broadcast receiver then passes
 * the duration on and retries the resume. Saved state is held until playback can resume, then
 * applied once.
 */
package com.torterex.smarty.activity.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.torterex.common.Log;
import com.torterex.internal.service.FrameExtractorBinder;
import com.torterex.internal.service.FrameExtractorService;
import com.torterex.internal.service.IFrameExtractor;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.domain.applogic.mediaLibrary.IMediaDataSource;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaDataSourceFactory;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;

public class VideoDetail implements IVideoDetail
{
    private static final String TAG = VideoDetail.class.getSimpleName();

    private final SmartyActivityBase mActivity;

    /**
     * mDurationSet and mResumed together gate maybeResumeVideoPlayer. mDurationSet is never
     * cleared, so after the first duration, later resumes wait only for onResume.
     */
    private boolean mDurationSet;
    private boolean mResumed;
    private boolean mRestored;
    private Bundle mSavedInstanceState;

    /**
     * The screen gets the extractor before the duration request for the data source's frame source
     * is sent. The answer arrives through mDurationReceiver, not here.
     */
    private final FrameExtractorBinder mFrameExtractorBinder = new FrameExtractorBinder(new FrameExtractorBinder.Listener()
    {
        @Override
        public void onConnected(final IFrameExtractor frameExtractor)
        {
            mVideoDetailScreen.setFrameExtractor(frameExtractor);
            frameExtractor.requestDuration(mBuilder.mMediaDataSource.getFrameSource(), null);
        }
    });

    private final BroadcastReceiver mDurationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if (FrameExtractorService.ACTION_DURATION_RESULT.equals(intent.getAction()))
            {
                // A missing extra yields 0, which is still passed on and still marks the duration
                // as set.
                final long durationMs = intent.getLongExtra(FrameExtractorService.EXTRA_DURATION_MS, 0);
                Log.d(TAG, "video duration " + durationMs);
                if (mVideoDetailScreen != null)
                {
                    // Callbacks are told first, then the screen, and only then is resume retried,
                    // so the screen has its duration before onResume runs on it.
                    mVideoDetailCallbacks.onSetDuration(durationMs);

                    mVideoDetailScreen.setDuration(durationMs);
                    mDurationSet = true;
                    maybeResumeVideoPlayer();
                }
            }
        }
    };

    private Builder mBuilder;
    private IVideoDetailCallbacks mVideoDetailCallbacks;
    private VideoDetailScreen mVideoDetailScreen;

    private VideoDetail(final Builder builder)
    {
        mBuilder = builder;
        mActivity = mBuilder.mContext;
        mVideoDetailScreen = new VideoDetailScreen(mActivity, mBuilder.mCanvasHolder,
                mBuilder.mVideoDetailType, mBuilder.mMediaDataSource, mBuilder.mMediaId,
                mBuilder.mSupportsObtainingHilightTags, mBuilder.mSupportsClipAndShare,
                mBuilder.mSupportsTakingHilightTags, mBuilder.mShouldStartClipMode,
                mBuilder.mCallbacks);

        mVideoDetailCallbacks = mBuilder.mCallbacks;
    }

    @Override
    public void onStart()
    {
        Log.d(TAG, "onStart");
        mFrameExtractorBinder.bind(mActivity, mDurationReceiver);
    }

    @Override
    public void onStop()
    {
        Log.d(TAG, "onStop");
        mFrameExtractorBinder.unbind(mActivity, mDurationReceiver);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Saving state cancels any pending restore, so a bundle from an earlier
        // onRestoreInstanceState is not applied after a newer save.
        mRestored = false;
        mVideoDetailScreen.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstance)
    {
        Log.d(TAG, "onRestoreInstanceState");
        // Only stored here; applying it waits until the detail is resumed and the duration is
        // known.
        mRestored = true;
        mSavedInstanceState = savedInstance;
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume");
        mResumed = true;
        // A player is created on each resume and released in onPause. If onResume comes before the
        // duration broadcast, the next call does nothing and the receiver resumes playback later.
        mVideoDetailScreen.createPlayer();
        maybeResumeVideoPlayer();
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause");
        // Cleared first, so a duration broadcast arriving after pause does not resume the screen.
        mResumed = false;
        mVideoDetailScreen.onPause();
        mVideoDetailScreen.releasePlayer();
    }

    @Override
    public boolean isShowing()
    {
        return mVideoDetailScreen.isShowing();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        return false;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // remove the dummy menu item on devices which have no nav bar
        if (!VideoDetailScreen.deviceHasNavBar(mBuilder.mContext)) {
            menu.removeItem(R.id.menu_item_dummy);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the clip item has an action, yet true is returned for every item, so no selection
        // is passed on to other handlers.
        switch (item.getItemId()) {
            case R.id.menu_item_clip:
                onEditClip();
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public IMediaDataSource getMediaDataSource()
    {
        return mVideoDetailScreen.getMediaDataSource();
    }

    public void onEditClip() {
        mVideoDetailScreen.onEditClip();
    }

    /**
     * Example: onResume before any duration does nothing here. When the broadcast arrives, both
     * flags are true and the screen resumes, and any stored state is restored after that.
     */
    private void maybeResumeVideoPlayer()
    {
        if (mResumed && mDurationSet)
            mVideoDetailScreen.onResume();
        // Restore follows resume. mRestored is cleared after use, so the saved state is applied
        // only once per onRestoreInstanceState.
        if (mResumed && mRestored && mDurationSet)
        {
            mRestored = false;
            mVideoDetailScreen.onRestoreInstanceState(mSavedInstanceState);
        }
    }

    /**
     * Required values come through the public constructor, and each setter returns the builder for
     * chaining. By default obtaining and taking hilight tags are on, while clip-and-share and
     * automatic clip mode are off.
     */
    public static class Builder
    {
        private SmartyActivityBase mContext;
        private VideoDetailType mVideoDetailType;
        private ICanvasHolder mCanvasHolder;
        private final IMediaDataSource mMediaDataSource;
        private long mMediaId;

        private boolean mShouldStartClipMode;
        private boolean mSupportsObtainingHilightTags = true;
        private boolean mSupportsTakingHilightTags = true;
        private boolean mSupportsClipAndShare = false;

        /**
         * No-op callbacks used when setVideoDetailCallbacks is never called, so VideoDetail can
         * call mCallbacks without null checks.
         */
        private IVideoDetailCallbacks mNullCallbacks = new IVideoDetailCallbacks()
        {
            @Override
            public void onSetDuration(final long durationMS)
            {
            }

            @Override
            public void onObtainedHilightTags(final boolean hasAnyHilightTags)
            {
            }

            @Override
            public void onSetMediaControllerVisibility(final int visible)
            {

            }
        };
        private IVideoDetailCallbacks mCallbacks = mNullCallbacks;

        private Builder()
        {
            // The final data source must be assigned in every constructor, so this one uses the
            // empty source.
            mMediaDataSource = MediaDataSourceFactory.EMPTY_MEDIA_DATA_SOURCE;
        }

        public Builder(SmartyActivityBase activity, VideoDetailType videoDetailType, IMediaDataSource videoSource,
                long mediaId)
        {
            this.mContext = activity;
            this.mVideoDetailType = videoDetailType;
            this.mMediaDataSource = videoSource;
            this.mMediaId = mediaId;
        }

        public Builder setSupportsClipAndShare(boolean supportsClipAndShare)
        {
            this.mSupportsClipAndShare = supportsClipAndShare;
            return this;
        }

        public Builder setSupportsObtainingHilightTags(final boolean supportsObtainingHilightTags)
        {
            this.mSupportsObtainingHilightTags = supportsObtainingHilightTags;
            return this;
        }

        public Builder setSupportsTakingHilightTags(final boolean supportsTakingHilightTags)
        {
            this.mSupportsTakingHilightTags = supportsTakingHilightTags;
            return this;
        }

        public Builder setVideoDetailCallbacks(IVideoDetailCallbacks callbacks)
        {
            this.mCallbacks = callbacks;
            return this;
        }

        public Builder setCanvasHolder(ICanvasHolder canvasHolder)
        {
            this.mCanvasHolder = canvasHolder;
            return this;
        }

        public Builder shouldStartClipModeAutomatically(final boolean shouldStartClipMode)
        {
            mShouldStartClipMode = shouldStartClipMode;
            return this;
        }

        public VideoDetail build()
        {
            // Each build creates a new VideoDetail and screen from the current values. The
            // instance keeps this builder and later reads mContext and mMediaDataSource from it.
            return new VideoDetail(this);
        }
    }
}
