/*
 * Wraps a cloud media collection for display as a user collection. Its item count comes from the
 * collection's cloud id list, and its equality comes from the wrapped collection.
 */
package com.torterex.smarty.domain.model.cloud;

import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;

public class CloudMediaCollectionViewInfo {
    private CloudMediaCollection mCloudMediaCollection;

    public CloudMediaCollectionViewInfo(CloudMediaCollection cloudMediaCollection) {
        mCloudMediaCollection = cloudMediaCollection;
    }

    public CloudMediaCollection getCloudMediaCollection() {
        return mCloudMediaCollection;
    }

    public CloudMediaCollectionType getType() {
        return CloudMediaCollectionType.USER;
    }

    /**
     * Recomputed on each call from the size of the wrapped collection's id list; the subclass
     * replaces this with a stored count.
     */
    public int getCount() {
        return mCloudMediaCollection.getMediaCloudIds().size();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o == this) {
            result = true;
        } else if (o instanceof CloudMediaCollectionViewInfo) {
            CloudMediaCollectionViewInfo thatViewInfo = (CloudMediaCollectionViewInfo) o;
            // Two wrappers are equal when their wrapped collections are equal.
            result = mCloudMediaCollection.equals(thatViewInfo.mCloudMediaCollection);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return mCloudMediaCollection == null ? 0 : mCloudMediaCollection.hashCode();
    }

}
