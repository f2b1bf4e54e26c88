/*
 * Bound service that turns video frames into image files and looks up source durations. Binding
 * creates one single-thread scheduled executor, so frame extraction and duration jobs run one at a
 * time, and unbinding shuts it down; startJob and requestDuration therefore need a live binding.
 * Frame jobs hand decoded bitmaps to a BitmapListener, which writes each one to a cache folder for
 * its client id and posts onStart, onImage and onEnd to the registered IImageListener observers
 * through a Handler. Durations go back as a local broadcast. Cleanup deletes one client's output,
 * or all cached output, on AsyncTask threads.
 */
package com.torterex.internal.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.torterex.common.GPFileUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.contract.SafeStateObservable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class FrameExtractorService extends Service implements IFrameExtractor
{
    private static final String TAG = FrameExtractorService.class.getSimpleName();

    // intent actions
    public static final String ACTION_CLEANUP_ALL = "com.torterex.internal.service.FrameExtractorService.ACTION_CLEANUP_ALL";
    /**
     * Sent by DurationJob, carrying the source Uri in Intent.EXTRA_STREAM and the duration in
     * milliseconds under EXTRA_DURATION_MS.
     */
    public static final String ACTION_DURATION_RESULT = "com.torterex.internal.service.action.ACTION_DURATION_RESULT";

    public static final String EXTRA_DURATION_MS = "duration_ms";

    // root folder to store any locally extracted images
    private static final String FRAME_EXTRACTOR_CACHE_DIR_ROOT = "gpframeext";

    // main thread handler to respond to main thread
    private static final Handler mHandler = new Handler();

    // local service binder
    public class LocalFrameExtractorBinder extends Binder
    {
        /**
         * Returns the enclosing service instance, so a client that binds in the same process can
         * call it directly through IFrameExtractor.
         */
        public IFrameExtractor getService()
        {
            return FrameExtractorService.this;
        }
    }

    // binder handed to consumers of the service
    private final IBinder mBinder = new LocalFrameExtractorBinder();

    // executor for sequential background jobs
    private ScheduledExecutorService mExecutor;

    // background jobs keyed by id
    private Map<Long, ServiceJobBase> mJobs = new ConcurrentHashMap<>();

    // observers of this service
    private SafeStateObservable<IImageListener> mObservables = new SafeStateObservable<>();

    /**
     * Gives the output folder for one client, e.g. clientId 42 maps to <cacheDir>/gpframeext/42;
     * writeToDisk creates it and cleanupJob deletes it.
     */
    private File getJobOutputDir(long clientId)
    {
        File dirRoot = new File(getCacheDir(), FRAME_EXTRACTOR_CACHE_DIR_ROOT);
        return new File(dirRoot, Long.toString(clientId));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public static final Intent newCleanupAllRequest(Context c)
    {
        return new Intent(c, FrameExtractorService.class).setAction(ACTION_CLEANUP_ALL);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The executor is created on the first bind and reused while it exists; onUnbind sets it
        // back to null, so the next bind builds a fresh one.
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r)
                {
                    return new Thread(r, "gpframeworker");
                }
            });
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.i(TAG, "onUnbind");

        // shutdownNow interrupts the running job and drops the queued ones; the wait below gives
        // the worker up to five seconds to finish before the reference is dropped.
        mExecutor.shutdownNow();
        try {
            boolean cleanExit = mExecutor.awaitTermination(5, TimeUnit.SECONDS);
            Log.i(TAG, "onUnbind: cleanExit, " + cleanExit);
        }
        catch (InterruptedException ex) {
            Log.i(TAG, "onUnbind interrupted");
        }
        mExecutor = null;

        // Returning false means onRebind is not called, so a later client goes through onBind
        // again, which recreates the executor.
        return false;
    }

    @Override
    public void startJob(Uri uri, long startUs, long lengthUs, int count, int width, int height, long clientId, ImageOutputFormat outputFormat, int outputQuality)
    {
        Log.d(TAG, "u/s/l/c/w/h," + uri.toString() + "," + (float) startUs / 1e6 + "," + (float) lengthUs / 1e6 + "," + count + "," + width + "," + height);

        // Each job gets its own listener bound to its client id, output format and quality, so
        // every callback from this job carries this client id.
        ExtractMpegFrames extractor = new ExtractMpegFrames(this, uri, new BitmapListener(clientId, outputFormat, outputQuality));
        ServiceJobBase job = new FrameExtractionJob(mExecutor, clientId, uri, startUs, lengthUs, count, width, height, extractor);
        enqueueJob(job);
    }

    @Override
    public void cleanupJob(long clientId)
    {
        // The job is removed from the map first, so it can't be found again. The cleanup task
        // still runs when no job was registered, and then it only deletes the folder.
        ServiceJobBase job = mJobs.remove(clientId);
        if (job != null) {
            job.cancel();
        }

        // Deletion runs off the calling thread, after the task has waited briefly for the
        // cancelled job.
        new CleanupTask(job, getJobOutputDir(clientId)).execute();
    }

    @Override
    public void requestDuration(Uri uri, Map<String, String> headers)
    {
        // The headers are used only for http(s) sources; see getDurationInternal.
        ServiceJobBase job = new DurationJob(mExecutor, uri, headers);
        enqueueJob(job);
    }

    @Override
    public void registerObserver(IImageListener observer)
    {
        mObservables.registerObserver(observer);
    }

    @Override
    public void unregisterObserver(IImageListener observer)
    {
        mObservables.unregisterObserver(observer);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only ACTION_CLEANUP_ALL is handled; for any other action the service just returns.
        switch (intent.getAction()) {
            case ACTION_CLEANUP_ALL:
                File cacheDir = new File(getCacheDir(), FRAME_EXTRACTOR_CACHE_DIR_ROOT);
                // The whole gpframeext root is deleted on the shared AsyncTask thread pool rather
                // than on the default serial executor.
                new ServiceCleanupAllTask(this, startId,   cacheDir).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver this command.
        return START_NOT_STICKY;
    }

    private void enqueueJob(ServiceJobBase job)
    {
        // The job is registered before execute, so cleanupJob can find it even while it is still
        // queued.
        mJobs.put(job.id(), job);
        job.execute();
    }

    private boolean isHttp(Uri uri)
    {
        String scheme = uri.getScheme();
        // Only the prefix is checked, so both http and https match; a Uri with no scheme counts as
        // local.
        return ((scheme != null) && scheme.startsWith("http"));
    }

    /**
     * Returns the duration in milliseconds, or 0 when the metadata is missing or is not a number;
     * errors thrown by setDataSource are not caught here and reach the caller. Network sources are
     * opened from the string form with the headers, using an empty map when none are given; other
     * sources are opened through this Context.
     */
    private long getDurationInternal(Uri uri, Map<String, String> headers)
    {
        long durationMs = 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        String durationString = "";
        try {
            if (isHttp(uri)) {
                if (headers == null) {
                    headers = new HashMap<>();
                }
                retriever.setDataSource(uri.toString(), headers);
            }
            else {
                retriever.setDataSource(this, uri);
            }

            durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            durationMs = Long.parseLong(durationString);
        }
        catch (NumberFormatException e) {
            Log.w(TAG, "NumberFormatException, " + durationString);
        }
        finally {
            try {
                // release runs whatever happened above, and a failure in release is only logged,
                // so it can't hide the result.
                retriever.release();
            }
            catch (Exception e) {
                Log.w(TAG, "release failed, " + e.getMessage());
            }
        }

        return durationMs;
    }

    /**
     * Encodes one bitmap into the client's folder and names the file by its position, e.g.
     * positionMs 1500 as JPEG gives 1500.jpg; a second frame at the same position overwrites that
     * file. Formats with no CompressFormat, such as BMP, throw IOException before any file is
     * opened.
     */
    @WorkerThread
    private Uri writeToDisk(long clientId, Bitmap bitmap, int bufferIdx, long positionMs, ImageOutputFormat outputFormat, int quality) throws IOException
    {
        Uri u;
        FileOutputStream fos = null;

        try {
            Bitmap.CompressFormat compressFormat = outputFormat.getBitmapFormat();
            if (compressFormat == null) {
                throw new IOException("raw bitmap output not currently supported");
            }

            File outDir = getJobOutputDir(clientId);
            // mkdirs silently does nothing if the directory already exists
            outDir.mkdirs();

            File imageFile = new File(outDir, Long.toString(positionMs) + "." + outputFormat.getExtension());
            fos = new FileOutputStream(imageFile, false);
            bitmap.compress(compressFormat, quality, fos);
            u = Uri.fromFile(imageFile);
        }
        finally {
            // The stream is closed on both success and failure; an error on close is logged, not
            // thrown, so the Uri of a written file is still returned.
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }
        return u;
    }

    private class FrameExtractionJob extends ServiceJobBase
    {
        private final Uri mUri;
        private final long mStartUs;
        private final long mLengthUs;
        private final int mCount;
        private final int mWidth;
        private final int mHeight;
        private final ExtractMpegFrames mExtractor;

        private FrameExtractionJob(ExecutorService executor, long clientId, Uri uri, long startUs, long lengthUs, int count, int width, int height, ExtractMpegFrames extractor)
        {
            super(executor, clientId);
            mUri = uri;
            mStartUs = startUs;
            mLengthUs = lengthUs;
            mCount = count;
            mWidth = width;
            mHeight = height;
            mExtractor = extractor;
        }

        @Override
        public Void call() throws Exception
        {
            long lengthUs = mLengthUs;
            // -1 means up to the end of the source: a duration of 10000 ms with a start of 2000000
            // us gives 10000*1000 - 2000000 = 8000000 us. When no duration is found, the length
            // becomes 0.
            if (lengthUs == -1) {
                long durationMs = getDurationInternal(mUri, null);
                if (durationMs > 0) {
                    lengthUs = durationMs * 1000 - mStartUs;
                }
                else {
                    lengthUs = 0;
                }
            }

            // Runs on the worker thread; the extractor calls back into the BitmapListener that
            // startJob created.
            mExtractor.extract(mStartUs, lengthUs, mCount, mWidth, mHeight);
            return null;
        }
    }


    private class BitmapListener implements ExtractMpegFrames.IBitmapListener
    {
        private final long mClientId;
        private final ImageOutputFormat mOutputFormat;
        private final int mQuality;

        BitmapListener(long clientId, ImageOutputFormat outputFormat, int quality)
        {
            mClientId = clientId;
            mOutputFormat = outputFormat;
            mQuality = quality;
        }

        @Override
        public void onStart(final int frameCount, final int trackIndex)
        {
            // Each callback moves to the Handler's thread. The observers are copied to an array
            // first, so one of them can unregister during delivery without disturbing the loop.
            mHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    for (IImageListener o : mObservables.getObservers().toArray(new IImageListener[0])) {
                        o.onStart(frameCount, trackIndex);
                    }
                }
            });
        }

        @Override
        public void onEnd(final int lastFrameIdx)
        {
            mHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    for (IImageListener o : mObservables.getObservers().toArray(new IImageListener[0])) {
                        o.onEnd(lastFrameIdx, mClientId);
                    }
                }
            });
        }

        @Override
        public void onBitmap(Bitmap bitmap, final int width, final int height, Bitmap.Config bitmapConfig, final int bufferIdx, final long positionMs)
        {
            // Encoding and writing happen on the calling extraction thread; only the notification
            // is posted. On IOException, as with BMP output, the frame is skipped and no onImage
            // is sent for it.
            try {
                final Uri imageUri = writeToDisk(mClientId, bitmap, bufferIdx, positionMs, mOutputFormat, mQuality);

                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        for (IImageListener o : mObservables.getObservers().toArray(new IImageListener[0])) {
                            o.onImage(imageUri, width, height, bufferIdx, positionMs, mClientId);
                        }
                    }
                });
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // asynchronous cleanup of a single job and its output directory
    private static class CleanupTask extends AsyncTask<Void, Void, Void>
    {
        private final ServiceJobBase mJob;
        private final File mJobDir;

        CleanupTask(ServiceJobBase job, File jobDir)
        {
            mJob = job;
            mJobDir = jobDir;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try {
                if (mJob != null) {
                    // Waits up to one second for the cancelled job to wind down; a timeout, a
                    // cancellation or a job error is only logged.
                    mJob.get(1, TimeUnit.SECONDS);
                }
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            finally {
                Log.d(TAG, "delete: " + mJobDir.toString());
                // The folder is deleted in finally, so it goes even when the wait fails.
                GPFileUtil.deleteFile(mJobDir);
            }

            return null;
        }
    }

    /**
     * Looks up a duration on the service's executor and broadcasts it; a missing or unparsable
     * duration is broadcast as 0.
     */
    class DurationJob extends ServiceJobBase
    {
        private final Uri mUri;
        private final Map<String, String> mHeaders;

        DurationJob(ExecutorService executor, Uri uri, Map<String, String> headers)
        {
            super(executor, INVALID_REQUEST_ID);
            mUri = uri;
            mHeaders = headers;
        }

        @Override
        public Void call() throws Exception
        {
            long durationMs = getDurationInternal(mUri, mHeaders);

            Intent updateIntent = new Intent(ACTION_DURATION_RESULT);
            updateIntent.putExtra(Intent.EXTRA_STREAM, mUri);
            updateIntent.putExtra(EXTRA_DURATION_MS, durationMs);

            // LocalBroadcastManager keeps the result inside this app; receivers register for
            // ACTION_DURATION_RESULT.
            LocalBroadcastManager.getInstance(FrameExtractorService.this).sendBroadcast(updateIntent);
            return null;
        }
    }
}
