package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

/**
 * Stand-in for the Cast Companion Library's VideoCastConsumerImpl: an IVideoCastConsumer whose
 * callbacks do nothing until overridden; not the real library.
 */
public class VideoCastConsumerImpl implements IVideoCastConsumer {
    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
            boolean wasLaunched) {
    }
}
