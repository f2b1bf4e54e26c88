/*
 * Handles the final step of an upload chain: it asks the media service to confirm a direct upload
 * for a medium id and upload id pair, then passes the UploadStatus to the success action or the
 * failure action. Both ids must already be set on the status by an earlier step. The shared stop
 * flag is checked once, before any request is made.
 */
package com.torterex.smarty.service.upload;

import com.torterex.android.action.IChainAction;
import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudDirectUpload;
import com.torterex.cloud.domain.ResultKind;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.common.Log;
import com.torterex.smarty.domain.model.cloud.QueuedUpload;

import java.util.concurrent.atomic.AtomicBoolean;

public class FinishUploadAction implements IChainAction<UploadStatus> {
    private IChainAction<UploadStatus> mOnSuccess;
    private IChainAction<UploadStatus> mOnFailure;
    private OauthHandler mOauthHandler;
    /**
     * Shared with the caller; when it is set, doAction returns without calling either next action,
     * so the chain ends there.
     */
    private AtomicBoolean mStopped;

    public FinishUploadAction(IChainAction<UploadStatus> onSuccess, IChainAction<UploadStatus> onFailure, OauthHandler oauthHandler,
            AtomicBoolean stopped) {
        mOnSuccess = onSuccess;
        mOnFailure = onFailure;
        mOauthHandler = oauthHandler;
        mStopped = stopped;
    }

    /**
     * Once a file is uploaded, confirms the upload with the media service
     */
    @Override
    public void doAction(final UploadStatus upload) {
        if (mStopped.get()) {
            Log.d("UPLOAD", "stopped, return from FinishUploadAction");
        } else {
            final long mediumId = upload.getMediumId();
            final long uploadId = upload.getUploadId();
            CloudResponse<CloudDirectUpload> completionResponse = mOauthHandler.send(upload.getAccount(),
                    new OauthHandler.RestCommand<CloudResponse<CloudDirectUpload>>() {
                        @Override
                        public CloudResponse<CloudDirectUpload> send(String oauthToken)
                                throws UnauthorizedException {
                            // A new adapter is built for each call, using the token the handler
                            // supplies for the upload's account.
                            return new MediaServiceAdapter(oauthToken).completeDirectUpload(mediumId, uploadId);
                        }
                    });

            // On success the status is set to COMPLETED before the success action receives it.
            if (completionResponse.getResult() == ResultKind.Success) {
                Log.d("UPLOAD", "Tried to finish, succeeded");

                upload.setStatus(QueuedUpload.Status.COMPLETED);
                mOnSuccess.doAction(upload);
            } else {
                Log.d("UPLOAD", "Tried to finish, failed: " + completionResponse.getResponseCode());
                // A 422 or any 5xx code is marked for retry and the status is left as it was; any
                // other code is final. For example, 503 / 100 is 5 and is retried, while 404
                // becomes FAILURE_UNRECOVERABLE.
                if (completionResponse.getResponseCode() == 422 || completionResponse.getResponseCode() / 100 == 5) {
                    upload.setShouldRetry(true);
                } else {
                    upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                    upload.setShouldRetry(false);
                }
                mOnFailure.doAction(upload);
            }
        }
    }
}
