/*
 * Shared base for the jobs run by MediaClipService: subclasses set the output file and mime type,
 * and complete, called on a worker thread, moves that file into a caller-given directory, waits
 * for the media scanner to index it and broadcasts the resulting Uri through the job status. The
 * service is held only weakly, so once it is collected the insert returns null and removeSelf only
 * logs. removeSelf hands removal back through a shared Handler because removeJob is marked for the
 * main thread.
 */
package com.torterex.internal.service;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.common.GPFileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

/**
 * Base class for jobs run by {@link MediaClipService}
 * 
 *
 */
abstract class MediaClipServiceJobBase extends ServiceJobBase {

    private static final String TAG = MediaClipServiceJobBase.class.getSimpleName();

    /**
     * Created when the class is first loaded, so it posts to the looper of that thread; one
     * instance serves every job.
     */
    protected static final Handler mHandler = new Handler();

    /**
     * A weak reference does not keep the service from being collected; each use checks get() for
     * null.
     */
    private final WeakReference<MediaClipService> mServiceRef;

    protected final IMediaClipServiceJobStatus mJobStatus;

    protected final BlockingFrameExtractorBinder mFrameExtractorBinder;

    /**
     * Left null by this class; complete throws IOException unless a subclass has set it to an
     * existing file and also set mOutputMimeType.
     */
    protected File mOutputFile;

    protected String mOutputMimeType;

    protected final File mOutputDir; // working directory of the job

    MediaClipServiceJobBase(MediaClipService service, ExecutorService executor, long id,
            BlockingFrameExtractorBinder frameExtractorBinder,
            IMediaClipServiceJobStatus jobStatus, File outputDir) {
        super(executor, id);
        mServiceRef = new WeakReference<MediaClipService>(service);
        mJobStatus = jobStatus;
        mFrameExtractorBinder = frameExtractorBinder;
        mOutputDir = outputDir;
    }

    /**
     * WARNING: Call on worker thread
     * 
     * @param outputFile
     * @param mimeType
     * @return Uri of inserted uri
     */
    @WorkerThread
    protected Uri blockingInsertIntoMediaStore(File outputFile, String mimeType)
            throws InterruptedException {
        Uri result = null;
        MediaClipService service = mServiceRef.get();
        if (service == null) {
            Log.w(TAG, "null context");
        } else {
            // A local holder lets the anonymous listener, which can only capture final locals,
            // hand the Uri back from the scanner's callback thread.
            final class UriHolder {
                Uri uri;
            }
            final UriHolder uriHolder = new UriHolder();
            final ConditionVariable scanCompleteCondition = new ConditionVariable();
            String[] paths = new String[] {
                outputFile.getAbsolutePath()
            };
            String[] mimeTypes = new String[] {
                mimeType
            };
            MediaScannerConnection.scanFile(service, paths, mimeTypes,
                    new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    uriHolder.uri = uri;
                    scanCompleteCondition.open();
                }

            });
            // Blocks with no timeout until onScanCompleted opens the condition, which is why this
            // must not run on the main thread.
            scanCompleteCondition.block();

            result = uriHolder.uri;
        }

        return result;
    }

    /**
     * WARNING: call on worker thread<br>
     * move output file to saveToDirUri, insert into media store and notify completion
     * 
     * @param saveToDirUri
     */
    @WorkerThread
    public void complete(Uri saveToDirUri) throws InterruptedException, IOException {
        if (mOutputFile == null || !mOutputFile.exists() || TextUtils.isEmpty(mOutputMimeType)) {
            throw new IOException("output file error");
        }

        // move outputFile to destDir
        File destDir = new File(saveToDirUri.getPath());
        destDir.mkdirs();
        File destFile = new File(destDir, mOutputFile.getName());
        // After the move, mOutputFile still holds the old path, which the log below prints next to
        // the new one.
        GPFileUtil.rename(mOutputFile, destFile);

        Log.i(TAG, "complete: renamed: old/new:");
        Log.i(TAG, mOutputFile.getAbsolutePath());
        Log.i(TAG, destFile.getAbsolutePath());

        // May be null when the service is gone or the scanner reports no Uri; completion is still
        // broadcast with it.
        Uri inserted = blockingInsertIntoMediaStore(destFile, mOutputMimeType);
        mJobStatus.notifyCompletion(id(), inserted, mOutputMimeType);
    }

    @WorkerThread
    protected void removeSelf() {
        // removeJob cancels the job and starts a CleanupTask, so it is posted rather than called
        // on this worker thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                MediaClipService service = mServiceRef.get();
                if (service == null) {
                    Log.w(TAG, "null service");
                } else {
                    service.removeJob(id());
                }
            }
        });
    }
}
