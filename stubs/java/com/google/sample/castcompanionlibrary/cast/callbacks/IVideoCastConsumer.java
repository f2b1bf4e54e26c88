package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

/**
 * Stand-in for the Cast Companion Library's IVideoCastConsumer: told when a cast session starts
 * (never, with the stand-in VideoCastManager); not the real library.
 */
public interface IVideoCastConsumer {
    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
            boolean wasLaunched);
}
