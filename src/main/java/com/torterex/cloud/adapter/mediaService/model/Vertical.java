/*
 * Holds a vertical's numeric id and description, set once through the nested Builder; an unset id
 * stays 0 and an unset description stays null.
 */
package com.torterex.cloud.adapter.mediaService.model;

public class Vertical {
    private long mVerticalsId;
    private String mDescription;

    private Vertical(Builder builder) {
        mVerticalsId = builder.verticalsId;
        mDescription = builder.description;
    }

    public long getVerticalsId() {
        return mVerticalsId;
    }

    public String getDescription() {
        return mDescription;
    }

    public static class Builder {
        private long verticalsId;
        private String description;

        public Builder setVerticalsId(long verticalsId) {
            this.verticalsId = verticalsId;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Each call returns a new instance built from the current builder values.
         */
        public Vertical build() {
            return new Vertical(this);
        }
    }
}
