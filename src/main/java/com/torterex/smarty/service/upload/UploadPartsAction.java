/*
 * Uploads a local media file to per-part upload URLs one part at a time, then passes the
 * UploadStatus to a successor action, or to a failure action after setting its status and retry
 * flag. doAction walks the parts in order and skips any part whose URL status is above zero. It
 * refreshes the URLs through refreshUrls when they are close to expiry or after an SSL error, and
 * sends each byte range in a request body that reports progress back through bytesRead. Progress
 * is kept in mBytesUploaded and pushed to the status updater only in coarse steps. A shared stop
 * flag is checked before and between parts, and cancel aborts the call in flight.
 */
package com.torterex.smarty.service.upload;

import android.text.TextUtils;

import com.torterex.android.action.IChainAction;
import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudDirectUpload;
import com.torterex.cloud.adapter.mediaService.model.CloudDirectUploadUrl;
import com.torterex.cloud.domain.ResultKind;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.common.Log;
import com.torterex.smarty.domain.model.cloud.QueuedUpload;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

public class UploadPartsAction implements IChainAction<UploadStatus>, IRequestBodyCallbacks {

    /**
     * Seconds, used for the connect, read and write timeouts of the client built in each doAction.
     */
    private static final int TIMEOUT = 60;
    /**
     * Milliseconds; a part URL with less than this much validity left is refreshed before it is
     * used.
     */
    private static final long REFRESH_CUSHION = 60000;
    /**
     * 500 KiB, one of two minimum steps that progress must grow by before it is pushed; see
     * shouldUpdateStatus.
     */
    private static final int UPDATE_LOWER_THRESHOLD = 500*1024;
    /**
     * Found as a substring in a 400 response body, it separates a retryable S3 timeout from other
     * bad requests.
     */
    private static final String AMAZON_REQUEST_TIMEOUT_CODE = "<Code>RequestTimeout</Code>";
    private static final String CALL_TAG_UPLOAD_PART = "call_tag_upload_part";

    private AtomicBoolean mStopped;
    private IStatusUpdater mStatusUpdater;

    private IChainAction<UploadStatus> mSuccessor = null;
    private IChainAction<UploadStatus> mOnFailure = null;

    private OauthHandler mOauthHandler;

    /**
     * Kept so that cancel can abort the part request that is currently executing; it is replaced
     * for each part.
     */
    private Call mPartCall = null;

    /**
     * Set after a refresh for the current part so that an SSL error triggers at most one
     * refresh-and-retry per part; cleared after each part succeeds.
     */
    private boolean mUrlsRefreshed = false;

    /**
     * Running byte total: reset at the start of each part to the bytes of all earlier parts, then
     * advanced by bytesRead.
     */
    private long mBytesUploaded;
    /**
     * Held so that bytesRead and shouldUpdateStatus, which take no upload argument, can reach the
     * upload being sent.
     */
    private UploadStatus mUpload;

    public UploadPartsAction(IChainAction<UploadStatus> successor, IChainAction<UploadStatus> onFailure,
            OauthHandler oauthHandler, IStatusUpdater statusUpdater, AtomicBoolean stopped) {

        mSuccessor = successor;
        mOnFailure = onFailure;
        mOauthHandler = oauthHandler;
        mStatusUpdater = statusUpdater;
        mStopped = stopped;
    }

    /**
     * Fetches a fresh direct-upload description for the same medium and upload ids through the
     * OAuth handler. On success it overwrites the upload's ids, sizes and URL map from the first
     * element. The response is returned as received so callers can read its result and response
     * code.
     */
    private CloudResponse<CloudDirectUpload> refreshUrls(final UploadStatus upload) {
        Log.d("UPLOAD", "Refreshing URLs");
        final long mediumId = upload.getMediumId();
        final long uploadId = upload.getUploadId();

        CloudResponse<CloudDirectUpload> response = mOauthHandler.send(upload.getAccount(),
                new OauthHandler.RestCommand<CloudResponse<CloudDirectUpload>>() {
                    @Override
                    public CloudResponse<CloudDirectUpload> send(String accessToken) throws UnauthorizedException {
                        return new MediaServiceAdapter(accessToken).getDirectUpload(mediumId, uploadId);
                    }
                });

        if (response.getResult() == ResultKind.Success) {
            upload.fillWith(response.getData().get(0));
        }

        return response;
        
    }

    @Override
    public void doAction(UploadStatus upload) {

        if (mStopped.get()) {
            Log.d("UPLOAD", "stopped, return from UploadPartsAction");
            return;
        }

        mUpload = upload;
        Log.d("UPLOAD", "upload.mediumId: " + upload.getMediumId());
        Log.d("UPLOAD", "upload.uploadId: " + upload.getUploadId());

        // A missing source file fails at once without retry, since resending cannot help.
        File file = new File(upload.getAppRollMedia().getSourceUri().getPath());

        if (!file.exists()) {
            Log.d("UPLOAD", "File does not exist");
            upload.setShouldRetry(false);
            upload.setStatus(QueuedUpload.Status.FAILURE_FILE_NOT_FOUND);
            mOnFailure.doAction(upload);
            return;
        }

        long partSize = upload.getPartSize(); // partSize * (partNum-1), is the
                                              // range begin
                                              // partSize * partNum is the range
                                              // end

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.setReadTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.setWriteTimeout(TIMEOUT, TimeUnit.SECONDS);

        // Part numbers are 1-based keys into the URL map, so the loop runs once per URL; with an
        // empty map it goes straight to the successor.
        int partNum = 1;
        while (partNum <= upload.getNumberOfParts()) {

            if (mStopped.get()) {
                Log.d("UPLOAD", "stopped, return from UploadPartsAction");
                return;
            }

            Log.d("UPLOAD", "Uploading Part " + partNum);
            CloudDirectUploadUrl url = upload.getUrl(partNum);

            // A part with a positive status is not sent again, and mBytesUploaded is not changed
            // for it.
            if (url.getStatus() > 0) {
                Log.d("UPLOAD", "Part " + partNum + " has already been uploaded.");

            } else {
                // Example: with a part size of 5,242,880, part 3 starts its count at 10,485,760
                // bytes.
                mBytesUploaded = (partNum - 1) * partSize;
                long numBytesThisPart;

                long timeElapsed = System.currentTimeMillis() - url.getFetchTime();
                // Expiry is measured from the fetch time. Example: a URL valid for 900 s that was
                // fetched 850,000 ms ago has 50,000 ms left, which is under the cushion, so it is
                // refreshed.
                long timeRemaining = (1000 * url.getExpiresInSeconds()) - timeElapsed;

                if (timeRemaining < REFRESH_CUSHION) {
                    CloudResponse<CloudDirectUpload> response = refreshUrls(upload);
                    if (response.getResult() == ResultKind.Success) {
                        // The refresh replaced the whole URL map, so this part's URL is looked up
                        // again.
                        url = upload.getUrl(partNum);
                        mUrlsRefreshed = true;

                    } else {
                        // A failed refresh is retryable only for a 5xx code; any other code makes
                        // the upload unrecoverable.
                        setRetry(upload, response.getResponseCode());
                        mOnFailure.doAction(upload);
                        return;
                    }
                }

                // The range start uses the URL's own part number, not the loop counter.
                long partBeginning = (url.getPart() - 1) * partSize;

                long fileBytesRemaining = file.length() - partBeginning;
                // The last part may be shorter. Example: for a 12,000,000-byte file with
                // 5,242,880-byte parts, part 3 begins at 10,485,760 and sends 1,514,240 bytes.
                if (fileBytesRemaining < partSize) {
                    numBytesThisPart = fileBytesRemaining;

                } else {
                    numBytesThisPart = partSize;
                }

                // fill in payload
                RequestBody body = RequestBodyFactory.createRequestBody(null,
                        file, partBeginning, numBytesThisPart, this, mStopped);

                // The signed Authorization and date headers come from the URL record, and
                // Content-Length matches the byte count being sent.
                Request.Builder requestBuilder = new Request.Builder().url(url.getUrl())
                        .tag(CALL_TAG_UPLOAD_PART)
                        .addHeader("Authorization", url.getAuthorization())
                        .addHeader("x-amz-date", url.getXAmzDate())
                        .addHeader("Content-Length", String.valueOf(numBytesThisPart))
                        .addHeader("User-Agent", "mobile_android");

                // The method is compared in lower case; any method other than PUT or POST cannot
                // be sent, so the upload fails without retry.
                if (TextUtils.equals(url.getMethod().toLowerCase(), "put")) {
                    requestBuilder.put(body);

                } else if (TextUtils.equals(url.getMethod().toLowerCase(), "post")) {
                    requestBuilder.post(body);

                } else {
                    Log.d("UPLOAD", "Verb not recognized");
                    upload.setShouldRetry(false);
                    upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                    mOnFailure.doAction(upload);
                    return;
                }

                try {
                    mPartCall = client.newCall(requestBuilder.build());
                    // Blocks until a response arrives or a timeout occurs; this object is the
                    // body's callback, so bytesRead receives progress while the part is written.
                    Response response = mPartCall.execute();

                    if (!response.isSuccessful()) {
                        // this part failed - store the bytes uploaded WITHOUT
                        // this part
                        mStatusUpdater.setBytesUploaded(mUpload, (partNum - 1) * partSize);

                        int responseCode = response.code();
                        ResponseBody responseBody;
                        String responseString;
                        switch (responseCode) {
                            // Only a 400 whose body holds the S3 timeout code is retried, and in
                            // that case the status is left unchanged.
                            case HttpURLConnection.HTTP_BAD_REQUEST: {
                                // check if this is the Amazon 400 Request
                                // Timeout
                                responseBody = response.body();
                                if (responseBody != null) {
                                    responseString = responseBody.string();

                                } else {
                                    upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                                    upload.setShouldRetry(false);
                                    break;
                                }

                                if (responseString.contains(AMAZON_REQUEST_TIMEOUT_CODE)) {
                                    Log.d("UPLOAD", "S3 Returned 400 Bad Request: RequestTimeout");
                                    upload.setShouldRetry(true);
                                } else {
                                    upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                                    upload.setShouldRetry(false);
                                }
                                break;
                            }
                            default: {
                                // Any other failing code is retryable only if it is 5xx; the log
                                // line reads the body for diagnosis.
                                setRetry(upload, response.code());
                                Log.d("UPLOAD", "Part Upload Response: " + response.code() + ": " + response.body().string());
                                break;
                            }
                        }

                        mOnFailure.doAction(upload);
                        return;
                    }
                    // On success the body is closed so the connection's resources are released
                    // before the next part.
                    response.body().close();

                } catch (IOException e) {
                    // this part failed - store the bytes uploaded WITHOUT this
                    // part
                    mStatusUpdater.setBytesUploaded(mUpload, (partNum - 1) * partSize);

                    Log.d("UPLOAD", e.getCause() + ": " + e.getMessage());
                    e.printStackTrace();

                    // If the stop flag is set, the error is taken as a result of stopping, and the
                    // method returns without calling the failure action.
                    if (!mStopped.get()) {
                        if (e instanceof SSLException) {
                            // After an SSL error the URLs are refreshed once and the same part is
                            // retried, because continue skips the increment; a second SSL error on
                            // the same part makes the upload unrecoverable.
                            if (!mUrlsRefreshed) {
                                CloudResponse<CloudDirectUpload> response = refreshUrls(upload);
                                if (response.getResult() == ResultKind.Success) {
                                    // retry the same part with the refreshed urls
                                    mUrlsRefreshed = true;
                                    continue;
                                } else { // this means we didn't refresh the urls, try again later.
                                    Log.d("UPLOAD", "Failed to refresh URLs");
                                    setRetry(upload, response.getResponseCode());
                                }
                            } else {
                                upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
                                upload.setShouldRetry(false);
                            }
                            
                        } else {
                            // Other I/O errors, such as timeouts, are retryable.
                            upload.setShouldRetry(true);
                        }

                        mOnFailure.doAction(upload);
                    }
                    return;

                }
                
                // Cleared so that a later part can again refresh once after an SSL error.
                mUrlsRefreshed = false;
            }

            ++partNum;
        }

        // Reached only after every part has been sent or skipped.
        mSuccessor.doAction(upload);
    }

    /**
     * Aborts the part call in flight; the interrupt is set on the thread that calls cancel, which
     * need not be the thread running doAction.
     */
    @Override
    public void cancel() {
        if (mPartCall != null) {
            mPartCall.cancel();
        }
        Thread.currentThread().interrupt();
    }

    @Override
    public void bytesRead(int numBytes) {
        mBytesUploaded += numBytes;
        if (shouldUpdateStatus()) {
            mStatusUpdater.setBytesUploaded(mUpload, mBytesUploaded);
        }
    }

    /**
     * Uses integer division on the code: 503/100 = 5 is retryable, 404/100 = 4 is unrecoverable,
     * and a code of 0 also counts as unrecoverable.
     */
    private void setRetry(UploadStatus upload, int responseCode) {
        if (responseCode/100 == 5) {
            upload.setShouldRetry(true);

        } else {
            upload.setStatus(QueuedUpload.Status.FAILURE_UNRECOVERABLE);
            upload.setShouldRetry(false);
        }
    }

    /**
     * Pushes progress when the gain over the upload's stored value exceeds both 500 KiB and a
     * thousandth of the upload size, or when the total reaches the upload size. Example: for
     * 2,000,000,000 bytes the step is over 2,000,000.
     */
    private boolean shouldUpdateStatus() {
        long bytesUploadedSinceLastUpdate = mBytesUploaded - mUpload.getBytesUploaded();
        return (bytesUploadedSinceLastUpdate > UPDATE_LOWER_THRESHOLD
                && bytesUploadedSinceLastUpdate > mUpload.getUploadSize()/1000)
                || mBytesUploaded == mUpload.getUploadSize();
    }

}
