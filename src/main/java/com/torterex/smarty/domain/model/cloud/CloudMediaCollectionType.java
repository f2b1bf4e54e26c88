/*
 * Lists the kinds of cloud media collection, each with a numeric id and a string key.
 */
package com.torterex.smarty.domain.model.cloud;

public enum CloudMediaCollectionType {
    ALL_MEDIA(0, "key_fragment_cloud"),
    HILIGHTED_MEDIA(1, "key_fragment_cloud_hilighted_media"),
    DELETED_MEDIA(2, "key_fragment_cloud_deleted_media"),
    PROFILE(3, "key_fragment_cloud_profile_media"),
    USER(4, "key_fragment_cloud_single_collection"); // always last enum

    private int mId;
    private String mKey;

    CloudMediaCollectionType(int id, String key) {
        mId = id;
        mKey = key;
    }

    public int getId() {
        return mId;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Maps a position in declaration order back to a constant and returns null for negative or
     * too-large positions. The ids here equal those positions, so atOrdinal(2) gives
     * DELETED_MEDIA.
     */
    public static CloudMediaCollectionType atOrdinal(int ordinal) {
        CloudMediaCollectionType[] values = CloudMediaCollectionType.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

}
