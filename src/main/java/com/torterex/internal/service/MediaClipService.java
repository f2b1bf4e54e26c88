package com.torterex.internal.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.MainThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torterex.common.GPFileUtil;
import com.torterex.common.VersionUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Service for making a clip from a source video. Different operations can be queued as a job. Each client request will
 * have an unique requestId, with which the internal job can be canceled.
 * </p>
 * To trigger the service use intent action:<br>
 * < {@value #ACTION_START_REQUEST} > &nbsp; start a new clip job. You need to pass requestId, output mime-type, start
 * time and length. The new clip is reported by a broadcast with action {@value #ACTION_CLIP_COMPLETION}. Video clips
 * are supported on Jellybean 4.3 and above.<br>
 * < {@value #ACTION_QUERY_REQUEST} > &nbsp; query job status, with requestId.<br>
 * < {@value #ACTION_CANCEL_REQUEST} > &nbsp; cancel specific outstanding request, with requestId.<br>
 * < {@value #ACTION_COMPLETE_REQUEST} > &nbsp; move the output of the request to the given directory, insert it into
 * the media store and release the resources used for processing.<br>
 * < {@value #ACTION_CLEANUP_ALL} > &nbsp; cleanup all resources used by the service in its cache directory.
 *
 */
public class MediaClipService extends Service {

    private static final String TAG = MediaClipService.class.getSimpleName();

    private final BlockingFrameExtractorBinder mFrameExtractorBinder = new BlockingFrameExtractorBinder();

    /**
     * Value that denotes clipping the entire source.
     */
    public static final long ENTIRE_LENGTH_MS = -1;

    /**
     * Trigger the service to start a new clip job.
     */
    public static final String ACTION_START_REQUEST = "com.torterex.internal.service.MediaClipService.ACTION_START_REQUEST";

    /**
     * Trigger the service to query the job status.
     */
    public static final String ACTION_QUERY_REQUEST = "com.torterex.internal.service.MediaClipService.ACTION_QUERY_REQUEST";

    /**
     * Trigger the service to cancel the job.
     */
    public static final String ACTION_CANCEL_REQUEST = "com.torterex.internal.service.MediaClipService.ACTION_CANCEL_REQUEST";

    /**
     * Trigger the service to complete the request. After the client is done with the clip extracted from service, the
     * service will release the resources used for processing.
     */
    public static final String ACTION_COMPLETE_REQUEST = "com.torterex.internal.service.MediaClipService.ACTION_COMPLETE_REQUEST";

    /**
     * Trigger the service to cleanup all resources used by the service in its cache directory.
     */
    public static final String ACTION_CLEANUP_ALL = "com.torterex.internal.service.MediaClipService.ACTION_CLEANUP_ALL";

    /**
     * Broadcast action to clients with the status of the job.
     */
    public static final String ACTION_CLIP_STATUS = "com.torterex.internal.service.MediaClipService.ACTION_CLIP_STATUS";

    /**
     * Broadcast action to clients when clip extraction is completed. Use {@link Intent#EXTRA_STREAM} to access the
     * media store uri of the output.
     */
    public static final String ACTION_CLIP_COMPLETION = "com.torterex.internal.service.MediaClipService.ACTION_CLIP_COMPLETION";

    /**
     * Intent extra: the request Id.
     */
    public static final String EXTRA_REQUEST_ID = "request_id";

    /**
     * Intent extra: state of the request.
     */
    public static final String EXTRA_STATE = "state";

    /**
     * Intent extra: start time with unit ms.
     */
    public static final String EXTRA_START_TIME_MS = "start_time_ms";

    /**
     * Intent extra: length with unit ms.
     */
    public static final String EXTRA_LENGTH_MS = "length_ms";

    /**
     * Intent extra: the period in unit ms at which the service broadcasts progress updates. By default, 0, no progress
     * updates.
     */
    public static final String EXTRA_PROGRESS_PERIOD_MS = "progress_period_ms";

    /**
     * Intent extra: elapsed time that the service has been processing the request when the broadcast of
     * {@value #ACTION_CLIP_STATUS} is sent.
     */
    public static final String EXTRA_ELAPSED_TIME_MS = "elapsed_time_ms";

    /**
     * Intent extra: the time that has been processed by the service when the broadcast of {@value #ACTION_CLIP_STATUS}
     * is sent.
     */
    public static final String EXTRA_OUTPUT_MS = "output_ms";

    /**
     * Intent extra: the width of the processed bitmap for broadcasting progress.
     */
    public static final String EXTRA_PROGRESS_WIDTH = "progress_width";

    /**
     * Intent extra: the height of the processed bitmap for broadcasting progress.
     */
    public static final String EXTRA_PROGRESS_HEIGHT = "progress_height";

    /**
     * Intent extra: the config of the processed bitmap for broadcasting progress.
     */
    public static final String EXTRA_PROGRESS_BITMAP_CONFIG = "progress_bitmap_config";

    /**
     * Intent extra: image URI for broadcasting progress.
     */
    public static final String EXTRA_PROGRESS_SOURCE_URI = "progress_source_uri";

    /**
     * Intent extra: an error message all clients of the broadcast.
     */
    public static final String EXTRA_ERROR_MSG = "error_msg";

    /**
     * Intent extra: output mimetype
     */
    public static final String EXTRA_OUTPUT_MIME_TYPE = "output_mime_type";

    /**
     * Intent extra: output number of images
     */
    public static final String EXTRA_IMAGE_COUNT = "image_count";

    /**
     * Intent extra: output image width
     */
    public static final String EXTRA_IMAGE_WIDTH = "image_width";

    /**
     * Intent extra: output image height
     */
    public static final String EXTRA_IMAGE_HEIGHT = "image_height";

    /**
     * Request is invalid.
     */
    public static final long INVALID_REQUEST = -1;

    private static final String CLIP_DIR_NAME = "gpmediaclip";

    private Map<Long, MediaClipServiceJobBase> mJobs = new ConcurrentHashMap<Long, MediaClipServiceJobBase>();

    private ExecutorService mExecutor;

    private JobStatus mJobStatus;

    /**
     * Factory method for video clip request
     * 
     * @param context
     * @param clipSourceUri
     * @param startTimeMs
     * @param lengthMs
     * @param progressSourceUri
     * @param progressWidth
     * @param progressHeight
     * @param progressPeriodMs
     * @return
     */
    public static StartClipRequest newVideoClipRequest(Context context, Uri clipSourceUri, long startTimeMs,
            long lengthMs, Uri progressSourceUri,
            int progressWidth, int progressHeight, long progressPeriodMs) {
        // Video output is always MP4. Pass ENTIRE_LENGTH_MS as lengthMs to clip from startTimeMs
        // to the end of the source.
        return new ClipRequestBuilder(context, clipSourceUri, startTimeMs,
                MediaClipOutputFormat.MP4)
                .setProgressSourceUri(progressSourceUri)
                .setProgressWidth(progressWidth)
                .setProgressHeight(progressHeight)
                .setProgressPeriodMs(progressPeriodMs)
                .setLength(lengthMs)
                .build();
    }

    /**
     * Factory method for image clip request
     * 
     * @param context
     * @param clipSourceUri
     * @param timeMs
     * @param format
     * @return
     */
    public static StartClipRequest newImageClipRequest(Context context, Uri clipSourceUri, long timeMs,
            MediaClipOutputFormat format) {
        // Only formats whose MIME type starts with "image" are accepted, such as image/jpeg. Other
        // types throw before any intent is built.
        if (!format.getMimeType().startsWith("image")) {
            throw new IllegalArgumentException("invalid mime-type for image," + format.getMimeType());
        }
        // A length of 0 marks a single point in time, not a span.
        return new ClipRequestBuilder(context, clipSourceUri, timeMs, format).setLength(0).build();
    }

    /**
     * Factory method for getting an intent for use with {@link #startService(Intent)}.
     * 
     * @param context
     * @param requestId
     * @param directoryUri the directory of where the output file will be moved to.
     */
    public static Intent newCompleteRequest(Context context, long requestId, Uri directoryUri) {
        return new Intent(ACTION_COMPLETE_REQUEST, null, context,
                MediaClipService.class)
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .putExtra(Intent.EXTRA_STREAM, directoryUri);
    }

    /**
     * Factory method for getting an intent for use with {@link #startService(Intent)} for canceling previous request.
     * 
     * @param context
     * @param requestId
     */
    public static Intent newCancelRequest(Context context, long requestId) {
        Intent i = new Intent(context, MediaClipService.class);
        i.setAction(ACTION_CANCEL_REQUEST);
        i.putExtra(EXTRA_REQUEST_ID, requestId);
        return i;
    }

    /**
     * Factory method for getting an intent for use with {@link #startService(Intent)} for querying request state.
     * 
     * @param context
     * @param requestId
     */
    public static Intent newQueryRequest(Context context, long requestId) {
        Intent i = new Intent(context, MediaClipService.class);
        i.setAction(ACTION_QUERY_REQUEST);
        i.putExtra(EXTRA_REQUEST_ID, requestId);
        return i;
    }

    /**
     * Factory method for getting an intent for use with {@link #startService(Intent)}.
     * 
     * @param context
     */
    public static final Intent newCleanupAllRequest(Context context) {
        return new Intent(context, MediaClipService.class)
                .setAction(MediaClipService.ACTION_CLEANUP_ALL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        // The executor is created on the first command only and has one thread, so tasks run one
        // at a time in submission order. The bind task is submitted first and therefore finishes
        // before any clip job queued later on this executor starts.
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "gpmediaclipworker");
                }
            });
            // worker thread bind the service to create IFrameExtractor
            mExecutor.submit(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    mFrameExtractorBinder.bind(MediaClipService.this);
                    return null;
                }
            });
        }

        if (mJobStatus == null) {
            mJobStatus = new JobStatus(LocalBroadcastManager.getInstance(this));
        }

        // all actions has requestId extra, except cleanup all
        final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A missing id reads as 0. Clients never send 0 because ids come from elapsedRealtime, so
        // 0 is treated as invalid below.
        final long requestId = intent.getLongExtra(EXTRA_REQUEST_ID, 0);
        switch (intent.getAction()) {

            case ACTION_START_REQUEST:
                // No removeJob here, because no job can exist under id 0.
                if (requestId == 0) {
                    mJobStatus.notifyError(requestId, "ACTION_START_REQUEST: invalid EXTRA_REQUEST_ID");
                    break;
                }

                // all start clip request needs EXTRA_OUTPUT_MIME_TYPE
                String mimeType = intent.getStringExtra(EXTRA_OUTPUT_MIME_TYPE);
                if (mimeType == null) {
                    mJobStatus.notifyError(requestId,
                            "ACTION_START_REQUEST: invalid mime-type");
                    // removeJob deletes any output directory left under this id, even though no
                    // job was started.
                    removeJob(requestId);
                    break;
                }

                long startTimeMs = intent.getLongExtra(EXTRA_START_TIME_MS, 0); // use default value 0
                long lengthMs = intent.getLongExtra(EXTRA_LENGTH_MS, ENTIRE_LENGTH_MS);

                // The video type is checked before the image type. A type that neither accepts is
                // rejected with an error, and any directory under this id is cleaned.
                if (VideoClipJob.SupportedOutputFormat.isSupportedMimeType(mimeType)) {
                    Uri progressUri = intent.getParcelableExtra(EXTRA_PROGRESS_SOURCE_URI);
                    int progressWidth = intent.getIntExtra(EXTRA_PROGRESS_WIDTH, 0); // use default value 0
                    int progressHeight = intent.getIntExtra(EXTRA_PROGRESS_HEIGHT, 0);
                    long progressPeriodMs = intent.getLongExtra(EXTRA_PROGRESS_PERIOD_MS, 0); // by default, no progress
                    startVideoClipJob(requestId, uri, startTimeMs, lengthMs, progressUri, progressWidth,
                            progressHeight, progressPeriodMs);
                } else if (ImageOutputFormat.isSupportedMimeType(mimeType)) {
                    int count = intent.getIntExtra(EXTRA_IMAGE_COUNT, 1); // one image
                    int width = intent.getIntExtra(EXTRA_IMAGE_WIDTH, 0); // use default value 0
                    int height = intent.getIntExtra(EXTRA_IMAGE_HEIGHT, 0);
                    startImageClipJob(requestId, uri, mimeType, startTimeMs, lengthMs, count, width, height);
                } else {
                    mJobStatus.notifyError(requestId,
                            "ACTION_START_REQUEST: invalid EXTRA_OUTPUT_MIME_TYPE, " + mimeType);
                    removeJob(requestId);
                }

                break;

            case ACTION_COMPLETE_REQUEST:
                final StringBuffer errorStr = new StringBuffer();
                // complete() blocks on a file move and a media scanner callback, so it runs in the
                // background. onPostExecute returns to the main thread, where removeJob and
                // stopSelfResult must run.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            MediaClipServiceJobBase job = mJobs.get(requestId);
                            if (job == null) {
                                errorStr.append("ACTION_COMPLETE_REQUEST: invalid EXTRA_REQUEST_ID");
                            } else {
                                job.complete(uri);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorStr.append(e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void v) {
                        if (errorStr.length() > 0) {
                            mJobStatus.notifyError(requestId, errorStr.toString());
                        }
                        Log.d(TAG, "complete: remove request, " + requestId);
                        // The job is removed and its directory cleaned even when completion
                        // failed. A second complete request for the same id gets an invalid-id
                        // error.
                        removeJob(requestId);
                        maybeStopService(startId);
                    }
                }.execute();
                break;

            case ACTION_CANCEL_REQUEST:
                // it is fine to remove the item from job list immediately
                ServiceJobBase jobToCancel = removeJob(requestId);

                if (jobToCancel == null) {
                    mJobStatus.notifyError(requestId, "ACTION_CANCEL_REQUEST: invalid EXTRA_REQUEST_ID");
                } else {
                    Log.d(TAG, "canceling reqId,"
                            + jobToCancel);
                    mJobStatus.notifyProgress(requestId, IMediaClipServiceJobStatus.STATE_CANCELLING);
                    maybeStopService(startId);
                }
                break;

            case ACTION_CLEANUP_ALL:
                final File cacheDir = new File(getCacheDir(), CLIP_DIR_NAME);
                // Runs on the thread pool, not the default serial executor, so it does not wait
                // behind pending CleanupTask work.
                new ServiceCleanupAllTask(this, startId, cacheDir).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Void[] {});
                break;

            case ACTION_QUERY_REQUEST:
                // query and broadcast status
                broadcastJobStatus(requestId);
                break;

        }

        // A killed service is not restarted. Jobs in progress are lost, and clients must send
        // their requests again.
        return START_NOT_STICKY;
    }

    /**
     * A service is not stopped if any command is being handled or a job is scheduled
     * 
     * @param startId
     */
    @MainThread
    private void maybeStopService(int startId) {
        if (mJobs.isEmpty()) {
            // stopSelfResult stops the service only if startId is the most recent start id. A
            // command that arrived later keeps the service running until that command calls this
            // again.
            boolean willBeStopped = stopSelfResult(startId);
            Log.d(TAG, "willBeStopped," + willBeStopped);
        }
    }

    @MainThread
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        // Jobs are canceled before the executor is shut down. shutdownNow interrupts the worker
        // thread and discards queued jobs.
        for (MediaClipServiceJobBase item : mJobs.values()) {
            item.cancel();
        }
        mExecutor.shutdownNow();

        // Unbinding last means cancelled jobs may still reach the extractor while they stop.
        mFrameExtractorBinder.unbind(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // start service only
    }

    /**
     * job output dir is in the format of "/cacheDir/gpmediaclip/requestId", so it can be batch removed
     */
    private File getJobOutputDir(long requestId) {
        // For example, requestId 123456 maps to <cacheDir>/gpmediaclip/123456. ACTION_CLEANUP_ALL
        // deletes the whole gpmediaclip directory.
        File clipRoot = new File(getCacheDir(), CLIP_DIR_NAME);
        return new File(clipRoot, Long.toString(requestId));
    }

    @MainThread
    private long startVideoClipJob(long requestId, Uri uri, long start, long length,
            Uri progressUri, int progressWidth,
            int progressHeight, long progressPeriodMs) {
        Log.d(TAG, "startVideoClipJob");
        long id = INVALID_REQUEST;

        // Video clips need Android 4.3 or later. On older releases an error is broadcast, no job
        // is queued, and the returned id is -1.
        if (VersionUtil.hasJellyBeanMR2()) {
            long startTimeUs = start * 1000;
            // Converts milliseconds to microseconds, for example 1500 ms becomes 1,500,000 us. The
            // value -1 is passed through unchanged so that it still means the entire source.
            long lengthUs = (length != MediaClipService.ENTIRE_LENGTH_MS ? length * 1000 : MediaClipService.ENTIRE_LENGTH_MS);
            File outputDir = getJobOutputDir(requestId);
            VideoClipJob.Builder builder = new VideoClipJob.Builder(this, mExecutor, requestId, mFrameExtractorBinder,
                    uri, startTimeUs, lengthUs, mJobStatus, outputDir);
            builder.setProgressSourceUri(progressUri)
                    .setProgressDimensions(progressWidth, progressHeight)
                    .setProgressPeriodUs(progressPeriodMs * 1000);
            VideoClipJob job = builder.build();
            enqueueJob(job);
            id = job.id();
        } else {
            mJobStatus.notifyError(requestId,
                    "Clip feature only supported on JellyBean 4.3 and above");
        }
        return id;
    }

    private void enqueueJob(MediaClipServiceJobBase job) {
        mJobs.put(job.id(), job);
        job.execute();
    }

    @MainThread
    private long startImageClipJob(long requestId, Uri uri, String mimeType, long timeMs, long lengthMs, int count,
            int width, int height) {
        Log.d(TAG, "startImageClipJob");
        File outputDir = getJobOutputDir(requestId);
        MediaClipServiceJobBase job = new ImageClipJob(this, mExecutor, requestId, mFrameExtractorBinder,
                uri, mimeType, timeMs * 1000, lengthMs * 1000, count, width,
                height, mJobStatus, outputDir);
        enqueueJob(job);
        return job.id();
    }

    @MainThread
    ServiceJobBase removeJob(long requestId) {
        // The id may already have been removed by cancel, by complete or by the job itself through
        // removeSelf. A missing job is not an error here, and the cleanup below still runs so that
        // the job directory is deleted in every case.
        ServiceJobBase job = mJobs.remove(requestId); // job could already be removed

        if (job != null) {
            job.cancel();
        }
        // Cleanup waits for the job, asks the frame extractor to drop per-request state and
        // deletes the job directory. It runs off the main thread because it can block for up to
        // one second.
        new CleanupTask(requestId, job, mFrameExtractorBinder, getJobOutputDir(requestId))
                .execute();

        return job;
    }

    @MainThread
    private void broadcastJobStatus(long requestId) {
        ServiceJobBase job = mJobs.get(requestId);
        if (job == null) {
            mJobStatus.notifyError(requestId, "invalid EXTRA_REQUEST_ID");
        }
    }

    private static class CleanupTask extends AsyncTask<Void, Void, Void> {

        private final long mRequestId;

        private final ServiceJobBase mJob;

        private final BlockingFrameExtractorBinder mFrameExtractorBinder;

        private final File mJobDir;

        CleanupTask(long requestId, ServiceJobBase job, BlockingFrameExtractorBinder frameExtractorBinder, File jobDir) {
            mRequestId = requestId;
            mFrameExtractorBinder = frameExtractorBinder;

            mJob = job;
            mJobDir = jobDir;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mJob != null) {
                    // Waits at most one second for the job to end. A timeout, job failure or
                    // cancellation is caught here, so the extractor still drops the request's
                    // frames, and the directory is deleted in finally anyway.
                    try {
                        mJob.get(1, TimeUnit.SECONDS);
                    } catch (ExecutionException | TimeoutException | CancellationException e) {
                        e.printStackTrace();
                    }
                }

                // The extractor is null if the bind has not completed, and then only the directory
                // is removed.
                IFrameExtractor extractor = mFrameExtractorBinder.getFrameExtractor();
                if (extractor != null) {
                    extractor.cleanupJob(mRequestId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Log.d(TAG, "delete: " + mJobDir.toString());
                GPFileUtil.deleteFile(mJobDir);
            }
            return null;
        }

    }

    /**
     * Broadcasts are sent through LocalBroadcastManager, so only receivers in this process get
     * them. State 4 means error and state 5 means canceled.
     */
    private static class JobStatus implements IMediaClipServiceJobStatus {

        private final LocalBroadcastManager mBroadcastManager;

        /**
         * Ref to the {@link LocalBroadcastManager} of the {@link Context} that created this object.
         */
        JobStatus(LocalBroadcastManager broadcastManager) {
            mBroadcastManager = broadcastManager;
        }

        @Override
        public void notifyProgress(long id, int state) {
            Intent i = new Intent(ACTION_CLIP_STATUS);
            i.putExtra(EXTRA_REQUEST_ID, id);
            i.putExtra(EXTRA_STATE, state);

            mBroadcastManager.sendBroadcast(i);
        }

        @Override
        public void notifyProgress(long id, int state, long elapsedTimeMs, long lengthMs, long outputMs) {
            Intent i = new Intent(ACTION_CLIP_STATUS);
            i.putExtra(EXTRA_REQUEST_ID, id);
            i.putExtra(EXTRA_STATE, state);
            i.putExtra(EXTRA_ELAPSED_TIME_MS, elapsedTimeMs);
            i.putExtra(EXTRA_LENGTH_MS, lengthMs);
            i.putExtra(EXTRA_OUTPUT_MS, outputMs);

            mBroadcastManager.sendBroadcast(i);
        }

        @Override
        public void notifyCompletion(long id, Uri inserted, String mimeType) {
            Intent i = new Intent(ACTION_CLIP_COMPLETION);
            i.putExtra(EXTRA_REQUEST_ID, id);
            i.putExtra(Intent.EXTRA_STREAM, inserted);
            // Setting the MIME type lets receivers filter completion broadcasts by type, for
            // example with an intent filter that declares a data type.
            i.setType(mimeType);

            mBroadcastManager.sendBroadcast(i);
        }

        @Override
        public void notifyError(long id, String error) {
            Intent i = new Intent(ACTION_CLIP_STATUS);
            i.putExtra(EXTRA_REQUEST_ID, id);
            i.putExtra(EXTRA_STATE, STATE_FAIL);
            i.putExtra(EXTRA_ERROR_MSG, error);

            mBroadcastManager.sendBroadcast(i);
        }
    }

    public static class StartClipRequest {

        private final long mRequestId;

        private final Intent mIntent;

        public StartClipRequest(Intent intent) {
            // The id is milliseconds since boot. It is nonzero in practice, so it passes the
            // service's check for id 0.
            mRequestId = SystemClock.elapsedRealtime();
            mIntent = intent;
        }

        public Intent getIntent() {
            return mIntent;
        }

        public long getRequestId() {
            return mRequestId;
        }
    }

    /*
     * Clip request builder with defaults
     */
    static class ClipRequestBuilder {

        final Context context;

        final Uri clipSourceUri;

        final long startMs;

        final MediaClipOutputFormat outputFormat;

        long lengthMs = ENTIRE_LENGTH_MS;

        int outputWidth = 0;

        int outputHeight = 0;

        /**
         * The service also reads a missing count as one image.
         */
        int outputFrameCount = 1;

        // default no progress uri
        Uri progressSourceUri;

        int progressWidth;

        int progressHeight;

        long progressPeriodMs;

        ClipRequestBuilder(Context context, Uri clipSourceUri, long startMs, MediaClipOutputFormat outputFormat) {
            this.context = context;
            this.clipSourceUri = clipSourceUri;
            this.startMs = startMs;
            this.outputFormat = outputFormat;
        }

        ClipRequestBuilder setLength(long lengthMs) {
            this.lengthMs = lengthMs;
            return this;
        }

        ClipRequestBuilder setOutputWidth(int width) {
            outputWidth = width;
            return this;
        }

        ClipRequestBuilder setOutputHeight(int height) {
            outputHeight = height;
            return this;
        }

        ClipRequestBuilder setOutputFrameCount(int count) {
            outputFrameCount = count;
            return this;
        }

        ClipRequestBuilder setProgressSourceUri(Uri uri) {
            progressSourceUri = uri;
            return this;
        }

        ClipRequestBuilder setProgressWidth(int width) {
            progressWidth = width;
            return this;
        }

        ClipRequestBuilder setProgressHeight(int height) {
            progressHeight = height;
            return this;
        }

        ClipRequestBuilder setProgressPeriodMs(long ms) {
            progressPeriodMs = ms;
            return this;
        }

        StartClipRequest build() {
            Intent i = new Intent(ACTION_START_REQUEST, null, context, MediaClipService.class);
            // The request is created before the extras are added, so that its id can be put into
            // the intent.
            StartClipRequest request = new StartClipRequest(i);
            i.putExtra(Intent.EXTRA_STREAM, clipSourceUri)
                    .putExtra(MediaClipService.EXTRA_OUTPUT_MIME_TYPE, outputFormat.getMimeType())
                    .putExtra(MediaClipService.EXTRA_REQUEST_ID, request.getRequestId())
                    .putExtra(MediaClipService.EXTRA_LENGTH_MS, lengthMs)
                    .putExtra(MediaClipService.EXTRA_START_TIME_MS, startMs)
                    .putExtra(MediaClipService.EXTRA_IMAGE_WIDTH, outputWidth)
                    .putExtra(MediaClipService.EXTRA_IMAGE_HEIGHT, outputHeight)
                    .putExtra(MediaClipService.EXTRA_IMAGE_COUNT, outputFrameCount);
            // Progress extras are sent only when a progress source is set. Otherwise the service
            // reads its defaults of 0, and no progress updates are sent.
            if (progressSourceUri != null) {
                i.putExtra(MediaClipService.EXTRA_PROGRESS_SOURCE_URI, progressSourceUri)
                        .putExtra(MediaClipService.EXTRA_PROGRESS_WIDTH, progressWidth)
                        .putExtra(MediaClipService.EXTRA_PROGRESS_HEIGHT, progressHeight)
                        .putExtra(MediaClipService.EXTRA_PROGRESS_PERIOD_MS, progressPeriodMs);
            }

            return request;
        }
    }

}
