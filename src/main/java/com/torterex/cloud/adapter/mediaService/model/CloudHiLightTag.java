/*
 * Records one tag placed on a cloud media item: the tag's own cloud id, the id of the media it
 * belongs to, a time value and a user id, all set through the Builder and read-only afterwards.
 */
package com.torterex.cloud.adapter.mediaService.model;

public class CloudHiLightTag {
    private final long mCloudId;
    private final long mCloudMediaCloudId;
    private final int mTime;
    private final String mGoProUserId;

    private CloudHiLightTag(Builder builder) {
        mCloudId = builder.cloudId;
        mCloudMediaCloudId = builder.mediaCloudId;
        mTime = builder.time;
        mGoProUserId = builder.userId;
    }

    public long getCloudId() {
        return mCloudId;
    }

    public long getMediaCloudId() {
        return mCloudMediaCloudId;
    }

    public int getTime() {
        return mTime;
    }

    public String getGoProUserId() {
        return mGoProUserId;
    }

    /**
     * Fields left unset stay 0 for the ids and time and null for the user id; build() applies no
     * checks.
     */
    public static class Builder {

        private long cloudId;
        private long mediaCloudId;
        private int time;
        private String userId;

        public Builder setCloudId(long val) {
            this.cloudId = val;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setMediaCloudId(long val) {
            this.mediaCloudId = val;
            return this;
        }

        public Builder setTime(int time) {
            this.time = time;
            return this;
        }

        public CloudHiLightTag build() {
            return new CloudHiLightTag(this);
        }
    }
}
