/*
 * Mutable record of a cloud collection. The id, owner user id and title are fixed at construction,
 * while an ordered list of member media cloud ids grows and a request status and table id can be
 * set. Equality covers list order and request status but not the table id, while hashCode uses
 * only the three constructor values.
 */
package com.torterex.cloud.adapter.mediaService.model;

import java.util.ArrayList;

public class CloudMediaCollection {
    private final long mCloudId;
    private final String mGoProUserId;
    private final String mTitle;
    /**
     * Kept in insertion order and allows duplicates; addMediaId only appends.
     */
    private final ArrayList<Long> mMediaCloudIds;

    private int mRequestStatus;
    private int mTableId;

    public CloudMediaCollection(long cloudId, String goproUserId, String title) {
        mMediaCloudIds = new ArrayList<>();
        mCloudId = cloudId;
        mGoProUserId = goproUserId;
        mTitle = title;
    }

    public void addMediaId(long mediaCloudId) {
        mMediaCloudIds.add(mediaCloudId);
    }

    public void setRequestStatus(int requestStatus) {
        mRequestStatus = requestStatus;
    }

    public void setTableId(int tableId) {
        mTableId = tableId;
    }

    public long getCloudId() {
        return mCloudId;
    }

    public String getGoProUserId() {
        return mGoProUserId;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns a copy, so membership changes only through addMediaId.
     */
    public ArrayList<Long> getMediaCloudIds() {
        return new ArrayList<>(mMediaCloudIds);
    }

    public int getRequestStatus() {
        return mRequestStatus;
    }

    public int getTableId() {
        return mTableId;
    }

    @Override public boolean equals(Object o) {
        if(o == this) return true;
        if(!(o instanceof CloudMediaCollection)) return false;

        CloudMediaCollection thatCollection = (CloudMediaCollection) o;
        // Member ids must match element by element in the same order, so [1, 2] is not equal to
        // [2, 1].
        return this.mCloudId == thatCollection.mCloudId &&
                this.mGoProUserId.equals(thatCollection.mGoProUserId) &&
                this.mTitle.equals(thatCollection.mTitle) &&
                this.mRequestStatus == thatCollection.mRequestStatus &&
                this.mMediaCloudIds.equals(thatCollection.mMediaCloudIds);
    }

    @Override public int hashCode() {
        // Uses only fields fixed at construction, so changing status or membership never changes
        // the hash, and equal objects still hash alike.
        int result = (int) (mCloudId ^ (mCloudId >>> 32));
        result = 31 * result + (mGoProUserId == null ? 0 : mGoProUserId.hashCode());
        result = 31 * result + (mTitle == null ? 0 : mTitle.hashCode());
        return result;
    }

}
