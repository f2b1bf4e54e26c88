package com.torterex.wsdk.domain.streaming.contract;

import com.torterex.wsdk.domain.streaming.MediaBuffer;

/**
 * Receives media buffers as they become ready.
 */
public interface IMediaBufferListener {
    void onBufferReady(MediaBuffer mediaBuffer);
}
