package com.torterex.wsdk.domain.streaming.contract;

/**
 * Playback that reports when it is ready to play or has failed.
 */
public interface ISupportsPlaybackReady {

    interface OnPlaybackReadyListener {
        void onPlaybackReady();

        void onError();
    }
}
