/*
 * Drives the video detail screen: it builds a player on the canvas holder, a media controller
 * around the frame-strip seek bar, and optional highlight-tag and clip-editing widgets, then
 * routes events between them. The real media controller is created only after both setDuration and
 * setFrameExtractor have marked their task done in mMediaControllerCreationObservable; until then
 * mMediaController and mPlayer hold placeholder objects. Seek-bar events flow from the
 * controller's listener into the player (seek, pause, resume, zoom range), and player position
 * reports flow back to the seek bar. Lifecycle methods save position and playing state on pause
 * and re-seek on resume or restore. Clip editing runs as a support ActionMode with this object as
 * its callback and ends in the activity's clip service call.
 */
package com.torterex.smarty.activity.video;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.torterex.common.Log;
import com.torterex.common.MultiSubjectObservable;
import com.torterex.common.contract.ICompletable;
import com.torterex.internal.service.IFrameExtractor;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.base.SmartyActivityBase;
import com.torterex.smarty.activity.fragment.TextBlockAlertFragment;
import com.torterex.smarty.contrib.systemUIHider.SystemUiHiderFacade;
import com.torterex.smarty.domain.applogic.mediaLibrary.IMediaDataSource;
import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;
import com.torterex.smarty.view.ClipPreSetButtons;
import com.torterex.smarty.view.ClipViewLayout;
import com.torterex.smarty.view.SeekBarEventListener;
import com.torterex.smarty.view.VideoTextureView;
import com.torterex.smarty.view.ZoomIndicator;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IVideoMetadataObserver;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Handles the widgets associated e.g. play button etc. for a video detail
 * screen.
 */
public class VideoDetailScreen implements ActionMode.Callback {
    private static final String TAG = VideoDetailScreen.class.getSimpleName();

    /**
     * Task names for the creation observable; each of setFrameExtractor and setDuration completes
     * one, and the media controller is built only once both are done.
     */
    private static final String SUBJECT_TASK_FRAME_EXTRACTOR_SET = "frame_extractor_set";
    private static final String SUBJECT_TASK_DURATION_UPDATED = "duration_updated";

    /**
     * Starts as the factory's placeholder so calls made before createMediaController runs have an
     * object to go to; it is replaced once the duration and frame extractor are both known.
     */
    private IMediaController mMediaController = MediaControllerFactory.EMPTY_MEDIA_CONTROLLER;
    private final SmartyActivityBase mActivity;

    /**
     * Placeholder until createPlayer runs, and again after releasePlayer swaps it back in.
     */
    private IVideoPlayer mPlayer = IVideoPlayer.EMPTY_VIDEO_PLAYER;
    private ICanvasHolder mCanvasHolder;

    private View mProgressBar;
    /**
     * Set by setDuration; used to size the player report period and to build the media controller,
     * so it should be set before the controller is created.
     */
    private long mDurationMs;
    private final IMediaDataSource mMediaDataSource;

    private VideoDetailType mVideoDetailType;

    private long mId;

    private IVideoDetailCallbacks mVideoDetailCallbacks;

    private View mFrameStripSeekBar;
    /**
     * Position captured in onPause; onResume re-seeks to it and onSaveInstanceState stores it in
     * the bundle.
     */
    private long mLastKnownVideoPosMillis;

    /**
     * True while the clip-editing action mode is shown; it suppresses the floating time indicator
     * and the delayed hiding of system UI during seek-bar drags.
     */
    private boolean mIsActionModeActive;
    private Presenter mPresenter;

    // hilight tag
    private ImageButton mTagBtn;
    private boolean mSupportsObtainingHilightTags;
    private List<? extends HilightTag> mHilightTags;
    private ViewGroup mHilightOverlay;
    // Scale layout for the hilight overlay animation
    private View mTagScaleLayout;

    private TextView mVideoProgressIndicator;
    private boolean mSupportsTakingHilightTags;

    /**
     * Kept so createMediaController can hand it to the real controller, since setFrameExtractor
     * may run while mMediaController is still the placeholder.
     */
    private IFrameExtractor mFrameExtractor;
    /**
     * Bound to the activity's main looper; used to run player-prepared work on the UI thread, and
     * cleared of every pending message in onStop.
     */
    private Handler mHandler;

    /**
     * Playing state captured in onPause and written to the saved bundle as IS_VIDEO_PLAYING.
     */
    private boolean mWasVideoPlaying;

    private ClipPreSetButtons mPresetButtons;
    private ZoomIndicator mZoomIndicator;
    /**
     * Cleared in onResume the first time it is acted on, so the clip editor opens automatically
     * only once per screen.
     */
    private boolean mShouldStartClipMode;

    /**
     * Set from the ExoPlayer state listener; onPlayVideo uses it to rewind to 0 before resuming a
     * video that has reached its end.
     */
    private boolean mIsPlaybackComplete;

    private boolean mSupportsClipAndShare;

    /**
     * Lets createMediaController auto-start playback; onPause clears it so a controller created
     * after the screen was paused does not start the video.
     */
    private boolean shouldStartVideoOnCreate = true;

    /**
     * Set by onRestoreInstanceState just before restarting action mode, so onCreateActionMode
     * skips onClipStarted for a restored session and then clears the flag.
     */
    private boolean isRestoringInstance;

    /**
     * Stored so onPause can remove the same listener that onResume added to the video view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    /**
     * Left padding of the seek bar in pixels, added to the indicator's x position so it lines up
     * with the bar's drawn track.
     */
    private float mSeekBarPadding;

    /**
     * Gathers the two named tasks; the registered ICompletable runs createMediaController once
     * both have been reported complete.
     */
    private final MultiSubjectObservable mMediaControllerCreationObservable = new MultiSubjectObservable(true);

    private SystemUiHiderFacade mSystemUiHiderFacade;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, reaching the end of
     * the video does not tell the controller the video paused.
     */
    private boolean mIsTrackingTouch;

    public VideoDetailScreen(
            SmartyActivityBase activity,
            ICanvasHolder canvasHolder,
            VideoDetailType type,
            IMediaDataSource source,
            long id,
            boolean supportsObtainingHilightTags,
            boolean supportsClipAndShare,
            boolean supportsTakingHilightTags,
            boolean shouldStartClipMode,
            IVideoDetailCallbacks callbacks) {
        Log.d(TAG, "VideoDetailScreen create");
        mActivity = activity;

        mMediaDataSource = source;
        mSupportsObtainingHilightTags = supportsObtainingHilightTags;
        mSupportsTakingHilightTags = supportsTakingHilightTags;
        mShouldStartClipMode = shouldStartClipMode;
        mSupportsClipAndShare = supportsClipAndShare;
        mVideoDetailType = type;
        mId = id;
        mVideoDetailCallbacks = callbacks;
        // A handler on the main looper, so runnables posted from player callbacks run on the UI
        // thread.
        mHandler = new Handler(mActivity.getMainLooper());
        mSeekBarPadding = activity.getResources().getDimension(R.dimen.seekbar_padding_left);
        mCanvasHolder = canvasHolder;

        // Views must be looked up before the system UI facade below, which needs
        // mFrameStripSeekBar.
        initViews(activity);

        mSystemUiHiderFacade = new SystemUiHiderFacade(mActivity, mActivity.findViewById(R.id.videoview_layout),
                mFrameStripSeekBar);
        mSystemUiHiderFacade.showThenDelayedHide();

        // Both tasks are registered before the completion callback, so the callback waits on both
        // of them.
        mMediaControllerCreationObservable.registerTask(SUBJECT_TASK_FRAME_EXTRACTOR_SET);
        mMediaControllerCreationObservable.registerTask(SUBJECT_TASK_DURATION_UPDATED);

        mMediaControllerCreationObservable.register(new ICompletable() {
            @Override
            public void onComplete() {
                // called only after frame extractor and duration are set, so we
                // can now create the media controller.
                createMediaController();
            }
        });
    }

    /**
     * May be called before or after setFrameExtractor.
     */
    public void setDuration(long durationMs) {
        // Example: with clip-and-share on and a 20000 ms video, the zoom indicator and preset
        // buttons learn the 20 s length here, and the preset buttons use it to set which presets
        // are available.
        mDurationMs = durationMs;
        if (mSupportsClipAndShare) {
            mZoomIndicator.setDuration(mDurationMs);
            mPresetButtons.setButtonsAvailablity(mDurationMs);
        }
        // If the frame extractor was already set, this completes the second task and
        // createMediaController runs.
        mMediaControllerCreationObservable.taskCompleted(SUBJECT_TASK_DURATION_UPDATED);
    }

    public long getDuration() {
        return mDurationMs;
    }

    public IMediaDataSource getMediaDataSource() {
        return mMediaDataSource;
    }

    /**
     * Delegates to the controller, so before the real controller exists these return whatever the
     * placeholder reports.
     */
    public long getClipStartMillis() {
        return mMediaController.getClipStartMillis();
    }

    public long getClipEndMillis() {
        return mMediaController.getClipEndMillis();
    }

    /**
     * May be called before or after setDuration.
     */
    public void setFrameExtractor(IFrameExtractor frameExtractor) {
        // Before creation these calls go to the placeholder controller; createMediaController
        // repeats the extractor and listener setup on the real one.
        mFrameExtractor = frameExtractor;
        mMediaController.setFrameExtractor(mFrameExtractor);
        setMediaControllerListener();
        mMediaControllerCreationObservable.taskCompleted(SUBJECT_TASK_FRAME_EXTRACTOR_SET);
    }


    /**
     * Wires the player to the seek bar and listens for ExoPlayer state; it is called from
     * createPlayer and again from createMediaController, so the listeners are set on whichever
     * player is current at that time.
     */
    private void setPlayerListeners() {

        if (mFrameStripSeekBar instanceof IVideoPlayer.PositionListener) {
            //player should update view every few frames not just every frame
            long reportPeriod = (long)(mDurationMs * IVideoPlayer.PLAYER_REPORT_RATE);

            mPlayer.setPositionListener((IVideoPlayer.PositionListener)mFrameStripSeekBar, reportPeriod);
        }

        mPlayer.setOnPlayerEventListener(new ExoPlayer.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // At the end of the video the controller is told playback paused, unless the user
                // is dragging the seek bar, where the pause is already under the drag's control.
                if (playbackState == ExoPlayer.STATE_ENDED) {
                    if (!mIsTrackingTouch) {
                        mMediaController.videoPaused();
                    }
                }

                // Recorded on every state change, so any state other than STATE_ENDED clears it.
                mIsPlaybackComplete = playbackState == ExoPlayer.STATE_ENDED;
            }

            public void onPlayWhenReadyCommitted() {
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                // Player errors reported here are only logged; the dialog and tracking come from
                // the OnErrorListener set up in initPlayer.
                Log.d(TAG, "play error: " + e + " message: " + e.getMessage() +
                        " caught at top level" + e.caughtAtTopLevel);
            }
        });
    }

    /**
     * Runs from the creation observable after the duration and frame extractor are both known, so
     * the controller is built with the final duration.
     */
    private void createMediaController(){
        mMediaController = MediaControllerFactory.createMediaController(
                mFrameStripSeekBar,
                mMediaDataSource.getFrameSource(),
                mDurationMs);

        // The extractor and listeners are applied again because earlier calls in setFrameExtractor
        // reached the placeholder controller.
        mMediaController.setFrameExtractor(mFrameExtractor);
        setPlayerListeners();
        setMediaControllerListener();

        mMediaController.prepare();

        // The presenter is created here rather than in the constructor because its callbacks push
        // tags into mMediaController, which must be the real controller by then.
        if (mSupportsObtainingHilightTags) {
            initPresenter(mActivity, mVideoDetailCallbacks, mVideoDetailType, mId);
        }

        if (!mIsActionModeActive) {
            // Places the indicator at the seek bar's starting thumb position with a 00:00 label,
            // except while clip editing, where the indicator stays hidden.
            updatePlayerTimeView(mMediaController.getSeekBarPosition(), 0L, false, false);
        }

        if (shouldStartVideoOnCreate) {
            // Only auto-starts playback if onPause has not run since the screen was built.
            resumePlayer();
        }
    }

    /**
     * Listens for seek, zoom, clip and play/pause events coming from the
     * media controller's seek bar.
     */
    private void setMediaControllerListener() {
        mMediaController.setSeekBarEventListener(new SeekBarEventListener() {
            // Playing state captured when a drag begins, so the drag's end can restore it.
            private boolean wasPlaying;

            @Override
            public void onStartTrackingTouch() {
                // getPlayWhenReady also counts a player that is buffering toward playback as
                // playing, so such a player resumes after the drag too.
                wasPlaying = mPlayer.isPlaying() || mPlayer.getPlayWhenReady();

                //Dont perform any tracking actions immediately here on playstop event - clp may be trying to set position from trackTouch
                mIsTrackingTouch = true;

                // Playback is paused for the whole drag; onProgressChanged seeks the paused player
                // as the thumb moves.
                mPlayer.pause();

                if (!mIsActionModeActive) {
                    // Outside clip editing the time indicator fades in and system UI stays shown
                    // for the duration of the drag.
                    fadeInVideoProgressIndicator();
                    mSystemUiHiderFacade.showOnly();
                }
            }

            @Override
            public void onStopTrackingTouch() {
                mIsTrackingTouch = false;
                if (wasPlaying) {
                    mPlayer.resume();
                }

                if (!mIsActionModeActive) {
                    // The fade-out waits one second before starting, and system UI goes back to
                    // hiding after a delay.
                    fadeOutVideoProgressIndicator();
                    mSystemUiHiderFacade.showThenDelayedHide();
                }
            }

            @Override
            public void onProgressChanged(long progressMs) {
                // Each progress update from the seek bar becomes a seek on the player.
                mPlayer.seekTo(progressMs);
            }

            @Override
            public void onPositionChanged(float positionX, long progressMs, boolean isClipping, boolean isStillClipping) {
                updatePlayerTimeView(positionX, progressMs, isClipping, isStillClipping);
            }

            @Override
            public void onZoomStarted(long videoPositionMillis, long zoomSegmentMillis) {
                mZoomIndicator.setVisibility(View.VISIBLE);
                //position recorded by user on MediaBar
                Log.d(TAG, "videoPositionMillis: " + videoPositionMillis + " duration: " + getDuration());

                // Centres a zoom window on the touched position. Example: position 2000 ms,
                // segment 10000 ms gives start -3000 and end 7000, and start is clamped to 0. With
                // a 30000 ms video and position 28000, end 33000 passes the duration, so start
                // becomes 20000.
                long startZoomPos = videoPositionMillis - (zoomSegmentMillis / 2);
                long endZoomPos = videoPositionMillis + (zoomSegmentMillis / 2);

                Log.d(TAG, "startZoomPos: " + startZoomPos + " endZoomPos: " + endZoomPos);

                if (startZoomPos < 0){
                    startZoomPos = 0;
                }
                if (endZoomPos > getDuration()){
                    startZoomPos = getDuration() - zoomSegmentMillis;
                }

                // The second argument passed to setMediaBarMinMax is the segment length, whatever
                // end was computed above.
                endZoomPos = zoomSegmentMillis;

                Log.d(TAG, "startZoomPos: " + startZoomPos + " endZoomPos: " + endZoomPos);

                mMediaController.setMediaBarMinMax((int)startZoomPos, (int)endZoomPos);

                mPlayer.seekTo(videoPositionMillis);

                //reset report period
                mPlayer.setPlayerReportRate((long)(zoomSegmentMillis*IVideoPlayer.PLAYER_REPORT_RATE));
            }

            @Override
            public void onZoomFinished(long videoPositionMillis) {
                mZoomIndicator.setVisibility(View.GONE);
                // Restores the full range of 0 to the player's duration and the report period
                // based on the full duration.
                mMediaController.setMediaBarMinMax(0, (int) mPlayer.getDuration());
                mPlayer.seekTo(videoPositionMillis);

                //reset report period
                mPlayer.setPlayerReportRate((long)(mPlayer.getDuration()*IVideoPlayer.PLAYER_REPORT_RATE));
            }

            @Override
            public void onClipSizeChanged(){
                // A manual change of clip size clears the preset selection highlight.
                mPresetButtons.resetButtons();
            }

            @Override
            public void onSeekBarLengthChanged(long videoStartPositionMillis, long videoEndPositionMillis){
                mZoomIndicator.setClipBounds(videoStartPositionMillis, videoEndPositionMillis);
            }

            @Override
            public void onStopVideo() {
                pausePlayer();
            }

            @Override
            public void onPlayVideo() {
                // If the last state was STATE_ENDED, rewind to the start so play restarts the
                // video instead of staying at the end.
                if (mIsPlaybackComplete){
                    mIsPlaybackComplete = false;
                    mPlayer.seekTo(0);
                }

                resumePlayer();
            }
        });
    }

    /**
     * Fades the time indicator in over 250 ms; it is made VISIBLE only when the animation ends.
     * setAnimation attaches the animation so it runs when the view is next drawn.
     */
    private void fadeInVideoProgressIndicator() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(250);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mVideoProgressIndicator.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mVideoProgressIndicator.setAnimation(alphaAnimation);
    }

    /**
     * Fades the indicator out over 500 ms after a 1000 ms delay, about 1.5 s in all, then makes it
     * INVISIBLE.
     */
    private void fadeOutVideoProgressIndicator() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(500);
        alphaAnimation.setStartOffset(1000);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mVideoProgressIndicator.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mVideoProgressIndicator.setAnimation(alphaAnimation);
    }

    /**
     * Moves the floating time label over the seek-bar thumb and shows the position as mm:ss, or
     * "STILL" when a still clip is being made; the activated state marks clipping.
     */
    private void updatePlayerTimeView(float positionX, long progressMs, boolean isClipping, boolean isStillClipping) {

        mVideoProgressIndicator.setActivated(isClipping);

        // Centres the label on the thumb: the bar's offset plus the thumb x, minus half the
        // label's width, plus the bar padding.
        mVideoProgressIndicator.setX(
                mMediaController.getSeekBarOffset() + positionX - mVideoProgressIndicator.getWidth() / 2 + mSeekBarPadding);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(progressMs);
        // Seconds within the minute. Example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds,
        // shown as "02:05".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(progressMs)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progressMs));
        String time = String.format("%02d:%02d", minutes, seconds);

        mVideoProgressIndicator.setText(time);

        if (isStillClipping) {
            // Overrides the time text set just above.
            mVideoProgressIndicator.setText("STILL");
        }
    }

    /**
     * Builds the player for the data source's playback source on the canvas holder, with listeners
     * for prepared, completion and error, and a metadata observer that hides the loading spinner.
     */
    private void initPlayer(final SmartyActivityBase activity, ICanvasHolder canvasHolder) {
        IVideoPlayer.OnPreparedListener onPreparedListener = new IVideoPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IVideoPlayer vp) {
                // Prepared handling is posted to the main-looper handler, so it touches views on
                // the UI thread; onStop drops it if it is still pending.
                mHandler.post(new Runnable() {
                    public void run() {
                        handleVideoPrepared(activity);
                    }
                });
            }
        };

        final IVideoPlayer.OnCompletionListener onCompletionListener = new IVideoPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IVideoPlayer vp) {
                // Reaching completion through this listener closes the whole activity.
                activity.finish();
            }
        };

        final IVideoPlayer.OnErrorListener onErrorListener = new IVideoPlayer.OnErrorListener() {
            @Override
            public boolean onError(final IVideoPlayer vp, int what, int extra) {
                // The dialog is shown under the player error tag; pressing OK runs the completion
                // listener, so an error ends by finishing the activity.
                activity.showDialog(IVideoPlayer.TAG_VIDEO_PLAYER_ERROR, new SmartyActivityBase.DialogFactory() {
                    @Override
                    public DialogFragment createDialog() {
                        TextBlockAlertFragment result = TextBlockAlertFragment.newInstance(
                            activity.getString(R.string.alert_video_player_error_title),
                            activity.getString(R.string.alert_video_player_error_body), false);

                        result.setOnOkClick(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCompletionListener.onCompletion(vp);
                            }
                        });
                        return result;
                    }
                });

                SmartyApp
                        .getTracker()
                        .trackEvent("Compatibility",
                                "Playback not available - Camera Roll",
                                "Media load failed", 0L);

                // Returning true reports the error as handled by this listener.
                return true;
            }
        };

        final VideoTextureView textureView = (VideoTextureView) canvasHolder.getView();
        // The first reported resolution means frames are arriving; the observer hides the spinner
        // and then unregisters itself, so later reports are ignored.
        textureView.setIVideoMetadataObserver(new IVideoMetadataObserver() {
            @Override
            public void onVideoResolution(int width, int height) {
                // once video resolution known, stop showing progress bar.
                new Handler(mActivity.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                        textureView.setIVideoMetadataObserver(null);
                    }
                });
            }
        });

        mPlayer = VideoPlayerFactory.createVideoPlayer(
                activity,
                canvasHolder,
                mMediaDataSource.getPlaybackSource(),
                onPreparedListener,
                onCompletionListener,
                onErrorListener);
    }

    /**
     * Player and controller are updated together so the controller's play/pause display follows
     * the player.
     */
    private void resumePlayer() {
        mPlayer.resume();
        mMediaController.videoResumed();
    }

    private void pausePlayer() {
        mPlayer.pause();
        mMediaController.videoPaused();
    }

    private void initPresenter(
            final SmartyActivityBase activity,
            final IVideoDetailCallbacks callbacks,
            VideoDetailType videoDetailType,
            long id) {

        // Presenter callbacks feed obtained highlight tags into the controller, enable or disable
        // the tag button, and play the tag feedback animations.
        mPresenter = new Presenter(activity, new Presenter.Callbacks() {

            @Override
            public void showHilightTags(List<? extends HilightTag> tags) {
                // Null or empty tag lists are ignored, so earlier tags and the callback state are
                // left as they were.
                if ((tags == null) || (tags.size() == 0)) {
                    return;
                }
                mHilightTags = tags;
                // After the early return the list is non-empty, so the callback is always told
                // true here.
                boolean hasTags = tags.size() > 0;
                callbacks.onObtainedHilightTags(hasTags);
                mMediaController.showHilightTags(tags);
            }

            @Override
            public void removeHilightTags() {
                mMediaController.removeHilightTags();
            }

            @Override
            public void enableTagging(boolean enable) {
                mTagBtn.setEnabled(enable);
            }

            @Override
            public void showTagAnimations() {
                runVideoHilightOverlayAnimation();
                runScaleAnimationForHilightButton();
            }
        }, videoDetailType, id);

    }

    /**
     * Looks up the screen's views; the highlight button, overlay and scale layout are used only
     * when taking tags is supported, and the preset buttons only when clip-and-share is supported.
     */
    private void initViews(ActionBarActivity activity) {
        mProgressBar = activity.findViewById(R.id.loading_spinner);

        mFrameStripSeekBar = activity.findViewById(R.id.media_bar_frame_strip);

        View hilightBtn = activity.findViewById(R.id.video_hilight_btn);

        if (mSupportsTakingHilightTags) {
            hilightBtn.setVisibility(View.VISIBLE);
            mTagBtn = (ImageButton) hilightBtn;
            mHilightOverlay = (ViewGroup) activity.findViewById(R.id.hilight_tag_overlay_layout);
            mTagScaleLayout = activity.findViewById(R.id.hilight_tag_scale_layout);

            mTagBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is placed at the player's current position, narrowed to int
                    // milliseconds for the presenter.
                    long currentPos = mPlayer.getCurrentPosition();
                    mPresenter.onClickHilightTagButton((int)currentPos);
                }
            });
        } else {
            if (hilightBtn != null) {
                // The button may be absent from the layout, so it is hidden only if found.
                hilightBtn.setVisibility(View.GONE);
            }
        }

        mZoomIndicator = (ZoomIndicator) activity.findViewById(R.id.zoom_indicator);
        if (mSupportsClipAndShare) {
            mPresetButtons = (ClipPreSetButtons) activity.findViewById(R.id.preset_buttons_layout);
            mPresetButtons.setOnPresetSelectionListener(new ClipPreSetButtons.OnPresetSelectionListener() {
                @Override
                public void onPresetButtonClicked(int presetSelected) {
                    // clip length in milliseconds
                    switch (presetSelected) {
                        case ClipPreSetButtons.OnPresetSelectionListener.STILL:
                            mMediaController.setClipLength(ClipViewLayout.STILL_CLIP);
                            break;
                        case ClipPreSetButtons.OnPresetSelectionListener.FIVE_SECONDS:
                            mMediaController.setClipLength(ClipViewLayout.FIVE_SECOND_CLIP);
                            break;
                        case ClipPreSetButtons.OnPresetSelectionListener.FIFTEEN_SECONDS:
                            mMediaController.setClipLength(ClipViewLayout.FIFTEEN_SECOND_CLIP);
                            break;
                        case ClipPreSetButtons.OnPresetSelectionListener.THIRTY_SECONDS:
                            mMediaController.setClipLength(ClipViewLayout.THIRTY_SECOND_CLIP);
                            break;
                    }

                    // Choosing a preset pauses the video so the user can place the new clip.
                    pausePlayer();

                }
            });
        }

        mVideoProgressIndicator = (TextView) activity.findViewById(R.id.video_progress_indicator);
    }

    /**
     * Runs on the UI thread once the player is prepared; tags obtained before preparation are
     * shown again on the controller, and the tag button is made visible.
     */
    private void handleVideoPrepared(final SmartyActivityBase activity) {
        if (mSupportsTakingHilightTags && (mHilightTags != null) && (mHilightTags.size() > 0)) {
            mMediaController.showHilightTags(mHilightTags);
        }

        if (mSupportsTakingHilightTags) {
            View tagButton = activity.findViewById(R.id.video_hilight_btn);
            if (tagButton != null) {
                tagButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Flashes the highlight overlay: alpha 0 to 1 over 500 ms and back once in reverse, about 1000
     * ms, while the scale layout grows from 1.0 to 1.1 about its centre over 1000 ms and keeps
     * that size.
     */
    private void runVideoHilightOverlayAnimation() {
        mHilightOverlay.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        alphaAnim.setDuration(500l);
        alphaAnim.setFillAfter(false);
        alphaAnim.setRepeatCount(1);
        alphaAnim.setRepeatMode(Animation.REVERSE);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHilightOverlay.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        // The same listener is set on both animations, so the overlay is made INVISIBLE when each
        // of them ends.
        alphaAnim.setAnimationListener(listener);

        // Pivots use the measured size, so the layout must have been measured before this runs.
        float pivotX = mTagScaleLayout.getMeasuredWidth() / 2f;
        float pivotY = mTagScaleLayout.getMeasuredHeight() / 2f;
        ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, pivotX, pivotY);
        scaleAnim.setDuration(1000);
        scaleAnim.setFillAfter(true);
        scaleAnim.setAnimationListener(listener);

        mHilightOverlay.startAnimation(alphaAnim);
        mTagScaleLayout.startAnimation(scaleAnim);
    }

    /**
     * Keeps the highlight overlay matched in size and position to the video view on every global
     * layout pass; onPause removes the listener again.
     */
    private void measureHilightTagOverlayLayout() {
        final View viewToMeasure = getVideoView();
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // keep the overlay sized and positioned over the video view; new params ask for
                // another layout pass, so they are set only when the size changed
                ViewGroup.LayoutParams params = mHilightOverlay.getLayoutParams();
                if (params.width != viewToMeasure.getWidth() || params.height != viewToMeasure.getHeight()) {
                    params.width = viewToMeasure.getWidth();
                    params.height = viewToMeasure.getHeight();
                    mHilightOverlay.setLayoutParams(params);
                }
                mHilightOverlay.setX(viewToMeasure.getX());
                mHilightOverlay.setY(viewToMeasure.getY());
            }
        };
        viewToMeasure.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    /**
     * Pulses the tag button in three chained steps: shrink to 0.75 in 175 ms, after a 500 ms pause
     * grow to 1.1 in 175 ms, then return to 1.0 in 150 ms, about one second in all. Each step
     * starts from the previous one's end listener, and the last re-enables the button.
     */
    private void runScaleAnimationForHilightButton() {
        final float pivotX = mTagBtn.getMeasuredWidth() / 2f;
        final float pivotY = mTagBtn.getMeasuredHeight() / 2f;
        ScaleAnimation anim = new ScaleAnimation(1.0f, 0.75f, 1.0f, 0.75f, pivotX, pivotY);
        anim.setDuration(175l);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ScaleAnimation anim = new ScaleAnimation(0.75f, 1.1f, 0.75f, 1.1f, pivotX, pivotY);
                anim.setDuration(175l);
                anim.setFillAfter(false);
                anim.setStartOffset(500);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ScaleAnimation anim = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, pivotX, pivotY);
                        anim.setDuration(150l);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mTagBtn.setEnabled(true);
                            }
                        });
                        mTagBtn.startAnimation(anim);
                    }
                });
                mTagBtn.startAnimation(anim);
            }
        });
        mTagBtn.startAnimation(anim);
    }

    public void onResume() {
        // The first seek lands one millisecond before the saved position.
        mPlayer.seekTo(mLastKnownVideoPosMillis - 1); //forces a seek to this point and not defaults from 0
        mPlayer.seekTo(mLastKnownVideoPosMillis);

        // The controller follows player progress again; onPause turns this off.
        mMediaController.syncSeekbarWithPlayerProgress(true);
        mMediaController.show();

        if(mSupportsTakingHilightTags){
            // Added on each resume and removed on each pause, so only one listener stays attached.
            measureHilightTagOverlayLayout();
        }

        if (mShouldStartClipMode){
            Log.d(TAG, "start edit mode from intent request");
            mShouldStartClipMode = false;
            // Opens the clip editor once, when the screen was launched asking for it.
            onEditClip();
        }
    }

    public void onPause() {
        // Position and playing state are read before pausePlayer, so they reflect playback as it
        // was when the pause began.
        mLastKnownVideoPosMillis = mPlayer.getCurrentPosition();
        mWasVideoPlaying = mPlayer.isPlaying();
        shouldStartVideoOnCreate = false;

        pausePlayer();

        mMediaController.syncSeekbarWithPlayerProgress(false);

        if(mSupportsTakingHilightTags) {
            try {
                // The view tree observer throws IllegalStateException if it is no longer alive;
                // that case is logged and otherwise ignored.
                getVideoView().getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
            }catch(IllegalStateException ise){
                Log.e(TAG, "Error when removing global layout " + ise.getMessage());
            }
        }
    }

    public void onStop() {
        // A null token removes every pending callback and message, including a queued
        // player-prepared runnable.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");

        // These keys must match the ones read in onRestoreInstanceState.
        outState.putLong("CURRENT_PLAYER_POSITION", mLastKnownVideoPosMillis);
        outState.putBoolean("IS_VIDEO_PLAYING", mWasVideoPlaying);
        outState.putBoolean("IS_EDIT_MODE_ACTIVE", mIsActionModeActive);

        Log.d(TAG, "CURRENT_PLAYER_POSITION " + mLastKnownVideoPosMillis);
        Log.d(TAG, "IS_VIDEO_PLAYING " + mWasVideoPlaying);
        Log.d(TAG, "IS_EDIT_MODE_ACTIVE " + mIsActionModeActive);
    }

    public void onRestoreInstanceState(Bundle savedInstance) {
        Log.d(TAG, "onRestoreInstanceState");

        final long currentPlayerPosition = savedInstance.getLong("CURRENT_PLAYER_POSITION", 0l);
        final boolean isVideoPlaying = savedInstance.getBoolean("IS_VIDEO_PLAYING", false);
        mIsActionModeActive = savedInstance.getBoolean("IS_EDIT_MODE_ACTIVE", false);

        // Restores clip editing by restarting the action mode; isRestoringInstance is set first so
        // onCreateActionMode does not start a new clip.
        if (mIsActionModeActive) {
            Log.d(TAG, "onRestoreInstanceState start action mode");

            mSystemUiHiderFacade.showOnly();

            isRestoringInstance = true;
            mActivity.startSupportActionMode(this);

            mVideoProgressIndicator.clearAnimation();
            mVideoProgressIndicator.setVisibility(View.INVISIBLE);
        }

        //seek to same position
        mPlayer.seekTo(currentPlayerPosition - 1);
        mPlayer.seekTo(currentPlayerPosition);

        if (isVideoPlaying) {
            // Playback is resumed or paused to match the saved state, overriding any auto-start.
            resumePlayer();
        } else {
            pausePlayer();
        }
    }

    /**
     * Shows the loading spinner until the metadata observer hides it, builds the player, then
     * attaches the seek-bar position listener and ExoPlayer listener.
     */
    public void createPlayer() {
        mProgressBar.setVisibility(View.VISIBLE);
        initPlayer(mActivity, mCanvasHolder);
        setPlayerListeners();
    }

    public void releasePlayer() {
        // The controller is cleaned up first; then the field is pointed at the placeholder before
        // release, so later calls on this screen do not reach the released player.
        mMediaController.cleanup();
        IVideoPlayer videoPlayer = mPlayer;
        mPlayer = IVideoPlayer.EMPTY_VIDEO_PLAYER;
        videoPlayer.release();
    }

    public boolean isShowing() {
        return mMediaController.isShowing();
    }

    private View getVideoView() {
        return mActivity.findViewById(R.id.video_player);
    }

    public void onClipStarted() {
        mMediaController.onClipStarted();
    }

    public void onClipFinished() {
        mMediaController.onClipFinished();
    }


    //***********ActionMode Related**************

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Entering clip editing: keeps system UI shown, shows the preset buttons, hides the time
        // indicator, starts a clip unless restoring, and pauses the video.
        actionMode.getMenuInflater().inflate(R.menu.context_menu_clip_save_share, menu);

        //Dummy item needs to be removed for devices without NavBar
        if (!VideoDetailScreen.deviceHasNavBar(mActivity)){
            // The dummy menu item is kept only on devices that report a navigation bar.
            menu.removeItem(R.id.menu_item_dummy);
        }

        mSystemUiHiderFacade.showOnly();

        actionMode.setTitle(R.string.edit_mode);

        mPresetButtons.setVisibility(View.VISIBLE);
        mVideoProgressIndicator.clearAnimation();
        mVideoProgressIndicator.setVisibility(View.INVISIBLE);

        if (!isRestoringInstance) {
            onClipStarted();
        } else {
            isRestoringInstance = false;
        }

        //Start action mode clip session - PAUSE video
        pausePlayer();

        mIsActionModeActive = true;

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false reports that the menu was not changed on this call.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.menu_item_done:
                // Example: a clip from 4000 ms to 9000 ms starts the clip service with start 4000
                // and length 5000. The activity must implement IStartClipService or the cast
                // throws ClassCastException.
                final long clipStartMillis = getClipStartMillis();
                final long clipEndMillis = getClipEndMillis();

                ((IStartClipService) mActivity).onStartClipService(
                        clipStartMillis,
                        clipEndMillis - clipStartMillis);

                handled = true;
                break;
            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Leaving clip editing ends the clip, then redraws the time label at the current player
        // position and lets system UI hide again.
        mPresetButtons.setVisibility(View.GONE);

        onClipFinished();
        mIsActionModeActive = false;

        updatePlayerTimeView(mMediaController.getSeekBarPosition(), mPlayer.getCurrentPosition(), false, false);

        mSystemUiHiderFacade.showThenDelayedHide();
    }

    /**
     * Starts the clip editing action mode with the default preset selected.
     */
    public void onEditClip() {
        // Starting the action mode runs onCreateActionMode first, which starts the clip and
        // pauses; the clip view and presets are reset after that, and the default preset is chosen
        // for the video's duration.
        mActivity.startSupportActionMode(this);

        mMediaController.resetClipView();
        mPresetButtons.resetButtons();
        mPresetButtons.clickDefaultPreset(mDurationMs);
    }

    /**
     * Reports whether the device shows an on-screen navigation bar, preferring the platform's own
     * boolean resource and otherwise guessing from hardware keys.
     */
    public static boolean deviceHasNavBar(Context context) {
        Resources resources = context.getResources();
        int id;
        String RES_TAG = "config_showNavigationBar";
        String BOOL_TAG = "bool";
        String ANDROID_TAG = "android";
        boolean hasNav;

        //Android has a resource called showNavBar in system resources which is what we are after
        id = resources.getIdentifier(RES_TAG, BOOL_TAG, ANDROID_TAG);
        // getIdentifier returns 0 when no such resource exists, so a positive id means the system
        // resource can be read.
        if (id > 0) {
            // read this boolean resource if it exists
            hasNav = resources.getBoolean(id);
        } else {
            //Check if we have H/W Menu or Back button - if we do we dont have NavBar
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasbackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            // With neither a permanent menu key nor a hardware back key, a navigation bar is
            // assumed.
            hasNav = !hasMenuKey && !hasbackKey;
        }

        return hasNav;
    }
}
