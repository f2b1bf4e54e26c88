package com.torterex.internal.service;

import android.os.ConditionVariable;
import android.support.annotation.WorkerThread;

import java.lang.ref.WeakReference;

/**
 * A blocking wrapper around the FrameExtractorBinder to allow for callers
 * who do not want to use the async approach with the provided listener.
 */
class BlockingFrameExtractorBinder extends FrameExtractorBinder
{
    private WeakReference<IFrameExtractor> mFrameExtractorRef;
    private final ConditionVariable mFrameExtractorBoundCondition = new ConditionVariable();

    BlockingFrameExtractorBinder()
    {
        super();
        // The listener is fixed here. Replacing it later through setListener would stop the
        // condition from ever opening.
        setListener(new Listener()
        {
            @Override
            public void onConnected(IFrameExtractor frameExtractor)
            {
                mFrameExtractorRef = new WeakReference<IFrameExtractor>(frameExtractor);
                mFrameExtractorBoundCondition.open();
            }
        });
    }

    /**
     * Block the currently executing thread until the FrameExtractorService is bound.
     *
     * @return the IFrameExtractor
     * @throws InterruptedException if the FrameExtractorService could not be connected
     */
    @WorkerThread
    IFrameExtractor getFrameExtractor() throws InterruptedException
    {
        // Waits with no timeout. The condition is never closed again, so after the first
        // connection every later call returns at once with the last reference, even after a
        // disconnect.
        mFrameExtractorBoundCondition.block();
        if (mFrameExtractorRef != null) {
            // Returns null if the referenced service object has been garbage collected.
            return mFrameExtractorRef.get();
        }
        else {
            throw new InterruptedException("null mFrameExtractorRef");
        }
    }
}
