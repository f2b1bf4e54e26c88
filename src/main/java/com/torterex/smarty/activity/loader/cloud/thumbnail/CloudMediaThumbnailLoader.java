/*
 * An asynchronous list loader that fetches a user's cloud media through CloudMediaGateway,
 * filtered by a selection string and its arguments, and turns each item into a
 * CloudMediaThumbnail. It overrides registerDataObserver and loadData from AsyncListLoader.
 * Subclasses override the same two methods and reuse the protected fields and makeThumbnails.
 */
package com.torterex.smarty.activity.loader.cloud.thumbnail;

import android.app.Activity;
import android.database.ContentObserver;
import android.util.Log;

import com.torterex.android.AsyncListLoader;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.mediaLibrary.CloudMediaThumbnail;
import com.torterex.smarty.provider.CloudColumns;

import java.util.ArrayList;
import java.util.List;

public class CloudMediaThumbnailLoader extends AsyncListLoader<CloudMediaThumbnail>
{
    private final static String TAG = CloudMediaThumbnailLoader.class.getSimpleName();
    protected final Activity mActivity;
    protected final String mGoProUserId;
    protected final String mSelection;
    protected final String[] mSelectionArgs;
    /**
     * Unlike the other fields this one is not final. It is created from the activity in the
     * constructor.
     */
    protected CloudMediaGateway mGateway;

    public CloudMediaThumbnailLoader(Activity activity, String goproUserId, String selection,
            String[] selectionArgs)
    {
        super(activity);
        mGateway = new CloudMediaGateway(activity);
        mActivity = activity;
        mGoProUserId = goproUserId;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
    }

    @Override
    protected void registerDataObserver(ContentObserver observer)
    {
        // Passing true also registers for descendant URIs, so changes under the media URI notify
        // the observer too.
        mActivity.getContentResolver().registerContentObserver(
                CloudColumns.MediaColumns.URI_MULTIPLE, true, observer);
    }

    @Override
    protected List<CloudMediaThumbnail> loadData()
    {
        Log.d(TAG, "loading media for user: " + mGoProUserId);

        List<CloudMedia> mediaList = mGateway.getCloudMedia(mGoProUserId, mSelection,
                mSelectionArgs, false, false, false);

        return makeThumbnails(mediaList);
    }

    protected List<CloudMediaThumbnail> makeThumbnails(List<CloudMedia> media)
    {
        // media must not be null, because its size is read first to presize the list. An empty
        // input gives an empty result.
        List<CloudMediaThumbnail> thumbnailList = new ArrayList<CloudMediaThumbnail>(media.size());

        for (CloudMedia cloudMedia : media)
        {
            // Makes one thumbnail per media item, keeping the input order.
            CloudMediaThumbnail thumbnail = new CloudMediaThumbnail(cloudMedia);
            thumbnailList.add(thumbnail);
        }
        return thumbnailList;
    }
}
