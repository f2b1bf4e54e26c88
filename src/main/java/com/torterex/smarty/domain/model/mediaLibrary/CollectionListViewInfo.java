/*
 * Describes one row of a collection list: either a cloud collection entry with its info, or a
 * title row with no info. Rows are built through Builder, ordered by priority alone, and compared
 * for equality on title, priority and info together.
 */
package com.torterex.smarty.domain.model.mediaLibrary;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionViewInfo;

public class CollectionListViewInfo implements Comparable<CollectionListViewInfo> {

    private CloudMediaCollectionViewInfo mInfo;
    private String mTitle;
    private final int mPriority;

    /**
     * Returned by getViewType for rows without info; enum ordinals start at 0, so -1 never matches
     * a collection type.
     */
    public static final int COLLECTION_TITLE_VIEW_TYPE = -1;

    private CollectionListViewInfo(final Builder builder) {
        mInfo = builder.info;
        mTitle = builder.title;
        mPriority = builder.priority;
    }

    public CloudMediaCollectionViewInfo getInfo() {
        return mInfo;
    }

    public int getCount() {
        return mInfo != null ? mInfo.getCount() : 0;
    }

    public CloudMediaCollectionType getType() {
        return mInfo != null ? mInfo.getType() : null;
    }

    public int getViewType() {
        CloudMediaCollectionType type = getType();
        return type != null ? type.ordinal() : COLLECTION_TITLE_VIEW_TYPE;
    }

    public String getTitle() {
        // Falls back to the collection's title only when mTitle is null. Builder starts title as
        // "", so this happens only after an explicit setTitle(null); a row built without setTitle
        // shows "".
        return mTitle != null ? mTitle : mInfo != null ? mInfo.getCloudMediaCollection().getTitle() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof CollectionListViewInfo)) {
            return false;
        }

        CollectionListViewInfo that = (CollectionListViewInfo) o;

        // Two null infos count as equal; a null and a non-null info do not.
        boolean infoEquals = false;
        if (mInfo == null && that.mInfo == null) {
            infoEquals = true;
        }
        if (mInfo != null && that.mInfo != null) {
            infoEquals = mInfo.equals(that.mInfo);
        }

        return TextUtils.equals(mTitle, that.mTitle) && mPriority == that.mPriority && infoEquals;
    }

    @Override
    public int compareTo(@NonNull final CollectionListViewInfo another) {
        // Only priority is compared, so rows that are not equal can still rank as ties.
        return mPriority < another.mPriority ? -1 : (mPriority > another.mPriority ? 1 : 0);
    }

    public static class Builder {

        private CloudMediaCollectionViewInfo info;
        /**
         * Defaults apply when the matching setter is not called before build().
         */
        private String title = "";
        private int priority = 0;

        public Builder setInfo(final CloudMediaCollectionViewInfo info) {
            this.info = info;
            return this;
        }

        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public Builder setPriority(final int priority) {
            this.priority = priority;
            return this;
        }

        public CollectionListViewInfo build() {
            return new CollectionListViewInfo(this);
        }

    }
}
