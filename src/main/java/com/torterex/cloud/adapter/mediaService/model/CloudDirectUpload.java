/*
 * Describes one direct upload of a media file together with a URL entry for each of its parts,
 * keyed by part number. The Builder collects the upload's fields and the part URL list; the
 * constructor copies the fields and loads the list into the part map. After construction the map
 * stays mutable: putUrl, putAllUrls and updateUrls change it, getUrl looks up a part, and
 * getNumberOfParts counts distinct part numbers. Sizes, dimensions, fps and bitrate are kept as
 * strings exactly as given.
 */
package com.torterex.cloud.adapter.mediaService.model;

import java.util.HashMap;
import java.util.List;

public class CloudDirectUpload {

    private long mId;

    private long mMediumId;

    private boolean mMultipartUploadComplete;

    private boolean mForceTranscoding;

    private boolean mAvailable;

    private String mMediumFormat;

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
     * The key is CloudDirectUploadUrl.getPart(); each part number holds at most one URL, the last
     * one put.
     */
    private HashMap<Integer,CloudDirectUploadUrl> mDirectUploadUrls = new HashMap<>();

    private CloudDirectUpload(Builder builder) {
        mId = builder.id;
        mMediumId = builder.mediumId;
        mMultipartUploadComplete = builder.multipartUploadComplete;
        mForceTranscoding = builder.forceTranscoding;
        mAvailable = builder.available;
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
        mFileExtension = builder.fileExtension;
        mUrl = builder.url;
        // The builder's URL list is required: if setDirecUploadUrls was never called the list is
        // null and the loop in putAllUrls throws NullPointerException. Only the list's entries are
        // kept, not the list itself.
        putAllUrls(builder.direcUploadUrls);
    }

    public long getUploadId() {
        return mId;
    }

    public long getMediumId() {
        return mMediumId;
    }

    public boolean isMultipartUploadComplete() {
        return mMultipartUploadComplete;
    }

    public boolean isForceTranscoding() {
        return mForceTranscoding;
    }

    public boolean isAvailable() {
        return mAvailable;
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

    public String getFileExtension() {
        return mFileExtension;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * A URL whose builder never had setPart called has part 0, so several such URLs replace one
     * another under key 0.
     */
    public void putUrl(CloudDirectUploadUrl cloudDirectUploadUrl) {
        mDirectUploadUrls.put(cloudDirectUploadUrl.getPart(),cloudDirectUploadUrl);
    }

    public CloudDirectUploadUrl getUrl(int part) {
        // Returns null when no URL is stored for that part.
        return mDirectUploadUrls.get(part);
    }

    public void clearUrls() {
        mDirectUploadUrls.clear();
    }

    /**
     * Adds to what is already stored; an entry with a part number already present replaces the old
     * one, and other parts stay.
     */
    public void putAllUrls(List<CloudDirectUploadUrl> urls){
        for(CloudDirectUploadUrl url : urls)
            putUrl(url);
    }

    public void updateUrls( List<CloudDirectUploadUrl> urls) {
        // Clearing first leaves only the new list's parts, e.g. stored parts 1, 2, 3 updated with
        // parts 1 and 2 leaves two parts; a null list clears the map and then throws
        // NullPointerException.
        clearUrls();
        putAllUrls(urls);
    }

    public HashMap<Integer,CloudDirectUploadUrl> getDirectUploadUrls(){
        // Returns the live map, so changes made through it affect this upload and
        // getNumberOfParts.
        return mDirectUploadUrls;
    }

    public int getNumberOfParts() {
        // Counts distinct part numbers, not URLs supplied; URLs with parts 1, 2 and 2 give 2.
        return mDirectUploadUrls.size();
    }

    public static class Builder{
        private long id;

        private long mediumId;

        private boolean multipartUploadComplete;

        private boolean forceTranscoding;

        private boolean available;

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

        private List<CloudDirectUploadUrl> direcUploadUrls;


        public Builder setUploadId(long id) {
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

        public Builder setForceTranscoding(boolean forceTranscoding) {
            this.forceTranscoding = forceTranscoding;
            return this;
        }

        public Builder setAvailable(boolean available) {
            this.available = available;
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

        public Builder setFileExtension(String fileExtension) {
            this.fileExtension = fileExtension;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Keeps the list reference; the constructor only reads its entries, so later changes to
         * this list do not reach an upload already built.
         */
        public Builder setDirecUploadUrls(List<CloudDirectUploadUrl> direcUploadUrls){
            this.direcUploadUrls = direcUploadUrls;
            return this;
        }

        public CloudDirectUpload build() {
            return new CloudDirectUpload(this);
        }
    }

}
