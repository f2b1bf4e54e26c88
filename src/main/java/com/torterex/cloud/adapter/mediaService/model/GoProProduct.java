/*
 * Immutable product record with an id, a name and a thumbnail URL, created through the nested
 * Builder.
 */
package com.torterex.cloud.adapter.mediaService.model;

public class GoProProduct {
    private long mProductId;
    private String mName;
    private String mThumbnailUrl;

    private GoProProduct(Builder builder) {
        mProductId = builder.productId;
        mName = builder.name;
        mThumbnailUrl = builder.thumbnailUrl;
    }

    public long getProductId() {
        return mProductId;
    }

    public String getName() {
        return mName;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    /**
     * Stores values without checks; anything not set is 0 or null, and build() can be called
     * repeatedly to make independent records.
     */
    public static class Builder {
        private long productId;
        private String name;
        private String thumbnailUrl;

        public Builder setProductId(long productId) {
            this.productId = productId;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public GoProProduct build() {
            return new GoProProduct(this);
        }
    }
}
