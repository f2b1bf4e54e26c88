/*
 * Maps publishing states between the lowercase strings used on the cloud side and the integer
 * codes returned by getDbValue; both lookups fall back to Unknown.
 */
package com.torterex.cloud.adapter.mediaService.model;

import java.util.Locale;

public enum CloudPublishingState {
    Unknown("-1", 0),
    UnPublished("unpublished", 1),
    Publishing("publishing", 2),
    Published("published", 3);

    private final String mCloudValue;
    private final int mDbValue;

    private CloudPublishingState(String cloudValue, int dbValue) {
        mCloudValue = cloudValue;
        mDbValue = dbValue;
    }

    public int getDbValue() {
        return mDbValue;
    }

    /**
     * Null gives Unknown. Otherwise the input is lower-cased with Locale.ROOT and must match a
     * cloud value exactly, so "Published" gives Published, but " published" with a leading space
     * gives Unknown.
     */
    public static CloudPublishingState fromCloud(String cv) {
        CloudPublishingState result = CloudPublishingState.Unknown;
        if (cv != null) {
            CloudPublishingState[] values = CloudPublishingState.values();
            for (CloudPublishingState state : values) {
                if (cv.toLowerCase(Locale.ROOT).equals(state.mCloudValue)) {
                    result = state;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A code of 3 gives Published, and any code outside 0 to 3 gives Unknown.
     */
    public static CloudPublishingState fromDb(int dv) {
        CloudPublishingState result = CloudPublishingState.Unknown;
        CloudPublishingState[] values = CloudPublishingState.values();

        for (CloudPublishingState state : values) {
            if (dv == state.mDbValue) {
                result = state;
                break;
            }
        }
        return result;
    }
    
    public String getCloudValue() {
        return mCloudValue;
    }
}
