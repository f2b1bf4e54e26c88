/*
 * Plays a video URI through an ExoPlayerController behind the IVideoPlayer interface. setSourceUri
 * must run before the playback methods, since it creates the controller they all call. It also
 * wires the canvas holder's surface callbacks, maps player events onto the completion and error
 * listeners, prepares, and posts onPrepared to the main thread. While playing, a Runnable on a
 * static main-thread Handler reports the position every mPeriodMs, and controller events run on a
 * private HandlerThread that release quits. Null listeners are swapped for do-nothing
 * placeholders, so no callback needs a null check.
 */
package com.torterex.smarty.activity.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IHasSurfaceStatus;
import com.torterex.wsdk.domain.streaming.contract.IVideoMetadataObserver;
import com.torterex.wsdk.domain.streaming.contract.IVideoStatusObserver;
import com.torterex.wsdk.domain.streaming.player.exoplayer.ExoPlayerController;

public class VideoPlayer implements IVideoPlayer, IVideoMetadataObserver {
    public static final String TAG = VideoPlayer.class.getSimpleName();

    /**
     * Static and built at class load with no Looper argument, so it binds to the looping thread
     * that first loads the class; every instance posts its position reports here.
     */
    private static Handler mMainHandler = new Handler();

    /**
     * Placeholders used instead of null listeners; the position one only logs.
     */
    private static final PositionListener EMPTY_POSITION_LISTENER = new PositionListener() {
        @Override
        public void onPosition(long position) {
            Log.d(TAG, "empty position event");
        }
    };

    private static final OnPreparedListener EMPTY_ON_PREPARED_LISTENER = new OnPreparedListener() {
        @Override
        public void onPrepared(IVideoPlayer mp) {
        }
    };

    private static final OnCompletionListener EMPTY_ON_COMPLETION_LISTENER = new OnCompletionListener() {

        @Override
        public void onCompletion(IVideoPlayer mp) {
        }
    };

    private static final OnErrorListener EMPTY_ON_ERROR_LISTENER = new OnErrorListener() {

        @Override
        public boolean onError(IVideoPlayer mp, int what, int extra) {
            return false;
        }
    };
    private static final ExoPlayer.Listener EMPTY_PLAYER_EVENT_LISTENER = new ExoPlayer.Listener() {
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
        public void onPlayWhenReadyCommitted() {}
        public void onPlayerError(ExoPlaybackException e) {}
    };
    private final ICanvasHolder mCanvasHolder;

    private ExoPlayerController mExoPlayerController;

    private final IVideoMetadataObserver mIVideoMetadataObserver;

    private PositionListener mPositionListener = EMPTY_POSITION_LISTENER;
    private boolean shouldReportVideoPosition;
    /**
     * Reporting period in ms; 200 gives five position reports a second. setPlayerReportRate and
     * setPositionListener change it, taking effect at the next repost.
     */
    private long mPeriodMs = 200;

    /**
     * Reposts itself while shouldReportVideoPosition is true, so clearing the flag ends the chain
     * at its next run even if the callback was not removed.
     */
    private final Runnable mPositionReporter = new Runnable() {
        @Override
        public void run() {
            if (shouldReportVideoPosition) {
                mPositionListener.onPosition(getCurrentPosition());
                mMainHandler.postDelayed(this, mPeriodMs);
            }
        }
    };

    private OnPreparedListener mOnPreparedListener = EMPTY_ON_PREPARED_LISTENER;

    private OnCompletionListener mOnCompletionListener = EMPTY_ON_COMPLETION_LISTENER;

    private OnErrorListener mOnErrorListener = EMPTY_ON_ERROR_LISTENER;

    private ExoPlayer.Listener mPlayerEventListener = EMPTY_PLAYER_EVENT_LISTENER;

    private HandlerThread mHandlerThread;

    private Handler mHandler;

    public VideoPlayer(ICanvasHolder canvasHolder, IVideoMetadataObserver videoMetadataObserver) {
        mCanvasHolder = canvasHolder;
        mIVideoMetadataObserver = videoMetadataObserver;

        // Started in the constructor so mHandler has a running looper before setSourceUri hands it
        // to the renderer factory and controller.
        mHandlerThread = new HandlerThread("gpvideoplayer");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void resume() {
        // Starts the reporting chain with an immediate first report; the controller must already
        // exist from setSourceUri.
        mExoPlayerController.resume();
        shouldReportVideoPosition = true;
        mMainHandler.post(mPositionReporter);
    }

    @Override
    public void pause() {
        mExoPlayerController.pause();
        shouldReportVideoPosition = false;
        // Removes only this instance's position reporter from the shared static handler.
        mMainHandler.removeCallbacks(mPositionReporter);
    }

    @Override
    public void release() {
        // Reporting stops first so no queued report reaches the controller after it is released;
        // the handler thread is quit before the controller itself.
        shouldReportVideoPosition = false;
        mMainHandler.removeCallbacks(mPositionReporter);
        mHandler = null;

        mHandlerThread.quit();
        mHandlerThread = null;

        mExoPlayerController.release();
    }

    @Override
    public boolean isPlaying() {
        return mExoPlayerController.isPlaying();
    }

    @Override
    public boolean getPlayWhenReady() {
        return mExoPlayerController.getPlayWhenReady();
    }

    @Override
    public void seekToPausedPosition() {
        // Seeking to the current position re-issues a seek without moving playback.
        mExoPlayerController.seekTo(mExoPlayerController.getCurrentPosition());
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l == null ? EMPTY_ON_PREPARED_LISTENER : l;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l == null ? EMPTY_ON_COMPLETION_LISTENER : l;
    }

    @Override
    public void setOnPlayerEventListener(ExoPlayer.Listener listener) {
        mPlayerEventListener = listener == null ? EMPTY_PLAYER_EVENT_LISTENER : listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l == null ? EMPTY_ON_ERROR_LISTENER : l;
    }

    @Override
    public int getBufferPercentage() {
        // Buffer progress is not tracked; this always returns 0.
        return 0;
    }

    @Override
    public void setPlayerReportRate(long reportRate) {
        mPeriodMs = reportRate;
    }

    @Override
    public void setPositionListener(PositionListener listener, long periodMs) {
        mPositionListener = listener == null ? EMPTY_POSITION_LISTENER : listener;
        mPeriodMs = periodMs;
    }

    @Override
    public long getCurrentPosition() {
        return mExoPlayerController.getCurrentPosition();
    }

    @Override
    public void seekTo(long whereTo) {
        mExoPlayerController.seekTo(whereTo);
        // Reports the target at once instead of waiting for the next tick, so a listener updates
        // even while paused.
        mPositionListener.onPosition(whereTo);
    }

    @Override
    public long getDuration() {
        return mExoPlayerController.getDuration();
    }

    @Override
    public boolean canPause() {
        // canPause and both seek checks return false regardless of player state.
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    public void setSourceUri(final Context context, final Uri sourceUri) {
        // A previous controller is released before being replaced, and each call builds a new
        // factory and therefore a fresh sample source.
        if (mExoPlayerController != null) {
            mExoPlayerController.release();
        }
        // mHandler belongs to the background thread, so renderer and controller events arrive
        // there.
        VideoDetailRendererFactory rendererFactory = new VideoDetailRendererFactory(context, sourceUri, mHandler);
        mExoPlayerController = new ExoPlayerController(rendererFactory.getSampleSource(), mIVideoMetadataObserver,
                        IVideoStatusObserver.EMPTY, rendererFactory, mHandler);
        Log.i(TAG, "setSourceUri, " + sourceUri);

        if (mCanvasHolder instanceof IHasSurfaceStatus) {
            IHasSurfaceStatus surfaceStatus = (IHasSurfaceStatus) mCanvasHolder;
            // The listener reads mExoPlayerController when the surface changes, so it drives
            // whichever controller is current at that moment.
            surfaceStatus.setSurfaceListener(new IHasSurfaceStatus.SurfaceListener() {
                @Override
                public void onSurfaceReady(Surface surface, int width, int height) {
                    Log.i(TAG, "onSurfaceReady, exo, "
                                    + (mExoPlayerController != null ? mExoPlayerController.toString() : "null"));
                    if (mExoPlayerController != null) {
                        mExoPlayerController.surfaceReady(mCanvasHolder);
                    }
                }

                @Override
                public void onSurfaceDestroyed() {
                    if (mExoPlayerController != null) {
                        mExoPlayerController.surfaceDestroyed();
                    }
                }
            });
        }

        // Player events go on to the caller's listener; the end of playback also fires the
        // completion listener, and a playback error the error listener.
        mExoPlayerController.setOnPlayerEventListener(new ExoPlayer.Listener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                mPlayerEventListener.onPlayerStateChanged(playWhenReady, playbackState);
                // Completion fires only when playback ends while playWhenReady is true; reaching
                // the end with play-when-ready off does not fire it.
                if (playbackState == ExoPlayer.STATE_ENDED && playWhenReady) {
                    mOnCompletionListener.onCompletion(VideoPlayer.this);
                }
            }

            @Override
            public void onPlayWhenReadyCommitted() {
                mPlayerEventListener.onPlayWhenReadyCommitted();
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                mPlayerEventListener.onPlayerError(e);
                // Every playback error is reported as what 1, extra 0, after the event listener
                // sees it; the error listener's return value is ignored.
                mOnErrorListener.onError(VideoPlayer.this, 1, 0);
            }
        });
        mExoPlayerController.prepare();

        // onPrepared is posted right after prepare() is called, not when the player reports a
        // ready state, and runs on the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mOnPreparedListener.onPrepared(VideoPlayer.this);
            }
        });
    }

    @Override
    public void onVideoResolution(int width, int height) {
        // Forwards the resolution unchanged to the observer given in the constructor.
        mIVideoMetadataObserver.onVideoResolution(width, height);
    }
}
