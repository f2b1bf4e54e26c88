/*
 * Fills a media bar with video thumbnails by starting frame extraction jobs for both the overview
 * strip and zoomed ranges. Each job gets a new listener whose generated client id is also used as
 * the job id, and the media bar receives that id so it can cancel the job. A listener is
 * registered with the extractor and kept in mActiveListeners until its last requested frame
 * arrives, its job is cancelled, or teardown runs. Each listener ignores frames whose job id is
 * not its own. The other overrides pass their calls straight on to the media bar.
 */
package com.torterex.smarty.activity.video;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.torterex.common.IdGenerator;
import com.torterex.internal.service.IFrameExtractor;
import com.torterex.internal.service.IImageListener;
import com.torterex.internal.service.ImageOutputFormat;
import com.torterex.smarty.activity.MediaBarControllerBase;
import com.torterex.smarty.view.OnSeekBarFrameEventListener;
import com.torterex.smarty.view.SeekBarEventListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class FrameStripController extends MediaBarControllerBase
{
    private final static String TAG = FrameStripController.class.getSimpleName();
    private final static int DEFAULT_FRAME_WIDTH = 200;
    private static final int DEFAULT_IMAGE_QUALITY = 80;
    private static final ImageOutputFormat DEFAULT_IMAGE_OUTPUT_FORMAT = ImageOutputFormat.JPEG;

    private final Uri mVideoUri;

    /**
     * Defaults to IFrameExtractor.EMPTY, and setFrameExtractor maps null back to it, so calls made
     * before an extractor is set need no null check.
     */
    private IFrameExtractor mFrameExtractor = IFrameExtractor.EMPTY;
    /**
     * Keyed by client id. Its weakly consistent iteration lets teardown loop over the values
     * without a ConcurrentModificationException even if a listener removes itself during the loop.
     */
    private final Map<Long, IImageListener> mActiveListeners = new ConcurrentHashMap<>();

    public FrameStripController(View mediaBarView, Uri videoUri, long duration)
    {
        super(mediaBarView, duration);
        mVideoUri = videoUri;

        mMediaBar.setOnZoomEventListener(new OnSeekBarFrameEventListener()
        {
            @Override
            public long onPrepareZoomFramesEvent(long zoomFromMs, long zoomToMs, int from,
                int num)
            {
                // The listener is registered and tracked before startJob, so a frame delivered as
                // soon as the job starts already has a listener.
                ZoomImageListener zoomFrameBufferListener = new ZoomImageListener(from, num);
                mFrameExtractor.registerObserver(zoomFrameBufferListener);
                mActiveListeners.put(zoomFrameBufferListener.getClientId(), zoomFrameBufferListener);
                // Millisecond bounds are converted to microseconds; for example, zooming from 2000
                // to 5000 ms gives an offset of 2,000,000 µs and a length of 3,000,000 µs.
                long offsetInUs = TimeUnit.MILLISECONDS.toMicros(zoomFromMs);
                long clipLengthInUs = TimeUnit.MILLISECONDS.toMicros(zoomToMs) - offsetInUs;
                long jobId = zoomFrameBufferListener.getClientId();

                Log.d(TAG, "requesting frame " + from + " with client id: " + jobId);

                mFrameExtractor.startJob(mVideoUri, offsetInUs, clipLengthInUs, num, DEFAULT_FRAME_WIDTH, -1, jobId, DEFAULT_IMAGE_OUTPUT_FORMAT, DEFAULT_IMAGE_QUALITY);
                // The returned id is the one onCancelFrameEvent later receives.
                return jobId;
            }

            @Override
            public long onPrepareOverviewFrames(int num)
            {
                // An earlier listener stays registered until its own last frame arrives or its job
                // is cancelled.
                OverviewImageListener overviewFrameBufferListener = new OverviewImageListener(num);
                mFrameExtractor.registerObserver(overviewFrameBufferListener);
                mActiveListeners.put(overviewFrameBufferListener.getClientId(), overviewFrameBufferListener);
                // Starts at offset 0 and spreads the requested number of frames over the clip,
                // with frames 200 pixels wide.
                mFrameExtractor.startJob(mVideoUri, 0, -1, num, DEFAULT_FRAME_WIDTH, -1, overviewFrameBufferListener.getClientId(), DEFAULT_IMAGE_OUTPUT_FORMAT, DEFAULT_IMAGE_QUALITY);
                return overviewFrameBufferListener.getClientId();
            }

            @Override
            public void onCancelFrameEvent(long jobId)
            {
                // Cleans up the job first, then drops its listener; if the listener already
                // removed itself after its last frame, remove returns null and nothing is
                // unregistered.
                mFrameExtractor.cleanupJob(jobId);
                IImageListener listener = mActiveListeners.remove(jobId);
                if (listener != null)
                {
                    mFrameExtractor.unregisterObserver(listener);
                }
            }
        });
    }

    @Override
    public void prepare()
    {
        mMediaBar.prepare();
    }

    @Override
    public void setSeekBarEventListener(SeekBarEventListener seekBarListener)
    {
        mMediaBar.setSeekBarEventListener(seekBarListener);
    }

    @Override
    public void setMediaBarMinMax(int minTime, int maxTime)
    {
        mMediaBar.setSeekBarBounds(minTime, maxTime);
    }

    @Override
    public void setClipLength(int clipLength)
    {
        mMediaBar.setClipLength(clipLength);
    }

    @Override
    public void resetClipView()
    {
        mMediaBar.resetClipView();
    }

    @Override
    public float getSeekBarPosition()
    {
        return mMediaBar.getSeekBarPosition();
    }

    @Override
    public float getSeekBarOffset()
    {
        return mMediaBar.getSeekBarOffset();
    }

    @Override
    public void videoPaused()
    {
        mMediaBar.videoPaused();
    }

    @Override
    public void videoResumed()
    {
        mMediaBar.videoResumed();
    }

    @Override
    public void teardown()
    {
        // Unregisters every listener whose job has not delivered all its frames.
        for (IImageListener listener : mActiveListeners.values())
        {
            mFrameExtractor.unregisterObserver(listener);
        }
        // Clearing the map after the loop makes a later cancel find no listener to unregister.
        mActiveListeners.clear();

        super.teardown();
    }

    @Override
    public void setFrameExtractor(IFrameExtractor extractor)
    {
        // Setting a new extractor does not move listeners already registered with the old one.
        mFrameExtractor = extractor == null ? IFrameExtractor.EMPTY : extractor;
    }

    /**
     * Writes each frame into overview slot i and stops listening once the frame index reaches the
     * requested count.
     */
    private class OverviewImageListener implements IImageListener
    {
        private final long mClientId = IdGenerator.INSTANCE.get();
        private int mNumberOfFramesRequested;

        public OverviewImageListener(int numberOfFrames)
        {
            mNumberOfFramesRequested = numberOfFrames;
        }

        public long getClientId()
        {
            return mClientId;
        }

        @Override
        public void onStart(int width, int height)
        {
            // do nothing
        }

        @Override
        public void onImage(Uri image, int width, int height, int i, long positionMs, long jobId)
        {
            Log.i(TAG, "framestrip w/h/bmppix, frameIdx, positionMs, clientId," +
                width + "," +
                height + "," +
                (width * height) + ", " +
                i + ", " +
                positionMs + ", " +
                jobId
            );

            // Images from other jobs reach every registered observer, so the job id decides which
            // ones belong to this listener.
            if (jobId == mClientId)
            {
                mMediaBar.updateImage(i, image);
                // With 10 frames requested, index 9 gives 9 + 1 >= 10, and the listener removes
                // itself from both the map and the extractor.
                if ((i + 1) >= mNumberOfFramesRequested)
                {
                    mActiveListeners.remove(mClientId);
                    mFrameExtractor.unregisterObserver(this);
                }
            }
        }

        @Override
        public void onEnd(int count, long jobId)
        {
        }
    }

    /**
     * Works like the overview listener but writes to zoom slots shifted by the starting frame
     * index.
     */
    private class ZoomImageListener implements IImageListener
    {
        private final long mClientId = IdGenerator.INSTANCE.get();
        private final int mNumberOfFramesRequested;
        private final int mFromFrameIndex;

        ZoomImageListener(int fromFrameIndex, int numberOfFrames)
        {
            mFromFrameIndex = fromFrameIndex;
            mNumberOfFramesRequested = numberOfFrames;
        }

        public long getClientId()
        {
            return mClientId;
        }

        @Override
        public void onStart(int width, int height)
        {
            // do nothing
        }

        @Override
        public void onImage(Uri image, int width, int height, int i, long positionMs, long jobId)
        {
            if (jobId == mClientId)
            {
                Log.i(TAG, "framestrip w/h/bmppix, frameIdx, positionMs, clientId," +
                     width + "," +
                     height + "," +
                     (width * height) + ", " +
                     (mFromFrameIndex + i) + ", " +
                     positionMs + ", " +
                     jobId
                );

                // Frame i of the job fills zoom slot mFromFrameIndex + i; for example, a job
                // starting at frame 20 puts its frame 3 in slot 23.
                mMediaBar.updateZoomImage(mFromFrameIndex + i, image);
                // Completion is counted by the job-local index, so the absolute slot number does
                // not affect when the listener removes itself.
                if ((i + 1) >= mNumberOfFramesRequested)
                {
                    mActiveListeners.remove(mClientId);
                    mFrameExtractor.unregisterObserver(this);
                }
            }
        }

        @Override
        public void onEnd(int count, long jobId)
        {
        }
    }
}
