/*
 * Resolves the cloud medium id and upload id for a queued upload, keyed by the media's gumi, and
 * passes the UploadStatus on to the next chain action. It first looks up existing uploads for the
 * gumi. On a 404 it creates the medium instead, with CreateMediaRequestTransform building the
 * request from the AppRollMedia. Every failure path sets the retry flag, and in most cases also
 * the status, before calling the failure action once. A shared stop flag, checked once at the
 * start, ends the chain without calling either action.
 */
package com.torterex.smarty.service.upload;

import android.text.TextUtils;

import com.torterex.android.action.IChainAction;
import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.CloudUtil;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaType;
import com.torterex.cloud.adapter.mediaService.model.CloudUpload;
import com.torterex.cloud.domain.ResultKind;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.cloud.proxy.codegen.MediaService;
import com.torterex.common.Log;
import com.torterex.smarty.domain.model.cloud.QueuedUpload;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class GetMediumIdAction implements IChainAction<UploadStatus> {
    private IChainAction<UploadStatus> mSuccessor;
    private IChainAction<UploadStatus> mOnFailure;
    private OauthHandler mOauthHandler;
    /**
     * Shared with the caller; when it is set, doAction returns without calling either next action.
     */
    private AtomicBoolean mStopped;

    public GetMediumIdAction(IChainAction<UploadStatus> successor, IChainAction<UploadStatus> onFailure,
            OauthHandler oauthHandler, AtomicBoolean shouldStop) {
        mSuccessor = successor;
        mOnFailure = onFailure;
        mOauthHandler = oauthHandler;
        mStopped = shouldStop;
    }

    /**
     * Looks up the medium and upload ids for the media's gumi, creating the
     * medium object in the cloud if none exists yet
     */
    @Override
    public void doAction(final UploadStatus upload) {
        if (mStopped.get()) {
            Log.d("UPLOAD", "stopped, return from GetMediumIdAction");
        } else {
            final AppRollMedia appRollMedia = upload.getAppRollMedia();

            // Only try to create media if we successfully calculated the gumi
            if (TextUtils.isEmpty(appRollMedia.getGumi())) {
                // A missing gumi is final: no request is made and retry is turned off.
                upload.setStatus(QueuedUpload.Status.FAILURE_GUMI_CALCULATION);
                upload.setShouldRetry(false);
                mOnFailure.doAction(upload);
            } else {
                CloudResponse<CloudUpload> cloudUploadResponse = mOauthHandler.send(upload.getAccount(),
                        new OauthHandler.RestCommand<CloudResponse<CloudUpload>>() {
                            @Override
                            public CloudResponse<CloudUpload> send(String oauthToken)
                                    throws UnauthorizedException {
                                // The lookup passes the gumi as the id together with a gumi=true
                                // query parameter.
                                return new MediaServiceAdapter(oauthToken).getUploadsbyId(appRollMedia.getGumi(),
                                        CloudUtil.buildQueryMap("gumi", "true"));
                            }
                        });

                if (cloudUploadResponse.getResult() == ResultKind.Success) {
                    // Only the first returned upload is used, and both ids come from it.
                    CloudUpload cloudUpload = cloudUploadResponse.getData().get(0);
                    upload.setMediumId(cloudUpload.getMediumId());
                    upload.setUploadId(cloudUpload.getId());
                    mSuccessor.doAction(upload);
                } else {
                    switch (cloudUploadResponse.getResponseCode()) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        // A 401 or 403 from the lookup is final, with no retry.
                        upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                        upload.setShouldRetry(false);
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        // No upload found for this gumi, so create the media.
                        CloudResponse<CloudMedia> createMediaResponse = mOauthHandler.send(upload.getAccount(),
                                new OauthHandler.RestCommand<CloudResponse<CloudMedia>>() {
                                    @Override
                                    public CloudResponse<CloudMedia> send(String oauthToken)
                                            throws UnauthorizedException {
                                        return new MediaServiceAdapter(oauthToken)
                                                .createMedia(new CreateMediaRequestTransform()
                                                        .transform(appRollMedia));
                                    }
                                });

                        // After creation only the medium id is set; the upload id on the status is
                        // left unchanged before the successor runs.
                        if (createMediaResponse.getResult() == ResultKind.Success) {
                            CloudMedia cloudMedia = createMediaResponse.getData().get(0);
                            upload.setMediumId(cloudMedia.getCloudId());
                            mSuccessor.doAction(upload);
                            // Both branches must return here: without the returns, control would
                            // fall into the default case, which would overwrite the status and
                            // call the failure action a second time.
                            return;
                        } else {
                            switch (createMediaResponse.getResponseCode()) {
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                            case HttpURLConnection.HTTP_FORBIDDEN:
                            // For creation, a 422 joins 401 and 403 as a final failure; any other
                            // code is retried only in the 5xx range, so 500 / 100 is 5 and is
                            // retried.
                            case 422:
                                upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                                upload.setShouldRetry(false);
                                break;
                            default:
                                if (createMediaResponse.getResponseCode() / 100 == 5) {
                                    upload.setShouldRetry(true);
                                } else {
                                    upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                                    upload.setShouldRetry(false);
                                }
                                break;
                            }
                            mOnFailure.doAction(upload);
                            return;
                        }
                    default:
                        // Any other lookup code follows the same rule: a 5xx code is retried with
                        // the status unchanged, and anything else, such as 400, is final.
                        if (cloudUploadResponse.getResponseCode() / 100 == 5) {
                            upload.setShouldRetry(true);
                        } else {
                            upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                            upload.setShouldRetry(false);
                        }
                        break;
                    }
                    mOnFailure.doAction(upload);
                }
            }
        }
    }

    /**
     * Maps an AppRollMedia to a create-media request; the medium type comes from the numeric media
     * type, and any code not listed leaves the type unset.
     */
    private static class CreateMediaRequestTransform implements
            CloudUtil.ITransform<AppRollMedia, MediaService.CreateMediaRequest> {
        @Override
        public MediaService.CreateMediaRequest transform(AppRollMedia appRollMedia) {
            MediaService.CreateMediaRequest createMediaRequest = new MediaService.CreateMediaRequest();
            MediaService.CreateMediaRequest.MediumObj medium = new MediaService.CreateMediaRequest.MediumObj();
            switch (appRollMedia.getType()) {
            case 2:
            case 6:
                medium.type = CloudMediaType.Video.name();
                // The duration is multiplied by 1000 and sent as a string, so a duration of 12
                // becomes 12000; only the two video codes set this field.
                medium.source_duration = String.valueOf(appRollMedia.getDuration() * 1000);
                break;
            case 1:
                medium.type = CloudMediaType.Photo.name();
                break;
            case 3:
                medium.type = CloudMediaType.Burst.name();
                break;
            case 4:
                medium.type = CloudMediaType.TimeLapse.name();
                break;
            default:
                break;
            }

            medium.filename = appRollMedia.getFileName();
            // The title is the media object's toString result, and the content source and content
            // type are fixed values taken from MediaUploadService.
            medium.content_title = appRollMedia.toString();
            medium.content_source = MediaUploadService.CONTENT_SOURCE;
            medium.content_type = MediaUploadService.CONTENT_TYPE;
            // The creation time is wrapped in a Date and formatted as UTC by CloudUtil.
            medium.capture_date = CloudUtil.toUTC(new Date(appRollMedia.getCreated()));

            createMediaRequest.medium = medium;
            return createMediaRequest;
        }
    }
}
