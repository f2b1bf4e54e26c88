/*
 * Describes one upload of a medium: identifiers, completion and availability flags, format and
 * size details, and a list of parts. It is filled only through the nested Builder, whose setters
 * each store one value and return the builder; build() then hands all the values to the private
 * constructor in one step. Sizes, dimensions, frame rate and bitrate are kept as strings exactly
 * as given, with no parsing or checking here. Nothing has a default: unset strings and the parts
 * list are null, ids are 0 and flags are false.
 */
package com.torterex.cloud.adapter.mediaService.model;

import java.util.List;

/**
 * The class has no setters, so after build() only the contents of the parts list can change.
 */
public class CloudUpload {
    private long mId;
    private long mMediumId;
    private boolean mMultipartUploadComplete;
    private boolean mAvailable;
    private boolean mForceTranscoding;
    private String mMediumFormat;
    /**
     * Stored as text, not a number; anyone who needs arithmetic must parse it, and an unset value
     * is null.
     */
    private String mFileSize;
    private String mPartSize;
    private String mProfile;
    private String mWidth;
    private String mHeight;
    private String mFps;
    private String mBitrate;
    private String mTranscodeSource;
    private String mGumi;
    private String mFilename;
    private String mFileExtension;
    private String mUrl;

    /**
     * This is the same list object given to Builder.setParts, not a copy, so later changes to that
     * list show through getParts.
     */
    private List<CloudUploadPart> mParts;

    /**
     * Reads the builder's fields once; later setter calls on the same builder do not affect this
     * object, apart from changes made inside a shared parts list.
     */
    private CloudUpload(Builder builder) {
        mParts = builder.parts;
        mId = builder.id;
        mMediumId = builder.mediumId;
        mMultipartUploadComplete = builder.multipartUploadComplete;
        mMediumFormat = builder.mediumFormat;
        mFileSize = builder.fileSize;
        mPartSize = builder.partSize;
        mProfile = builder.profile;
        mWidth = builder.width;
        mHeight = builder.height;
        mFps = builder.fps;
        mBitrate = builder.bitrate;
        mTranscodeSource = builder.transcodeSource;
        mGumi = builder.gumi;
        mFilename = builder.filename;
        mAvailable = builder.available;
        mFileExtension = builder.fileExtension;
        mForceTranscoding = builder.forceTranscoding;
        mUrl = builder.url;
    }

    /**
     * Returns null if setParts was never called.
     */
    public List<CloudUploadPart> getParts() {
        return mParts;
    }

    public long getId() {
        return mId;
    }

    public long getMediumId() {
        return mMediumId;
    }

    public boolean isMultipartUploadComplete() {
        return mMultipartUploadComplete;
    }

    public String getMediumFormat() {
        return mMediumFormat;
    }

    public String getFileSize() {
        return mFileSize;
    }

    public String getPartSize() {
        return mPartSize;
    }

    public String getProfile() {
        return mProfile;
    }

    public String getWidth() {
        return mWidth;
    }

    public String getHeight() {
        return mHeight;
    }

    public String getFps() {
        return mFps;
    }

    public String getBitrate() {
        return mBitrate;
    }

    public String getTranscodeSource() {
        return mTranscodeSource;
    }

    public String getGumi() {
        return mGumi;
    }

    public String getFilename() {
        return mFilename;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public String getFileExtension() {
        return mFileExtension;
    }

    public boolean isForceTranscoding() {
        return mForceTranscoding;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Has no constructor of its own and no validation; build() can be called at any point, even
     * with nothing set.
     */
    public static class Builder {
        private long id;
        private long mediumId;
        private boolean multipartUploadComplete;
        private boolean available;
        private boolean forceTranscoding;
        private String mediumFormat;
        private String fileSize;
        private String partSize;
        private String profile;
        private String width;
        private String height;
        private String fps;
        private String bitrate;
        private String transcodeSource;
        private String gumi;
        private String filename;
        private String fileExtension;
        private String url;

        /**
         * Stays null unless setParts is called, and null is passed through to the upload.
         */
        private List<CloudUploadPart> parts;

        /**
         * Stores the reference, so the caller and every upload built afterwards from this builder
         * share the same list.
         */
        public Builder setParts(List<CloudUploadPart> parts) {
            this.parts = parts;
            return this;
        }

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setMediumId(long mediumId) {
            this.mediumId = mediumId;
            return this;
        }

        public Builder setMultipartUploadComplete(boolean multipartUploadComplete) {
            this.multipartUploadComplete = multipartUploadComplete;
            return this;
        }

        public Builder setMediumFormat(String mediumFormat) {
            this.mediumFormat = mediumFormat;
            return this;
        }

        public Builder setFileSize(String fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setPartSize(String partSize) {
            this.partSize = partSize;
            return this;
        }

        public Builder setProfile(String profile) {
            this.profile = profile;
            return this;
        }

        public Builder setWidth(String width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(String height) {
            this.height = height;
            return this;
        }

        public Builder setFps(String fps) {
            this.fps = fps;
            return this;
        }

        public Builder setBitrate(String bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setTranscodeSource(String transcodeSource) {
            this.transcodeSource = transcodeSource;
            return this;
        }

        public Builder setGumi(String gumi) {
            this.gumi = gumi;
            return this;
        }

        public Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder setAvailable(boolean available) {
            this.available = available;
            return this;
        }

        public Builder setFileExtension(String fileExtension) {
            this.fileExtension = fileExtension;
            return this;
        }

        public Builder setForceTranscoding(boolean forceTranscoding) {
            this.forceTranscoding = forceTranscoding;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Each call creates a new upload from the current builder state; repeated calls share the
         * parts list reference.
         */
        public CloudUpload build() {
            return new CloudUpload(this);
        }
    }
}
