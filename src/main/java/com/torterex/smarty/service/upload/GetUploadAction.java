/*
 * Creates or looks up a server-side direct upload for one medium as one step in an upload chain.
 * If the upload already carries a usable id, it fetches that upload; otherwise it creates a new
 * one from the local file's size and metadata. In both cases the response fills the shared
 * UploadStatus, and the file size is reported through IStatusUpdater. Control then goes to the
 * success action when the multipart upload is already complete, to the next step when it is not,
 * or through handleError to the failure action. A stop flag shared with the other steps is checked
 * first, before anything else runs.
 */
package com.torterex.smarty.service.upload;

import com.torterex.android.action.IChainAction;
import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudDirectUpload;
import com.torterex.cloud.domain.ResultKind;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.cloud.proxy.codegen.MediaService;
import com.torterex.common.Log;
import com.torterex.smarty.domain.model.cloud.QueuedUpload;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A chain step that receives an UploadStatus and passes it on to exactly one of three actions, or
 * to none when the stop flag is set.
 */
public class GetUploadAction implements IChainAction<UploadStatus> {

    private IChainAction<UploadStatus> mSuccessor;
    private IChainAction<UploadStatus> mOnSuccess;
    private IChainAction<UploadStatus> mOnFailure;
    private OauthHandler mOauthHandler;
    private IStatusUpdater mStatusUpdater;
    /**
     * The same AtomicBoolean is handed to every step of a chain, so setting it from outside makes
     * each step return as soon as it is reached.
     */
    private AtomicBoolean mStopped;

    public GetUploadAction(IChainAction<UploadStatus> successor,
                           IChainAction<UploadStatus> onSuccess,
                           IChainAction<UploadStatus> onFailure,
                           OauthHandler oauthHandler,
                           IStatusUpdater statusUpdater,
                           AtomicBoolean stopped) {
        mSuccessor = successor;
        mOnSuccess = onSuccess;
        mOnFailure = onFailure;
        mOauthHandler = oauthHandler;
        mStatusUpdater = statusUpdater;
        mStopped = stopped;
    }

    @Override
    public void doAction(UploadStatus upload) {
        // On stop, no successor, success or failure action is called, so the upload's stored
        // status is left as the caller last wrote it.
        if (mStopped.get()) {
            Log.d("UPLOAD", "stopped, return from GetUploadAction");
            return;
        }
        final long mediumId = upload.getMediumId();
        CloudResponse<CloudDirectUpload> response;
        // Both conditions are needed to reuse an upload: a negative id such as -1, or an upload
        // that is not the source, always leads to a new direct upload being created.
        if (upload.isUploadIsSource() && upload.getUploadId() >= 0) {
            //If we have a valid upload ID we try to get the upload details
            final long uploadIdFinal = upload.getUploadId();
            // The handler supplies an access token for the account to the command, and the command
            // builds its adapter from that token on each send.
            response = mOauthHandler.send(upload.getAccount(),
                    new OauthHandler.RestCommand<CloudResponse<CloudDirectUpload>>() {
                        @Override
                        public CloudResponse<CloudDirectUpload> send(String accessToken)
                                throws UnauthorizedException {
                            return new MediaServiceAdapter(accessToken).getDirectUpload(mediumId,
                                    uploadIdFinal);
                        }
                    });
            // Any result other than Success ends this step here; handleError then calls the
            // failure action, so the successor never sees an upload without details.
            if (response.getResult() != ResultKind.Success) {
                Log.d("UPLOAD", "Failed trying to get an existing DirectUpload." +
                        "\nmediumId: " + mediumId +
                        "\nuploadId: " + uploadIdFinal);
                handleError(response.getResponseCode(), upload);
                return;
            }
            // Only the first element of the response data is used to fill the upload.
            upload.fillWith(response.getData().get(0));
        } else {
            //If we don't have a valid upload Id, we create a new one.
            final AppRollMedia appRollMedia = upload.getAppRollMedia();
            response = mOauthHandler.send(upload.getAccount(),
                    new OauthHandler.RestCommand<CloudResponse<CloudDirectUpload>>() {
                        @Override
                        public CloudResponse<CloudDirectUpload> send(String
                                                                             accessToken) throws
                                UnauthorizedException {

                            MediaService.CreateDirect_uploadsByMediaMedium_idRequest request =
                                    new MediaService.CreateDirect_uploadsByMediaMedium_idRequest();
                            // The size comes from the local file at the source URI's path;
                            // File.length() gives 0 for a missing file, so both a missing and an
                            // empty file fail here without contacting the server.
                            File source = new File(appRollMedia.getSourceUri().getPath());
                            long file_size = source.length();
                            if (file_size == 0) {
                                return CloudResponse.newFailInstance(ResultKind.Fail);
                            }
                            request.medium_id = String.valueOf(mediumId);
                            request.filename = appRollMedia.getFileName();
                            request.file_size = String.valueOf(file_size);
                            // The part size is the service-wide constant, so the parts sent later
                            // by the chain line up with what the server was told.
                            request.part_size = String.valueOf(MediaUploadService.PART_SIZE);
                            request.medium_format = MediaUploadService.MEDIUM_FORMAT_SOURCE;
                            request.force_transcoding = true;
                            request.gumi = appRollMedia.getGumi();
                            return new MediaServiceAdapter(accessToken).createDirectUpload(request);

                        }
                    }
            );
            if (response.getResult() != ResultKind.Success) {
                Log.d("UPLOAD", "Failed trying to make a new DirectUpload.");
                handleError(response.getResponseCode(), upload);
                return;
            }
            Log.d("UPLOAD", "DirectUpload creation success");
            upload.fillWith(response.getData().get(0));
            upload.setUploadId(upload.getUploadId());
        }
        // This runs after fillWith so that the size stored through the updater comes from the
        // server's upload data, not from the local file.
        mStatusUpdater.setFileSize(upload);
        // A resumed upload the server already has in full skips the parts and finish steps; the
        // special status makes OnSuccessAction store it instead of plain COMPLETED.
        if (upload.isMultipartUploadComplete()) {
            //No need to go any further because our upload is succesful!
            upload.setStatus(QueuedUpload.Status.COMPLETED_ALREADY_UPLOADED);
            mOnSuccess.doAction(upload);
        } else {
            mSuccessor.doAction(upload);
        }
    }

    /**
     * Sets status and retry flag from the HTTP code, then always calls the failure action. 404 and
     * any 5xx only set the retry flag and keep the existing status; every other code is
     * unrecoverable with no retry.
     */
    private void handleError(int responseCode, UploadStatus upload) {
        switch (responseCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                //Credentials are invalid
                upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                upload.setShouldRetry(false);
                break;
            // Forbidden is treated exactly like unauthorized: no retry.
            case HttpURLConnection.HTTP_FORBIDDEN:
                upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                upload.setShouldRetry(false);
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                //Not found, retry later
                upload.setShouldRetry(true);
                break;
            case 422:
                //A requirement of params is unmet
                upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                upload.setShouldRetry(false);
                break;
            case -1:
                //No HTTP response code
                upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                upload.setShouldRetry(false);
                break;
            default:
                // Integer division takes the hundreds digit: 503 / 100 = 5, so it retries, while
                // 302 / 100 = 3 and 600 / 100 = 6 both fall to the unrecoverable branch.
                if (responseCode / 100 == 5) {
                    //A 5XX code means server side error, we should retry later
                    upload.setShouldRetry(true);
                } else {
                    upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                    upload.setShouldRetry(false);
                }
                break;
        }
        // The failure action decides whether to resubmit, using the retry flag set above together
        // with the upload's remaining retries.
        mOnFailure.doAction(upload);

    }
}
