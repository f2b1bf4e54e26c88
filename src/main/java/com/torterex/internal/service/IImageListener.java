/*
 * Callbacks for frame extraction results, which FrameExtractorService posts through a Handler;
 * every callback except onStart carries the client id that was given to startJob. EMPTY ignores
 * every call.
 */
package com.torterex.internal.service;

import android.net.Uri;
import android.support.annotation.MainThread;

public interface IImageListener
{
    @MainThread
    void onStart(final int frameCount, final int trackIndex);

    /**
     * frameIdx receives the extractor's buffer index, and imageUri is a file Uri of the written
     * image.
     */
    @MainThread
    void onImage(Uri imageUri, int width, int height, int frameIdx, long positionMs, long id);

    @MainThread
    void onEnd(final int lastFrameIdx, long id);

    IImageListener EMPTY = new IImageListener()
    {
        @Override
        public void onStart(int frameCount, int trackIndex)
        {

        }

        @Override
        public void onImage(Uri imageUri, int width, int height, int frameIdx, long positionMs, long clientRequestId)
        {

        }

        @Override
        public void onEnd(int lastFrameIdx, long id)
        {

        }
    };
}
