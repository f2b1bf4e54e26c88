/*
 * An Android service, driven by start intents, that enqueues, cancels, starts and stops uploads of
 * media files. Starting reads a user's active uploads and creates a single-thread executor. It
 * submits one Callable per valid upload, and each Callable builds a chain of actions whose success
 * and failure ends write the final status through the cloud media gateway. Two loaders report
 * canceled and submitted uploads, so running futures can be canceled and new uploads submitted
 * while the service runs. A task counter covers start commands and submitted tasks, and the
 * service stops itself when it reaches zero. A single shared stop flag lets the chain steps
 * abandon work on stop or cancel.
 */
package com.torterex.smarty.service.upload;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.torterex.android.action.IChainAction;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaStoreHelper;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.cloud.QueuedUpload;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.service.upload.loader.UploadLoader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MediaUploadService extends Service implements Loader.OnLoadCompleteListener<List<QueuedUpload>>, IStatusUpdater {

    /**
     * Loader ids used by onLoadComplete to tell the two loaders' results apart.
     */
    private static final int LOADER_ID_CANCELED = 0;
    private static final int LOADER_ID_SUBMITTED = 1;
    /**
     * 5,242,880 bytes is 5 × 1024 × 1024; it is sent as the part size when a direct upload is
     * created.
     */
    public static final int PART_SIZE = 5_242_880;
    public static final String MEDIUM_FORMAT_SOURCE = "source";
    public static final String CONTENT_SOURCE = "mobile_android";
    public static final String CONTENT_TYPE = "UGC";
    /**
     * Intent actions matched in onStartCommand; an intent with any other action, or with no
     * action, only counts and completes a task.
     */
    public final static String ACTION_ENQUEUE_UPLOAD = "action_enqueue_upload";
    public final static String ACTION_CANCEL_UPLOAD = "action_cancel_upload";
    public final static String ACTION_START_UPLOADER = "action_start_uploader";
    public final static String ACTION_STOP_UPLOADER = "action_stop_uploader";

    /**
     * Single-threaded, so uploads run one after another; it stays null until a start command finds
     * uploads to run.
     */
    private ExecutorService mUploader;
    /**
     * Counts start commands in progress plus submitted upload tasks not yet finished or canceled;
     * reaching zero shuts the executor down and stops the service.
     */
    private AtomicInteger mTaskCount = new AtomicInteger(0);
    /**
     * One flag shared by every chain, which is possible because only one task runs at a time; each
     * task clears it when it begins.
     */
    private AtomicBoolean mCurrentTaskStopped = new AtomicBoolean(false);
    /**
     * Holds the key of the task most recently begun, so a cancel can tell whether it hit the
     * running task.
     */
    private AtomicReference<String> mLastStartedTaskKey= new AtomicReference<>("");
    /**
     * Keys are the user id followed directly by the media URI string, the same form used in
     * submitTask, the Callable and onLoadComplete.
     */
    private Map<String, Future<UploadStatus>> mFutureMap = new ConcurrentHashMap<>();
    private UploadLoader mCanceledLoader;
    private UploadLoader mSubmittedLoader;
    private AccountManagerHelper mAccountManagerHelper = null;
    private CloudMediaGateway mGateway = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Counting the command first keeps the count above zero while tasks are submitted. For
        // example, starting with two uploads goes 1, then 3 after both submits, then 2 after
        // taskDone; each finished task lowers it by one.
        mTaskCount.incrementAndGet();

        //A sticky restart may deliver a null intent
        String action = intent != null ? intent.getAction() : null;
        String goProUserId;
        Uri appRollMediaUrl;
        if (TextUtils.equals(action, ACTION_ENQUEUE_UPLOAD)) {
            goProUserId = intent.getStringExtra(getString(R.string
                    .media_upload_service_key_gopro_user_id));
            appRollMediaUrl = intent.getParcelableExtra(getString(R.string
                    .media_upload_service_key_app_roll_media_uri));
            if (appRollMediaUrl != null && goProUserId != null && !goProUserId.isEmpty()) {
                // Enqueueing only records the upload through the gateway; no executor is started
                // here.
                getCloudMediaGateway().enqueueUpload(goProUserId, appRollMediaUrl);
                Log.d("UPLOAD","UPLOAD QUEUED.");
            }
        } else if (TextUtils.equals(action, ACTION_CANCEL_UPLOAD)) {
            goProUserId = intent.getStringExtra(getString(R.string
                    .media_upload_service_key_gopro_user_id));
            appRollMediaUrl = intent.getParcelableExtra(getString(R.string
                    .media_upload_service_key_app_roll_media_uri));
            if (appRollMediaUrl != null && goProUserId != null && !goProUserId.isEmpty()) {
                // Only the stored status changes here; a running or queued future is canceled in
                // onLoadComplete, from the CANCELED loader's data.
                getCloudMediaGateway().updateUploadStatus(goProUserId, appRollMediaUrl, QueuedUpload
                        .Status.CANCELED);
                Log.d("UPLOAD","UPLOAD CANCELED.");
            }
        } else if (TextUtils.equals(action, ACTION_START_UPLOADER)) {
            //Only create an executor if none is running yet
            if (mUploader == null || mUploader.isShutdown()) {
                goProUserId = intent.getStringExtra(getString(R.string
                        .media_upload_service_key_gopro_user_id));
                if (goProUserId != null && !goProUserId.isEmpty()) {
                    // Cleanup and re-queuing of SUBMITTED uploads come before the read below, so
                    // the list includes uploads that were just queued.
                    getCloudMediaGateway().cleanUpUploads();
                    //We queue up all the SUBMITTED uploads of this user
                    getCloudMediaGateway().queueSubmittedUploads(goProUserId);

                    List<QueuedUpload> listOfUploadsToSubmit = getCloudMediaGateway().getActiveUploadsByUser
                            (goProUserId);

                    //Nothing more to do if there are no uploads queued up
                    if (!listOfUploadsToSubmit.isEmpty()) {
                        // The loaders are started before the first submit, and the executor exists
                        // before them, so LOADER_ID_SUBMITTED results can be submitted straight
                        // away.
                        mUploader = Executors.newSingleThreadExecutor();
                        mCanceledLoader = new UploadLoader(this, goProUserId, QueuedUpload.Status.CANCELED);
                        mCanceledLoader.registerListener(LOADER_ID_CANCELED, this);
                        mCanceledLoader.startLoading();

                        mSubmittedLoader = new UploadLoader(this, goProUserId, QueuedUpload.Status.SUBMITTED);
                        mSubmittedLoader.registerListener(LOADER_ID_SUBMITTED, this);
                        mSubmittedLoader.startLoading();

                        submitTasks(goProUserId, listOfUploadsToSubmit);
                    }
                }
            }
        } else if (TextUtils.equals(action, ACTION_STOP_UPLOADER)) {
            if (mUploader != null) {
                Log.d("UPLOAD", "Calling shutdownNow() on the uploader.");
                // The flag is raised before shutdownNow so that the running chain's steps return
                // when they next check it, while shutdownNow interrupts the thread and drops
                // queued tasks.
                mCurrentTaskStopped.set(true);
                mUploader.shutdownNow();
                //Set the active uploads back to queued so that they can be run again later
                getCloudMediaGateway().queueActiveUploads();
            }
            Log.d("UPLOAD","SHUTTING DOWN SERVICE.");
            // stopSelf is requested here, and taskDone still runs below for this command.
            stopSelf();
        }
        //Every start command counts as a task, so mark this one as done
        taskDone();

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each loader is unregistered and stopped so that no load result reaches onLoadComplete
        // after the service is destroyed.
        if (mCanceledLoader != null) {
            mCanceledLoader.unregisterListener(this);
            mCanceledLoader.cancelLoad();
            mCanceledLoader.stopLoading();
        }
        if (mSubmittedLoader != null) {
            mSubmittedLoader.unregisterListener(this);
            mSubmittedLoader.cancelLoad();
            mSubmittedLoader.stopLoading();
        }
    }

    /**
     * Called once per start command and once per finished or canceled task. At zero, shutdown()
     * lets nothing new be submitted, and the service stops itself.
     */
    private void taskDone() {
        if (mTaskCount.decrementAndGet() == 0) {
            //Do Any cleanup here.
            Log.d("UPLOAD","TASK COUNT: " + mTaskCount.get());
            Log.d("UPLOAD","SHUTTING DOWN SERVICE.");
            if (mUploader != null) {
                mUploader.shutdown();
            }
            stopSelf();
        } else {
            Log.d("UPLOAD","TASK COUNT: " + mTaskCount.get());
        }
    }

    /**
     * Validates each queued upload against the media library and submits only the valid ones. A
     * missing file becomes FAILURE_FILE_NOT_FOUND and anything below high resolution becomes
     * FAILURE_LOW_RESOLUTION; neither adds to the task count.
     */
    private void submitTasks(String goProUserId, List<QueuedUpload> uploadsToSubmit) {
        if (uploadsToSubmit.isEmpty()) {
            //Nothing to upload. Go Home.
            return;
        }
        AppRollGateway appRollGateway = new AppRollGateway();
        for (QueuedUpload queuedUpload : uploadsToSubmit) {
            AppRollMedia media = appRollGateway.getMedia(this, queuedUpload.getMediaUri());
            if (media == null) {
                //The file is not in the device, or the media library
                getCloudMediaGateway().updateUploadStatus(goProUserId, queuedUpload.getMediaUri(),
                        QueuedUpload.Status.FAILURE_FILE_NOT_FOUND);
                continue;
            }
            //Only high resolution media can be uploaded
            if (media.getResolution() != Thumbnail.MODE_RESOLUTION_HIGH) {
                Log.d("UPLOAD","Source must be high resolution!");
                getCloudMediaGateway().updateUploadStatus(
                        goProUserId,
                        queuedUpload.getMediaUri(),
                        QueuedUpload.Status.FAILURE_LOW_RESOLUTION);
                continue;
            }
            //If the media is valid, we submit the upload.
            Callable<UploadStatus> upload = getCallable(goProUserId, media, queuedUpload
                    .getBytesUploaded());
            submitTask(goProUserId, queuedUpload.getMediaUri(), upload);
            // Marked QUEUED after submission; the task itself sets ACTIVE when it starts to run.
            getCloudMediaGateway().updateUploadStatus(goProUserId, queuedUpload.getMediaUri(),
                    QueuedUpload.Status.QUEUED);
        }
    }

    private void submitTask(String goProUserId, Uri goProAlbumUri, Callable<UploadStatus> task) {
        try {
            Log.d("UPLOAD","SUBMITTING TASK. TASK COUNT: " + mTaskCount.get());
            // The count is raised before the submit and lowered again if the submit is rejected.
            // Resubmitting the same upload replaces its future in the map.
            mTaskCount.incrementAndGet();
            Future<UploadStatus> future = mUploader.submit(task);
            //Store the task in the futures map so we can cancel the task later if requested by
            // the user
            mFutureMap.put(goProUserId + goProAlbumUri.toString(), future);
        } catch (RejectedExecutionException e) {
            // The executor has already been shut down, so we can't do anything more here.
            mTaskCount.decrementAndGet();
            return;
        }
    }

    /**
     * Wraps a fresh UploadStatus holding the stored progress, so the Callable built from here
     * never sees a null status.
     */
    private Callable<UploadStatus> getCallable(final String goProUserId, final AppRollMedia appRollMedia, final long
            bytesUploaded) {
        //We create a new upload, and fill it with the bytes uploaded
        final UploadStatus upload = new UploadStatus();
        upload.setBytesUploaded(bytesUploaded);
        return getCallable(goProUserId, appRollMedia, upload);
    }

    private Callable<UploadStatus> getCallable(final String goProUserId, final AppRollMedia appRollMedia, final
    UploadStatus existingUpload) {
        // Runs on the executor thread. It marks the upload ACTIVE, fills in missing media, account
        // and gumi, runs the action chain, then removes the future and balances the task count.
        return new Callable<UploadStatus>() {
            @Override
            public UploadStatus call() {
                // Clears a stop left over from an earlier cancel or stop, which would otherwise
                // end this new chain at its first step.
                mCurrentTaskStopped.set(false);
                String thisTaskKey = goProUserId + appRollMedia.getGoProAlbumUri().toString();
                // Recorded so that a cancel for this key in onLoadComplete also raises the stop
                // flag.
                mLastStartedTaskKey.set(thisTaskKey);
                getCloudMediaGateway().updateUploadStatus(goProUserId, appRollMedia
                        .getGoProAlbumUri(), QueuedUpload.Status.ACTIVE);

                // An empty gumi is fetched first, because the create request in GetUploadAction
                // sends it.
                if (TextUtils.equals(appRollMedia.getGumi(), "")) {
                    MediaStoreHelper mediaStoreHelper = new MediaStoreHelper();
                    mediaStoreHelper.updateGumi(MediaUploadService.this, appRollMedia);
                }

                UploadStatus upload;
                if (existingUpload == null) {
                    upload = new UploadStatus();
                } else {
                    upload = existingUpload;
                }
                // A retried upload arrives with its media and account already set, so they are
                // only filled in when missing.
                if (upload.getAppRollMedia() == null) {
                    upload.setAppRollMedia(appRollMedia);
                }
                if (upload.getAccount() == null) {
                    upload.setAccount(getAccountManagerHelper().getAccount(goProUserId));
                }
                // A retry submitted during the chain uses up one retry and takes over the map
                // entry, so the entry is removed below only when no retry was made.
                final long retriesBefore = upload.getRetries();
                // Without an account, no chain runs, and the upload is marked
                // FAILURE_USER_ACCOUNT_NOT_FOUND.
                if (upload.getAccount() != null) {
                    OauthHandler oauthHandler = new OauthHandler(MediaUploadService.this);
                    IChainAction<UploadStatus> onSuccessAction = new OnSuccessAction();
                    IChainAction<UploadStatus> onFailureAction = new OnFailureAction();
                    //Build the action chain: medium id, upload, parts, finish.
                    //Success and failure are handled by the inner classes below.
                    FinishUploadAction finishUpload = new FinishUploadAction(onSuccessAction,
                            onFailureAction, oauthHandler, mCurrentTaskStopped);

                    UploadPartsAction uploadParts = new UploadPartsAction(finishUpload,
                            onFailureAction, oauthHandler, MediaUploadService.this,
                            mCurrentTaskStopped);

                    GetUploadAction getUploadId = new GetUploadAction(uploadParts, onSuccessAction
                            , onFailureAction, oauthHandler, MediaUploadService.this,
                            mCurrentTaskStopped);

                    GetMediumIdAction getMediumId = new GetMediumIdAction(getUploadId, onFailureAction
                            , oauthHandler, mCurrentTaskStopped);

                    // The chain runs inside this call. A retry from OnFailureAction only queues a
                    // new task, which cannot start on the single thread until this one returns.
                    getMediumId.doAction(upload);

                } else {
                    getCloudMediaGateway().updateUploadStatus(goProUserId, upload.getAppRollMedia
                                    ().getGoProAlbumUri(),
                            QueuedUpload.Status.FAILURE_USER_ACCOUNT_NOT_FOUND);
                }
                // For example, if retries were 3 and a failure retried with 2 left, the counts
                // differ, so the map entry stays with the new future.
                if (upload.getRetries() == retriesBefore) {
                    mFutureMap.remove(goProUserId + upload.getAppRollMedia().getGoProAlbumUri().toString());
                }
                // When stopped, the count is not lowered here: a cancel has already called
                // taskDone in onLoadComplete, and a stop command ends the service itself, so
                // lowering it again would count the task twice.
                if (!mCurrentTaskStopped.get()) {
                    taskDone();
                }
                return upload;
            }
        };
    }

    @Override
    public void onLoadComplete(Loader<List<QueuedUpload>> loader, List<QueuedUpload> data) {
        switch (loader.getId()) {
            case LOADER_ID_CANCELED:
                //This loader gives us a list of all the media that has been canceled by the user
                // so that we know
                //which futures to cancel
                for (QueuedUpload canceledUpload : data) {
                    String goProUserId = canceledUpload.getGoProUserId();
                    Uri appRollMediaUri = canceledUpload.getMediaUri();
                    Log.d("UPLOAD","Trying to cancel: " + goProUserId + appRollMediaUri.toString());
                    String taskKey = goProUserId + appRollMediaUri.toString();
                    // Only uploads that still have a stored future are acted on. cancel(true)
                    // interrupts a running task and keeps a queued one from starting, so taskDone
                    // is called here to balance the count that task would otherwise have lowered.
                    Future<UploadStatus> future = mFutureMap.get(taskKey);
                    if (future != null) {
                        Log.d("UPLOAD","CANCELING UPLOAD FUTURE.");
                        future.cancel(true);
                        mFutureMap.remove(taskKey);
                        if (TextUtils.equals(taskKey, mLastStartedTaskKey.get())) {
                            // The running chain is told to stop as well, since interruption alone
                            // may not end its network calls.
                            mCurrentTaskStopped.set(true);
                        }
                        taskDone();
                    }
                }
                break;
            case LOADER_ID_SUBMITTED:
                // New submissions are taken only while the executor is alive; the user id is read
                // from the first entry, because the loader was built for one user id.
                if (data.size() > 0 && mUploader != null && mUploader.isShutdown() == false) {
                    String goProUserId = data.get(0).getGoProUserId();
                    submitTasks(goProUserId, data);
                }
                break;
            default:
                //Do nothing here.
        }
    }

    /**
     * Writes the final status when the chain succeeds; the user id is recovered from the upload's
     * account.
     */
    private class OnSuccessAction implements IChainAction<UploadStatus> {
        @Override
        public void doAction(UploadStatus uploadStatus) {
            String goProUserId = getAccountManagerHelper().getGoProUserId(uploadStatus.getAccount
                    ());
            Uri mediaUri = uploadStatus.getAppRollMedia().getGoProAlbumUri();
            QueuedUpload.Status status = uploadStatus.getStatus();
            // A null status means a normal finish; a status the chain set, such as
            // COMPLETED_ALREADY_UPLOADED, is stored as it is.
            if (status == null) {
                status = QueuedUpload.Status.COMPLETED;
            }
            getCloudMediaGateway().updateUploadStatus(goProUserId, mediaUri, status);
        }
    }


    /**
     * Resubmits a retryable failure while retries remain; otherwise it writes a final status.
     */
    private class OnFailureAction implements IChainAction<UploadStatus> {

        @Override
        public void doAction(UploadStatus upload) {
            String goProUserId = getAccountManagerHelper().getGoProUserId(upload.getAccount());
            // Resubmission reuses the same UploadStatus, so the upload id and progress carry over
            // to the next attempt.
            if (upload.shouldRetry() && upload.getRetries() > 0) {
                //resubmit the upload
                upload.decrementRetries();
                Log.d("UPLOAD","Failure, triggering retry, retries left: " + upload.getRetries());
                submitTask(goProUserId, upload.getAppRollMedia().getGoProAlbumUri(), getCallable
                        (goProUserId, upload.getAppRollMedia(), upload));
            } else {
                //upload.shouldRetry() is false if there was an 'unrecoverable' error.
                Log.d("UPLOAD","Failure, no retry");
                Uri mediaUri = upload.getAppRollMedia().getGoProAlbumUri();
                QueuedUpload.Status status = upload.getStatus();
                // A retryable failure with no retries left, such as a 404 on the last attempt,
                // goes back to QUEUED instead of failing.
                if (upload.shouldRetry()) {
                    status = QueuedUpload.Status.QUEUED;
                }
                if (status == null) {
                    status = QueuedUpload.Status.FAILURE_UNRECOVERABLE;
                }
                getCloudMediaGateway().updateUploadStatus(goProUserId, mediaUri, status);
            }
        }

    }

    /**
     * Updates the in-memory progress and the stored byte count together.
     */
    @Override
    public void setBytesUploaded(UploadStatus uploadStatus, long bytesUploaded) {
        uploadStatus.setBytesUploaded(bytesUploaded);
        String goProUserId = getAccountManagerHelper().getGoProUserId(uploadStatus.getAccount());
        getCloudMediaGateway().updateUploadBytesUploaded(goProUserId, uploadStatus
                .getAppRollMedia().getGoProAlbumUri(), bytesUploaded);
    }

    @Override
    public void setFileSize(UploadStatus uploadStatus) {
        String goProUserId = getAccountManagerHelper().getGoProUserId(uploadStatus.getAccount());
        getCloudMediaGateway().updateUploadFileSize(goProUserId, uploadStatus.getAppRollMedia
                ().getGoProAlbumUri(), uploadStatus.getUploadSize());
    }

    /**
     * Created on first use and reused afterwards.
     */
    private AccountManagerHelper getAccountManagerHelper() {
        if (mAccountManagerHelper == null) {
            mAccountManagerHelper = new AccountManagerHelper(MediaUploadService.this);
        }
        return mAccountManagerHelper;
    }

    /**
     * Created on first use and reused for every gateway call in this service.
     */
    private CloudMediaGateway getCloudMediaGateway() {
        if (mGateway == null) {
            mGateway = new CloudMediaGateway(MediaUploadService.this, false);
        }
        return mGateway;
    }
}
