/*
 * Describes one media upload as it waits in or moves through a queue: creation time, media URI,
 * owning user id, status, file size and bytes sent so far. The fields are plain settable values
 * with no checks between them, so callers must keep bytes uploaded and status consistent
 * themselves. Status supplies numeric codes and groups the completed and failed outcomes.
 */
package com.torterex.smarty.domain.model.cloud;

import android.net.Uri;

public class QueuedUpload {
    private long mCreated;
    private Uri mMediaUri;
    private String mGoProUserId;
    private Status mStatus;
    private long mFileSize;
    private long mBytesUploaded;
    /**
     * Starts true, so a new upload counts as a source upload until it is set otherwise.
     */
    private boolean mUploadIsSource = true;

    public boolean isUploadIsSource() {
        return mUploadIsSource;
    }

    public void setUploadIsSource(boolean uploadIsSource) {
        mUploadIsSource = uploadIsSource;
    }

    /**
     * Each code equals its declaration position, from 0 for SUBMITTED through 11 for
     * FAILURE_GUMI_CALCULATION.
     */
    public enum Status {
        SUBMITTED(0),
        QUEUED(1),
        ACTIVE(2),
        PAUSED(3),
        CANCELED(4),
        COMPLETED(5),
        COMPLETED_ALREADY_UPLOADED(6),
        FAILURE_LOW_RESOLUTION(7),
        FAILURE_FILE_NOT_FOUND(8),
        FAILURE_UNRECOVERABLE(9),
        FAILURE_USER_ACCOUNT_NOT_FOUND(10),
        FAILURE_GUMI_CALCULATION(11);

        private int mId;

        Status(int code) {
            mId = code;
        }

        public int getId() {
            return mId;
        }

        /**
         * Scans the constants in order and returns the first one with a matching code, or null
         * when none has it, as for 12 or -1.
         */
        public static Status withId(int id) {
            Status result = null;
            for (Status status : values()) {
                if (status.getId() == id) {
                    result = status;
                    break;
                }
            }
            return result;
        }

        /**
         * Both helpers compare by identity, so a null status gives false. SUBMITTED, QUEUED,
         * ACTIVE, PAUSED and CANCELED belong to neither group.
         */
        public static boolean isCompleted(Status status) {
            return status == COMPLETED || status == COMPLETED_ALREADY_UPLOADED;
        }

        public static boolean isFailed(Status status) {
            return status == FAILURE_LOW_RESOLUTION
                    || status == FAILURE_FILE_NOT_FOUND
                    || status == FAILURE_UNRECOVERABLE
                    || status == FAILURE_USER_ACCOUNT_NOT_FOUND
                    || status == FAILURE_GUMI_CALCULATION;
        }
    }

    public long getCreated() {
        return mCreated;
    }

    public void setCreated(long created) {
        mCreated = created;
    }

    public Uri getMediaUri() {
        return mMediaUri;
    }

    public void setMediaUri(Uri mediaUri) {
        mMediaUri = mediaUri;
    }

    public String getGoProUserId() {
        return mGoProUserId;
    }

    public void setGoProUserId(String goProUserId) {
        mGoProUserId = goProUserId;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public long getBytesUploaded() {
        return mBytesUploaded;
    }

    public void setBytesUploaded(long bytesUploaded) {
        mBytesUploaded = bytesUploaded;
    }
}
