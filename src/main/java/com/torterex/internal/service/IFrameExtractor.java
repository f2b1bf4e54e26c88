/*
 * Contract of the frame extractor: start a frame job for a client id, clean up that id's output,
 * ask for a source duration, and register IImageListener observers for the results. EMPTY does
 * nothing at all and never calls an observer, so it can stand in where no service is bound.
 */
package com.torterex.internal.service;

import android.net.Uri;

import com.torterex.wsdk.domain.contract.IObservable;

import java.util.Map;

public interface IFrameExtractor extends IObservable<IImageListener>
{
    public static final int SAMPLE_SOURCE_TRACK_INDEX_FIRST_VIDEO = -1;

    /**
     * startUs and lengthUs are in microseconds, and FrameExtractorService treats a lengthUs of -1
     * as up to the end of the source.
     */
    void startJob(Uri uri, long startUs, long lengthUs, int count, int width, int height, long clientId, ImageOutputFormat outputFormat, int outputQuality);

    void cleanupJob(long jobId);

    void requestDuration(Uri uri, Map<String, String> headers);

    IFrameExtractor EMPTY = new IFrameExtractor()
    {
        @Override
        public void registerObserver(IImageListener observer)
        {

        }

        @Override
        public void unregisterObserver(IImageListener observer)
        {

        }

        @Override
        public void requestDuration(Uri uri, Map<String, String> headers)
        {

        }

        @Override
        public void startJob(Uri uri, long startUs, long lengthUs, int count, int width, int height, long clientId, ImageOutputFormat outputFormat, int outputQuality)
        {

        }

        @Override
        public void cleanupJob(long jobId)
        {

        }
    };
}
