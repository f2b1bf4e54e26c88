/*
 * Drives an ExoPlayer whose renderers come from a factory. The constructor sizes the renderer
 * array by the factory interfaces it implements. prepare creates the player and builds the
 * renderers, but the player is prepared only once every slot is filled and surfaceReady has
 * supplied a valid surface. surfaceDestroyed disables the video track and sends a null surface; a
 * later surfaceReady re-enables it without preparing again. Player callbacks go to a replaceable
 * listener, video size to the metadata observer and dropped frames to the status observer. Most
 * control methods use the player unchecked, so they need prepare first.
 */
package com.torterex.wsdk.domain.streaming.player.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.ICanvasHolder;
import com.torterex.wsdk.domain.streaming.contract.IVideoMetadataObserver;
import com.torterex.wsdk.domain.streaming.contract.IVideoStatusObserver;

/**
 * Bootstraps the ExoPlayer library
 */
public class ExoPlayerController implements
        ExoPlayer.Listener,
        MediaCodecVideoTrackRenderer.EventListener {
    public static final String TAG = ExoPlayerController.class.getSimpleName();

    /**
     * Renderer-building lifecycle. pushSurface and pushTrackSelection act only in BUILT, and
     * preparePlayer stops the player first when it is already BUILT.
     */
    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    private final Handler mEventHandler;
    private final IRendererFactory mRendererFactory;
    private final SampleSource mSampleSource;
    /**
     * One slot per supported renderer kind, video first and then audio, so the length is 0 to 2. A
     * null slot blocks maybePreparePlayer.
     */
    private final TrackRenderer[] mRenderers;
    private final IVideoMetadataObserver mVideoMetadataObserver;
    private final IVideoStatusObserver mVideoStatusObserver;
    private ExoPlayer mExoPlayer;
    /**
     * No-op default, so the callbacks can forward without null checks. setOnPlayerEventListener
     * ignores null, so this field is never null.
     */
    private ExoPlayer.Listener mExoPlayerListener = new ExoPlayer.Listener() {
        public void onPlayerError(ExoPlaybackException e) {}
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
        public void onPlayWhenReadyCommitted() {}
    };
    /**
     * Slot of the video renderer in mRenderers, or -1 when none was built or after release.
     */
    private int mVideoRendererIdx = -1;
    private int rendererBuildingState;
    /**
     * Set once ExoPlayer.prepare has run for the current renderer set; after that, a later valid
     * surface only re-enables the video track.
     */
    private boolean mPlayerPrepared;
    private ICanvasHolder mCanvasHolder;

    public ExoPlayerController(SampleSource sampleSource,
            IVideoMetadataObserver videoMetadataObserver,
            IVideoStatusObserver videoStatusObserver,
            IRendererFactory rendererFactory,
            Handler eventHandler) {
        mEventHandler = eventHandler;
        mVideoMetadataObserver = videoMetadataObserver;
        mVideoStatusObserver = videoStatusObserver;
        mRendererFactory = rendererFactory;
        mSampleSource = sampleSource;
        // Example: a factory implementing only the video interface gives one slot, and one
        // implementing both the video and audio interfaces gives two.
        int numRenderers = 0;
        if (mRendererFactory instanceof IVideoRendererFactory) {
            numRenderers += 1;
        }
        if (mRendererFactory instanceof IAudioRendererFactory) {
            numRenderers += 1;
        }
        mRenderers = new TrackRenderer[numRenderers];

        rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    }

    public void prepare() {
        // The renderer count must match mRenderers. The two zeros are the minimum buffer and
        // rebuffer durations in milliseconds.
        mExoPlayer = ExoPlayer.Factory.newInstance(mRenderers.length, 0, 0);
        mExoPlayer.addListener(this);
        // Builds the renderers; ExoPlayer.prepare itself runs here only if a valid surface has
        // already arrived through surfaceReady.
        preparePlayer();
    }

    public void resume() {
        Log.i(TAG, "resume");
        mExoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        Log.i(TAG, "pause");
        mExoPlayer.setPlayWhenReady(false);
    }

    public void release() {
        Log.i(TAG, "release");
        if (mExoPlayer != null) {
            mExoPlayer.release();
            mExoPlayer = null;
        }
        // The slots are cleared too, so maybePreparePlayer returns early instead of preparing with
        // the released renderers.
        mVideoRendererIdx = -1;
        for (int i = 0; i < mRenderers.length; i++) {
            mRenderers[i] = null;
        }
    }

    public void seekTo(long positionMs) {
        mExoPlayer.seekTo(positionMs);
    }

    public Handler getEventHandler() {
        return mEventHandler;
    }

    private Surface getSurface() {
        // A null holder yields a null surface, which pushSurface sends to detach the video
        // renderer from its output.
        return mCanvasHolder == null ? null : mCanvasHolder.getSurface();
    }

    private void blockingClearSurface() {
        mCanvasHolder = null;
        pushSurface(true);
    }

    private void clearSurface() {
        // Disables the video track before handing the renderer a null surface, and does not wait
        // for the playback thread.
        mCanvasHolder = null;
        pushTrackSelection(mVideoRendererIdx, false);
        pushSurface(false);
    }

    private void preparePlayer() {
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            // When rebuilding, the running player is stopped before its renderers are replaced.
            mExoPlayer.stop();
        }
        // Cleared so the next maybePreparePlayer with a valid surface prepares the player with the
        // new renderers.
        mPlayerPrepared = false;

        rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        int idx = 0;
        if (mRendererFactory instanceof IVideoRendererFactory) {
            // Video takes index 0 when present, and audio takes the next free index: 1 with both
            // factories, or 0 with an audio-only factory.
            mVideoRendererIdx = idx++;
            mRenderers[mVideoRendererIdx] = ((IVideoRendererFactory)mRendererFactory).createVideoRenderer(mSampleSource, this);
        }
        if (mRendererFactory instanceof IAudioRendererFactory) {
            mRenderers[idx++] = ((IAudioRendererFactory)mRendererFactory).createAudioRenderer(mSampleSource, this);
        }

        rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;

        // Completes at once only if a surface is already valid; otherwise surfaceReady triggers it
        // later.
        maybePreparePlayer();
    }

    private void pushSurface(boolean blockForSurfacePush) {
        // Does nothing before the renderers are built or without a video renderer;
        // maybePreparePlayer sends the surface again once they exist.
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            if (mExoPlayer == null) {
                Log.w(TAG, "pushSurface: null player");
                return;
            }
            Surface surface = getSurface();
            TrackRenderer videoRenderer = getVideoRenderer();
            if (videoRenderer != null) {
                if (blockForSurfacePush) {
                    // The blocking variant waits until the playback thread has handled the
                    // message, while the other only queues it.
                    mExoPlayer.blockingSendMessage(
                            videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                            surface);
                } else {
                    mExoPlayer.sendMessage(
                            videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
                            surface);
                }
            }
        }
    }

    /**
     * rendererIndex is passed straight to setRendererEnabled as a renderer index.
     */
    private void pushTrackSelection(int rendererIndex, boolean allowRendererEnable) {
        Log.i(TAG, "pushTrackSelection type/state/allow, " + rendererIndex + "," + rendererBuildingState + "," + allowRendererEnable);
        // Ignored before the renderers are built, since there is no renderer set to enable or
        // disable yet.
        if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
            if (mExoPlayer == null) {
                Log.w(TAG, "pushTrackSelection: null player");
                return;
            }
            mExoPlayer.setRendererEnabled(rendererIndex, allowRendererEnable);
        }
    }

    private void maybePreparePlayer() {
        Log.i(TAG, "maybePreparePlayer");
        Surface surface = mCanvasHolder != null ? mCanvasHolder.getSurface() : null;
        Log.i(TAG, "surface, " + (surface != null ? surface.toString() : "null"));
        // Returns while any slot is still null, for example right after release has cleared them.
        for (TrackRenderer renderer : mRenderers) {
            if (renderer == null) {
                // Not all of the renderers have been built yet.
                Log.i(TAG, "maybePreparePlayer: supported renderer not yet constructed");
                return;
            }
        }
        // A missing or invalid surface leaves the player unprepared until surfaceReady is called
        // again.
        if (surface != null && surface.isValid()) {
            pushSurface(false);
            // Prepare is called once per preparePlayer, even if surfaceReady fires again; later
            // calls re-enable the video track that clearSurface disabled.
            if (!mPlayerPrepared) {
                // Every renderer is enabled before prepare, including a video track that an
                // earlier clearSurface may have disabled.
                for (int idx = 0; idx < mRenderers.length; ++idx) {
                    pushTrackSelection(idx, true);
                }

                Log.i(TAG, "ExoPlayer.prepare");
                mExoPlayer.prepare(mRenderers);
                mPlayerPrepared = true;
            } else if (mVideoRendererIdx != -1) {
                pushTrackSelection(mVideoRendererIdx, true);
            }
        } else {
            Log.i(TAG, "maybePreparePlayer: not ready yet");
        }
    }

    private void onError(Exception e) {
        Log.e(TAG, "Playback failed", e);
    }

    private TrackRenderer getVideoRenderer() {
        return mVideoRendererIdx != -1 ? mRenderers[mVideoRendererIdx] : null;
    }

    public void setOnPlayerEventListener(ExoPlayer.Listener exoPlayerListener) {
        if (exoPlayerListener != null) {
            mExoPlayerListener = exoPlayerListener;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The listener is notified before the local end-of-playback log.
        mExoPlayerListener.onPlayerStateChanged(playWhenReady, playbackState);

        if (playbackState == ExoPlayer.STATE_ENDED) {
            Log.w(TAG, "onPlayerStateChanged STATE_ENDED");
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Logged here first, then forwarded to the listener.
        onError(e);
        mExoPlayerListener.onPlayerError(e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        Log.i(TAG, "onVideoSizeChanged res w/h, " + width + "," + height);
        // Only width and height reach the observer; the pixel aspect ratio is not passed on.
        mVideoMetadataObserver.onVideoResolution(width, height);
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
    }

    @Override
    public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
        // Forwarded unchanged. GoProVideoRenderer is built with a notify threshold of one, so this
        // can fire for each dropped frame.
        mVideoStatusObserver.onDroppedFrames(count, elapsed);
    }

    public void surfaceReady(ICanvasHolder canvasHolder) {
        Log.i(TAG, "surfaceReady");
        // pushSurface delivers the new surface if the renderers are built. maybePreparePlayer then
        // prepares the player or, if it is already prepared, re-enables the video track.
        mCanvasHolder = canvasHolder;
        pushSurface(false);
        maybePreparePlayer();
    }

    public void surfaceDestroyed() {
        Log.i(TAG, "surfaceDestroyed");
        // The player keeps its prepared state, so the next surfaceReady only re-enables video.
        clearSurface();
    }

    public long getCurrentPosition() {
        // Returns 0 instead of failing when prepare has not run, or when release has run since.
        if (mExoPlayer == null) {
            Log.w(TAG,  "null exoplayer instance");
            return 0;
        } else {
            return mExoPlayer.getCurrentPosition();
        }
    }

    public boolean isPlaying() {
        // Playing means READY and set to play, so a paused ready player and a buffering one both
        // report false.
        return mExoPlayer.getPlaybackState() == ExoPlayer.STATE_READY &&
                mExoPlayer.getPlayWhenReady();
    }

    public boolean getPlayWhenReady() {
        return mExoPlayer.getPlayWhenReady();
    }

    public long getDuration() {
        return mExoPlayer.getDuration();
    }
}
