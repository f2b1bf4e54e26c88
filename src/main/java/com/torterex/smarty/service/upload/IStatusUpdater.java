/*
 * Records an upload's bytes uploaded and its file size while the chain progresses.
 */
package com.torterex.smarty.service.upload;

public interface IStatusUpdater {
    public void setBytesUploaded(UploadStatus uploadStatus, long bytesUploaded);
    public void setFileSize(UploadStatus uploadStatus);
}
