/*
 * Model of one channels feed item, filled through its nested Builder. The builder collects the
 * scalar fields, parses the published-date string into a Date, and gathers preview images into a
 * set that build() hands to the new instance. PreviewImage is a value type whose equals and
 * hashCode cover url, height and width, which lets the set drop repeated sizes. Readers get the
 * images as a fresh list on each getPreviewImages call.
 */
package com.torterex.cloud.adapter.channels.model;

import com.torterex.cloud.adapter.CloudUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelsMedia {

    private final long mCloudId;
    private final String mPermalink;
    private final String mAuthor;
    private final String mDescription;
    private final Date mPublishedDate;
    private final String mTitle;
    private final Set<PreviewImage> mPreviewImages;

    private ChannelsMedia(Builder builder) {
        mCloudId = builder.cloudId;
        mPermalink = builder.permalink;
        mAuthor = builder.author;
        mDescription = builder.description;
        mPublishedDate = builder.publishedDate;
        mTitle = builder.title;
        // The builder's set object itself is stored, not a copy, so images added to the same
        // builder after build() also appear here, and instances built from one builder share one
        // set.
        mPreviewImages = builder.mPreviewImages;
    }

    public long getCloudId() {
        return mCloudId;
    }

    public String getPermalink() {
        return mPermalink;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public Date getPublishedDate() {
        return mPublishedDate;
    }

    public List<PreviewImage> getPreviewImages() {
        // Copies the set into a new list on each call, so callers can change the list without
        // touching this object; order follows HashSet iteration, not the order the images were
        // added.
        return new ArrayList<>(mPreviewImages);
    }

    /**
     * Value object for one image size; it is a HashSet element, so equals and hashCode must keep
     * covering the same three fields.
     */
    public static class PreviewImage {

        private final String mUrl;

        private final int mHeight;

        private final int mWidth;

        public PreviewImage(String url, int height, int width) {
            mUrl = url;
            mHeight = height;
            mWidth = width;
        }

        public String getUrl() {
            return mUrl;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getWidth() {
            return mWidth;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PreviewImage that = (PreviewImage) o;

            if (mHeight != that.mHeight) return false;
            if (mWidth != that.mWidth) return false;
            // A null url is equal only to another null url.
            if (mUrl != null ? !mUrl.equals(that.mUrl) : that.mUrl != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same fields that equals compares, using 0 for a null url; e.g. url
            // null, height 2, width 3 gives 31*(31*0+2)+3 = 65.
            int result = mUrl != null ? mUrl.hashCode() : 0;
            result = 31 * result + mHeight;
            result = 31 * result + mWidth;
            return result;
        }
    }

    public static class Builder {
        /**
         * The quoted T and Z are matched as literal text, so the trailing Z carries no zone and
         * the formatter's default time zone applies; this one static instance serves every
         * Builder.
         */
        private static final SimpleDateFormat FORMAT_CHANNELS_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        private long cloudId;
        private String permalink;
        private String author;
        private String description;
        private Date publishedDate;
        private String title;
        /**
         * Starts empty, so an item built without addPreviewImage calls has no preview images.
         */
        private Set<PreviewImage> mPreviewImages = new HashSet<>();

        public Builder setCloudId(long cloudId) {
            this.cloudId = cloudId;
            return this;
        }

        public Builder setPermalink(String permalink) {
            this.permalink = permalink;
            return this;
        }

        public Builder setAuthor(String author) {
            this.author = author;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPublishedDate(String publishedDate) {
            // Parses at once, so the Date is fixed by this call; what a malformed or null string
            // yields is decided by CloudUtil.parseDate.
            this.publishedDate = CloudUtil.parseDate(FORMAT_CHANNELS_DATE, publishedDate);
            return this;
        }

        public Builder addPreviewImage(PreviewImage image) {
            // Adding an image equal to one already present leaves the set unchanged.
            mPreviewImages.add(image);
            return this;
        }

        public ChannelsMedia build() {
            return new ChannelsMedia(this);
        }
    }
}
