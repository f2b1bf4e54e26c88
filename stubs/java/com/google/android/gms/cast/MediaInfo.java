package com.google.android.gms.cast;

/**
 * Stand-in for Google Cast's MediaInfo: an item to cast, built with MediaInfo.Builder; not the
 * real library.
 */
public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;
    private final String mContentType;
    private final int mStreamType;
    private final MediaMetadata mMetadata;

    private MediaInfo(Builder builder) {
        mContentId = builder.mContentId;
        mContentType = builder.mContentType;
        mStreamType = builder.mStreamType;
        mMetadata = builder.mMetadata;
    }

    public static class Builder {
        private final String mContentId;
        private String mContentType;
        private int mStreamType;
        private MediaMetadata mMetadata;

        public Builder(String contentId) {
            mContentId = contentId;
        }

        public Builder setContentType(String contentType) {
            mContentType = contentType;
            return this;
        }

        public Builder setStreamType(int streamType) {
            mStreamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
            return this;
        }

        /**
         * This stub builds with no checks, unlike the real builder, which rejects an empty content
         * id or content type, or an unset stream type, with IllegalArgumentException.
         */
        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
