/*
 * Base for segment downloaders that turns the first playback-ready signal after each start into a
 * single call on the client listener. A swappable delegate holds the state: start arms it, the
 * first notifyPlaybackReady forwards to the client and disarms it, and stop disarms it as well, so
 * later signals are dropped until the next start. Errors reach the client whether the delegate is
 * armed or not.
 */
package com.torterex.wsdk.domain.streaming.downloader;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.IDownloader;
import com.torterex.wsdk.domain.streaming.contract.ISupportsPlaybackReady;

/**
 * Base class for segments downloaders
 *
 */
abstract class BaseDownloader implements IDownloader {
    private static final String TAG = BaseDownloader.class.getSimpleName();
    public static final Integer HLS_PORT = 8080;

    /**
     * Disarmed state: readiness is ignored, but errors are still forwarded to the client.
     */
    private final ISupportsPlaybackReady.OnPlaybackReadyListener EMPTY_PLAYBACK_READY = new ISupportsPlaybackReady.OnPlaybackReadyListener() {
        @Override
        public void onPlaybackReady() {
        }

        @Override
        public void onError() {
            mClientPlaybackListener.onError();
        }
    };

    private ISupportsPlaybackReady.OnPlaybackReadyListener mPlaybackReadyDelegate = EMPTY_PLAYBACK_READY;
    private final ISupportsPlaybackReady.OnPlaybackReadyListener mClientPlaybackListener;

    public  BaseDownloader() {
        this(null);
    }

    public BaseDownloader(ISupportsPlaybackReady.OnPlaybackReadyListener l) {
        // A null listener is replaced by a no-op one, so forwarding calls never need null checks.
        mClientPlaybackListener = (l == null) ? new ISupportsPlaybackReady.OnPlaybackReadyListener() {
            @Override
            public void onPlaybackReady() {
            }

            @Override
            public void onError() {
            }
        } : l;
    }

    @Override
    public void start() {
        Log.i(TAG, "start");
        mPlaybackReadyDelegate = new ArmedPlaybackReady();
    }

    @Override
    public void stop() {
        Log.i(TAG, "stop");
        mPlaybackReadyDelegate = EMPTY_PLAYBACK_READY;
    }

    @Override
    public void setStatusListener(IDownloader.StatusListener delegate) {
        // NoOp - base implementation
    }

    protected void notifyPlaybackReady() {
        mPlaybackReadyDelegate.onPlaybackReady();
    }

    private class ArmedPlaybackReady implements ISupportsPlaybackReady.OnPlaybackReadyListener {
        @Override
        public void onPlaybackReady() {
            mClientPlaybackListener.onPlaybackReady();
            // Disarming right after forwarding means repeated readiness signals within one start
            // reach the client only once.
            mPlaybackReadyDelegate = EMPTY_PLAYBACK_READY;
        }

        @Override
        public void onError() {
            mClientPlaybackListener.onError();
        }
    }
}
