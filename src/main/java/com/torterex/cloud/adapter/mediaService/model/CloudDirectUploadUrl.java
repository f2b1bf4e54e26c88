/*
 * Describes one upload part's request target: the URL, method, authorization and date strings, the
 * part number it belongs to, when it was fetched and how long it lasts. The Builder sets these
 * once; afterwards only the status can change, through setStatus.
 */
package com.torterex.cloud.adapter.mediaService.model;

public class CloudDirectUploadUrl {

    private String mAuthorization;

    private String mUrl;

    private String mXAmzDate;

    /**
     * The -1 start value is always replaced, since the constructor copies builder.part, which is 0
     * unless setPart is called.
     */
    private int mPart = -1;

    private String mMethod;

    /**
     * Starts at 0 and changes only through setStatus.
     */
    private int mStatus = 0;

    private long mFetchTime;

    /**
     * Stored as given next to mFetchTime; nothing in this class combines the two into an expiry
     * time.
     */
    private int mExpiresInSeconds;

    private CloudDirectUploadUrl(Builder builder) {
        mAuthorization = builder.authorization;
        mUrl = builder.url;
        mXAmzDate = builder.xAmzDate;
        mPart = builder.part;
        mMethod = builder.method;
        mFetchTime = builder.fetchTime;
        mExpiresInSeconds = builder.expiresInSeconds;
    }

    public String getAuthorization() {
        return mAuthorization;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getXAmzDate() {
        return mXAmzDate;
    }

    /**
     * CloudDirectUpload uses this as its map key, so two URLs with the same part number replace
     * each other there.
     */
    public int getPart() {
        return mPart;
    }

    public String getMethod() {
        return mMethod;
    }
    public int getStatus(){
        return mStatus;
    }
    public void setStatus(int status){
        mStatus = status;
    }

    public long getFetchTime() {
        return mFetchTime;
    }
    public int getExpiresInSeconds(){
        return mExpiresInSeconds;
    }

    public static class Builder {

        private String authorization;
        private String url;
        private String xAmzDate;
        private int part;
        private String method;
        private int status;
        private long fetchTime;
        private int expiresInSeconds;

        public Builder setAuthorization(String authorization) {
            this.authorization = authorization;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setXAmzDate(String xAmzDate) {
            this.xAmzDate = xAmzDate;
            return this;
        }

        public Builder setPart(int part) {
            this.part = part;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public Builder setFetchTime(long fetchTime) {
            this.fetchTime = fetchTime;
            return this;
        }

        public Builder setExpiresInSeconds(int expiresInSeconds){
            this.expiresInSeconds = expiresInSeconds;
            return this;
        }


        public CloudDirectUploadUrl build() {
            return new CloudDirectUploadUrl(this);
        }
    }
}
