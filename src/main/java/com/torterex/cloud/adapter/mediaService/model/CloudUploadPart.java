/*
 * Holds one entry of a CloudUpload's parts list: its own id, the id of the upload it belongs to,
 * its part number and its size as an int. All values are set once through the Builder and read
 * through getters.
 */
package com.torterex.cloud.adapter.mediaService.model;

public class CloudUploadPart {
    private int mId;
    private String mUploadId;
    private int mPartNumber;
    private int mFileSize;

    private CloudUploadPart(Builder builder) {
        mId = builder.id;
        mUploadId = builder.uploadId;
        mPartNumber = builder.partNumber;
        mFileSize = builder.fileSize;
    }

    public int getId() {
        return mId;
    }

    public String getUploadId() {
        return mUploadId;
    }

    public int getPartNumber() {
        return mPartNumber;
    }

    public int getFileSize() {
        return mFileSize;
    }

    /**
     * Fields that are never set stay 0, or null for uploadId, and neither the part number nor the
     * size is range-checked.
     */
    public static class Builder {
        private int id;
        private String uploadId;
        private int partNumber;
        private int fileSize;

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setUploadId(String uploadId) {
            this.uploadId = uploadId;
            return this;
        }

        public Builder setPartNumber(int partNumber) {
            this.partNumber = partNumber;
            return this;
        }

        public Builder setFileSize(int fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public CloudUploadPart build() {
            return new CloudUploadPart(this);
        }
    }
}
