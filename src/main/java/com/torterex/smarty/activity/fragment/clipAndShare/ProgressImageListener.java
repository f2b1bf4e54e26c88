/*
 * Collects preview frames for one clip job. Each onImage call whose clientId equals the job id is
 * wrapped as a ProgressFrame and appended to the queue the caller passed in, which the fragment
 * shares through its retained state. Frames from other clients are dropped, and onStart and onEnd
 * only log.
 */
package com.torterex.smarty.activity.fragment.clipAndShare;

import android.net.Uri;

import com.torterex.common.Log;
import com.torterex.internal.service.IImageListener;

import java.util.Queue;

/**
 * Implements the callbacks needed during preview to add to a buffer of
 * progress frames that will cycle during clipping.
 */
public class ProgressImageListener implements IImageListener {
    private long mJobId;
    private Queue<ProgressFrame> mProgressFrames;
    private int mProgressFrameWidth;

    private static final String TAG = ProgressImageListener.class.getSimpleName();

    public ProgressImageListener(long jobId, Queue<ProgressFrame> progressFrames, int progressFrameWidth) {
        mJobId = jobId;
        mProgressFrames = progressFrames;
        mProgressFrameWidth = progressFrameWidth;
    }

    @Override
    public void onStart(int width, int height) {
        Log.i(TAG, "progress onStart, jobId," + mJobId);
    }

    @Override
    public void onImage(Uri file, int width, int height, int frameIdx, long sourceTimeMillis, long clientId) {
        // The clip service tags frames with the request id, so comparing it to mJobId keeps
        // another job's frames out of this queue.
        if (clientId == mJobId) {
            mProgressFrames.add(new ProgressFrame(sourceTimeMillis, file, width, height));
        }
    }

    @Override
    public void onEnd(int count, long clientId) {
        Log.i(TAG, "progress onEnd, jobId," + mJobId);
    }
}
