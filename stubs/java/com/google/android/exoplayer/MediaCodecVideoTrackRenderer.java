package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

/**
 * Stand-in for ExoPlayer 1.x's MediaCodecVideoTrackRenderer: follows a video track and reports
 * its size to the EventListener, drawing nothing; not the real library.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener {
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);

        void onDecoderInitializationError(
                MediaCodecTrackRenderer.DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long initializedTimestampMs,
                long initializationDurationMs);

        void onDroppedFrames(int count, long elapsed);
    }

    public static final int MSG_SET_SURFACE = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT =
            MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;

    private final Handler mEventHandler;
    /**
     * Only onVideoSizeChanged is ever called in this stub; the real renderer also reports drawing
     * to the surface, dropped frames and decoder setup and errors.
     */
    private final EventListener mEventListener;

    public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode,
            long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        this(source, null, true, videoScalingMode, allowedJoiningTimeMs, null, eventHandler,
                eventListener, maxDroppedFrameCountToNotify);
    }

    /**
     * Only the source and the event handler and listener are used: the stand-in decrypts,
     * scales, joins and times no frames.
     */
    public MediaCodecVideoTrackRenderer(SampleSource source, Object drmSessionManager,
            boolean playClearSamplesWithoutKeys, int videoScalingMode, long allowedJoiningTimeMs,
            Object frameReleaseTimeHelper, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source);
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    @Override
    boolean handlesMimeType(String mimeType) {
        return mimeType.startsWith("video/");
    }

    @Override
    void onFormat(final MediaFormat format) {
        if (mEventHandler != null && mEventListener != null) {
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This stub always passes a pixel width-height ratio of 1, where the real
                    // renderer passes the ratio of the video's format.
                    mEventListener.onVideoSizeChanged(format.width, format.height, 1f);
                }
            });
        }
    }
}
