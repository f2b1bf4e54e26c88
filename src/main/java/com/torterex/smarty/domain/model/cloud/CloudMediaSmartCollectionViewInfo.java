/*
 * Extends the collection view with a type and a count supplied by the caller, replacing the fixed
 * USER type and the id-list size, so any CloudMediaCollectionType and any count can be given.
 */
package com.torterex.smarty.domain.model.cloud;

import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;

public class CloudMediaSmartCollectionViewInfo extends CloudMediaCollectionViewInfo {
    private int mCount;
    private CloudMediaCollectionType mType;

    public CloudMediaSmartCollectionViewInfo(CloudMediaCollection cloudMediaCollection, CloudMediaCollectionType type, int count) {
        super(cloudMediaCollection);
        mType = type;
        mCount = count;
    }

    @Override
    public CloudMediaCollectionType getType() {
        return mType;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o == this) {
            result = true;
        } else if (o instanceof CloudMediaSmartCollectionViewInfo) {
            CloudMediaSmartCollectionViewInfo thatViewInfo = (CloudMediaSmartCollectionViewInfo) o;
            // Equality needs the same count, the same type and an equal wrapped collection, so two
            // views of one collection with counts 10 and 12 are not equal.
            result = mCount == thatViewInfo.mCount
                    && mType.equals(thatViewInfo.mType)
                    && getCloudMediaCollection().equals(thatViewInfo.getCloudMediaCollection());
        }
        return result;
    }

}
