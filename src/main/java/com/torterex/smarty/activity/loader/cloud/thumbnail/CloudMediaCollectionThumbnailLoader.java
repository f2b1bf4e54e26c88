/*
 * Loads thumbnails for the cloud media in one collection. It reuses the parent loader's gateway,
 * selection fields and thumbnail conversion, but swaps in a collection-scoped query and a
 * different observed URI.
 */
package com.torterex.smarty.activity.loader.cloud.thumbnail;

import android.app.Activity;
import android.database.ContentObserver;
import android.util.Log;

import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.smarty.domain.model.mediaLibrary.CloudMediaThumbnail;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

public class CloudMediaCollectionThumbnailLoader extends CloudMediaThumbnailLoader
{
    private final static String TAG = CloudMediaCollectionThumbnailLoader.class.getSimpleName();
    private final long mCollectionId;

    public CloudMediaCollectionThumbnailLoader(Activity activity, String goproUserId,
            long collectionId, String selection, String[] selectionArgs)
    {
        super(activity, goproUserId, selection, selectionArgs);
        mCollectionId = collectionId;
    }

    @Override
    protected void registerDataObserver(ContentObserver observer)
    {
        // Watches the collection URI and its descendants instead of the media URI the parent
        // watches, so the observer is notified of collection changes.
        mActivity.getContentResolver().registerContentObserver(
                CloudColumns.CollectionColumns.URI_MULTIPLE, true, observer);
    }

    @Override
    protected List<CloudMediaThumbnail> loadData()
    {
        Log.d(TAG, "loading media for user: " + mGoProUserId);

        // Adds the collection id to the user id, selection and arguments when querying, so only
        // media in that collection come back.
        List<CloudMedia> mediaList = mGateway.getCloudMediaInCollection(false, mGoProUserId,
                mCollectionId, mSelection, mSelectionArgs);

        // Shares the parent's conversion, so the output has one thumbnail per returned media item.
        return makeThumbnails(mediaList);
    }
}
