/*
 * Mutable record of one queued upload that is handed along the upload action chain. It holds the
 * account and media source, the server ids and sizes, a map of per-part URLs and the outcome
 * fields (status, retry flag, retries left). fillWith replaces the server-side fields from a
 * direct-upload response, and the part count is the size of the URL map, so it changes whenever
 * that map is replaced.
 */
package com.torterex.smarty.service.upload;

import android.accounts.Account;

import com.torterex.cloud.adapter.mediaService.model.CloudDirectUpload;
import com.torterex.cloud.adapter.mediaService.model.CloudDirectUploadUrl;
import com.torterex.smarty.domain.model.cloud.QueuedUpload;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;

import java.util.HashMap;

/*default*/ class UploadStatus {

    private Account mAccount = null;
    private AppRollMedia mAppRollMedia = null;
    private long mMediumId;
    /**
     * The value -1 marks the id and sizes as unknown until they are set or filled from the server.
     */
    private long mUploadId = -1;
    private long mUploadSize = -1;
    private long mPartSize = -1;
    private long mBytesUploaded = -1;

    private boolean mUploadIsSource = true;
    private boolean mShouldRetry = false;
    private boolean mMultipartUploadComplete = false;

    /**
     * Starts at 3; decrementRetries lowers it by one with no lower bound.
     */
    private int mRetries = 3;

    private QueuedUpload.Status mStatus = null;

    /**
     * Keyed by part number.
     */
    private HashMap<Integer, CloudDirectUploadUrl> mDirectUploadUrls = new HashMap<Integer, CloudDirectUploadUrl>();

    public Account getAccount() {
        return mAccount;
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    /**
     * The file and part sizes arrive as decimal strings and are parsed with Long.valueOf, so a
     * non-numeric value throws NumberFormatException. The multipart-complete flag is taken from
     * the response, not computed here.
     */
    public void fillWith(CloudDirectUpload direct) {
        mMediumId = direct.getMediumId();
        mUploadId = direct.getUploadId();
        mUploadSize = Long.valueOf(direct.getFileSize(), 10);
        mMultipartUploadComplete = direct.isMultipartUploadComplete();
        mPartSize = Long.valueOf(direct.getPartSize(), 10);
        mDirectUploadUrls = direct.getDirectUploadUrls();
    }

    public AppRollMedia getAppRollMedia() {
        return mAppRollMedia;
    }

    public void setAppRollMedia(AppRollMedia appRollMedia) {
        mAppRollMedia = appRollMedia;
    }

    public long getMediumId() {
        return mMediumId;
    }

    public void setMediumId(long mediumId) {
        mMediumId = mediumId;
    }

    public long getUploadId() {
        return mUploadId;
    }

    public void setUploadId(long uploadId) {
        this.mUploadId = uploadId;
    }

    public boolean isUploadIsSource() {
        return mUploadIsSource;
    }

    public void setUploadIsSource(boolean uploadIsSource) {
        mUploadIsSource = uploadIsSource;
    }

    public boolean isMultipartUploadComplete() {
        return mMultipartUploadComplete;
    }

    public long getUploadSize() {
        return mUploadSize;
    }

    public long getPartSize() {
        return mPartSize;
    }

    /**
     * Counts URL entries rather than deriving the count from the upload size and part size.
     */
    public int getNumberOfParts() {
        return mDirectUploadUrls.size();
    }

    public boolean shouldRetry() {
        return mShouldRetry;
    }

    public long getBytesUploaded() {
        return mBytesUploaded;
    }

    public void setBytesUploaded(long bytesUploaded) {
        mBytesUploaded = bytesUploaded;
    }

    /**
     * HashMap.get returns null when no URL exists for the part number.
     */
    public CloudDirectUploadUrl getUrl(int part) {
        return mDirectUploadUrls.get(part);
    }

    public void setShouldRetry(boolean shouldRetry) {
        mShouldRetry = shouldRetry;
    }

    public int getRetries() {
        return mRetries;
    }

    public void decrementRetries() {
        mRetries -= 1;
    }

    public QueuedUpload.Status getStatus() {
        return mStatus;
    }

    public void setStatus(QueuedUpload.Status status) {
        mStatus = status;
    }

}
