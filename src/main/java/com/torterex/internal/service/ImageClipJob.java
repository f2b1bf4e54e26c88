/*
 * Job that produces one still image from a video by running the frame extractor and waiting for
 * its result. call runs on a worker thread: it reports preparing, gets the extractor from the
 * blocking binder, registers a one-off listener, starts extraction under this job's id, and blocks
 * until that id's first image or its end arrives. The image file found becomes the job output and
 * is reported as done; no image, or any exception, is reported as an error.
 */
package com.torterex.internal.service;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.SystemClock;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.util.concurrent.ExecutorService;

class ImageClipJob extends MediaClipServiceJobBase
{
    private static final String TAG = ImageClipJob.class.getSimpleName();

    private final Uri mSourceVideoUri;
    private final Bitmap.CompressFormat mOutputFormat;
    private final long mStartUs;
    private final long mLengthUs;
    private final int mCount;
    private final int mWidth;
    private final int mHeight;

    /**
     * Elapsed realtime at construction; each progress report gives the time passed since this
     * point.
     */
    private final long mStartElapsedMs;

    private class FrameHolder
    {
        Uri bitmapUri;
        int width;
        int height;
        long positionMs;
    }

    ImageClipJob(MediaClipService mediaClipService, ExecutorService executor, long id, BlockingFrameExtractorBinder frameExtractorBinder, Uri sourceVideoUri, String outputMimeType, long startUs, long lengthUs, int count, int width, int height, IMediaClipServiceJobStatus jobStatus, File jobOutputDir)
    {
        super(mediaClipService, executor, id, frameExtractorBinder, jobStatus, jobOutputDir);

        // Fails at construction for MIME types with no Bitmap encoding, including image/bmp and
        // unknown types, so call never starts a job that could not write its file.
        mOutputFormat = ImageOutputFormat.getBitmapFormat(outputMimeType);
        if (mOutputFormat == null) {
            throw new IllegalArgumentException("invalid mime type, " + outputMimeType);
        }

        mSourceVideoUri = sourceVideoUri;
        mOutputMimeType = outputMimeType;
        mStartUs = startUs;
        mLengthUs = lengthUs;
        mCount = count;
        mWidth = width;
        mHeight = height;

        mStartElapsedMs = SystemClock.elapsedRealtime();
    }

    @Override
    @WorkerThread
    public Void call() throws Exception
    {
        try {
            mJobStatus.notifyProgress(id(), IMediaClipServiceJobStatus.STATE_PREPARING);

            IFrameExtractor frameExtractor = mFrameExtractorBinder.getFrameExtractor();
            // A cancel before the start, or no extractor from the binder, ends the job through
            // removeSelf with no status report.
            if (mCancelRequested || (frameExtractor == null)) {
                removeSelf();
                return null;
            }

            final ConditionVariable frameExtractedCondition = new ConditionVariable();
            final FrameHolder frameHolder = new FrameHolder();

            IImageListener listener = new IImageListener()
            {
                @Override
                public void onStart(int frameCount, int trackIndex)
                {
                    // Length is reported as 0, and the position is whatever the holder has, which
                    // stays at its default 0 until a frame arrives.
                    mJobStatus.notifyProgress(id(),
                                              IMediaClipServiceJobStatus.STATE_PROCESSING,
                                              SystemClock.elapsedRealtime() - mStartElapsedMs,
                                              0,
                                              frameHolder.positionMs);
                }

                @Override
                public void onImage(Uri imageUri, int width, int height, int frameIdx, long positionMs, long id)
                {
                    // The extractor's observers see the callbacks of every client, so only this
                    // job's id is accepted.
                    if (id == id()) {
                        frameHolder.bitmapUri = imageUri;
                        frameHolder.width = width;
                        frameHolder.height = height;
                        frameHolder.positionMs = positionMs;

                        // The first matching frame releases the wait. Later frames for this id
                        // still overwrite the holder until the listener is unregistered.
                        frameExtractedCondition.open();
                    }
                }

                @Override
                public void onEnd(int lastFrameIdx, long id)
                {
                    // The end of this job's own run also releases the wait. A run with no frame
                    // leaves bitmapUri null and is reported as an error.
                    if (id == id()) {
                        frameExtractedCondition.open();
                    }
                }
            };

            frameExtractor.registerObserver(listener);

            // Quality 100 is passed, and the format is looked up again from the same MIME type
            // that the constructor checked.
            frameExtractor.startJob(mSourceVideoUri, mStartUs, mLengthUs, mCount, mWidth, mHeight, id(), ImageOutputFormat.getByMimeType(mOutputMimeType), 100);
            // There is no timeout here; only onImage or onEnd for this job's id can release this.
            frameExtractedCondition.block();
            frameExtractor.unregisterObserver(listener);

            // When a cancel was requested during the wait, nothing is reported here.
            if (!mCancelRequested) {
                if (frameHolder.bitmapUri == null) {
                    mJobStatus.notifyError(id(), "frame extraction failed: " + mSourceVideoUri.toString());
                }
                else {
                    // output points at the extracted frame file
                    mOutputFile = new File(frameHolder.bitmapUri.getPath());
                    mJobStatus.notifyProgress(id(), IMediaClipServiceJobStatus.STATE_DONE, SystemClock.elapsedRealtime() - mStartElapsedMs, 0, frameHolder.positionMs);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any failure removes the job and reports the exception message with this class's tag.
            removeSelf();
            mJobStatus.notifyError(id(), TAG + ": " + e.getMessage());
        }

        return null;
    }
}
