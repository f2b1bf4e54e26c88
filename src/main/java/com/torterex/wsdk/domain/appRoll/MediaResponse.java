package com.torterex.wsdk.domain.appRoll;

import java.util.ArrayList;
import java.util.List;

/**
 * Response object used when retrieving media from the camera.
 *
 * @param <T>
 */
public class MediaResponse<T> {
    private String mSdCardGuid;

    private List<T> mData;

    public MediaResponse(String sdCardGuid, List<T> data) {
        mSdCardGuid = sdCardGuid;
        // Stores the given list itself, so later changes to that list show through getData().
        mData = data;
    }

    /**
     * @param <E>
     * @return An empty MediaResponse object
     */
    public static <E> MediaResponse<E> newEmptyInstance() {
        // Same shape as a parse that found no "id" key and no media: an empty GUID and an empty
        // list.
        return new MediaResponse<E>("", new ArrayList<E>());
    }

    public String getSdCardGuid() {
        return mSdCardGuid;
    }

    public List<T> getData() {
        return mData;
    }
}
