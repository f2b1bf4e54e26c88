/*
 * Builds four fixed virtual collections: all media, highlighted, deleted and profile. Each one
 * comes from a selection built for its collection type. For each type it reads the first returned
 * media item to get a cover id, runs a separate count with the same selection, and wraps both with
 * a localized title in a view info. The class extends AsyncListLoader directly, so the first-load
 * trigger logic of CloudLoaderBase does not apply. It reloads when the media URI or any URI below
 * it changes.
 */
package com.torterex.smarty.activity.loader.cloud;

import android.content.Context;
import android.database.ContentObserver;

import com.torterex.android.AsyncListLoader;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.loader.cloud.media.CloudMediaSelectionBuilder;
import com.torterex.smarty.domain.applogic.data.SelectionParameters;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.smarty.domain.model.cloud.CloudMediaSmartCollectionViewInfo;
import com.torterex.smarty.provider.CloudColumns;

import java.util.ArrayList;
import java.util.List;

public class CloudMediaSmartCollectionLoader extends AsyncListLoader<CloudMediaSmartCollectionViewInfo>
{
    private CloudMediaGateway mGateway;
    private Context mContext;
    private String mGoProUserId;

    public CloudMediaSmartCollectionLoader(Context context, String goProUserId)
    {
        super(context);
        mGateway = new CloudMediaGateway(context);
        mContext = context;
        mGoProUserId = goProUserId;
    }

    @Override
    protected void registerDataObserver(ContentObserver observer)
    {
        mContext.getContentResolver().registerContentObserver(CloudColumns.MediaColumns.URI_MULTIPLE, true, observer);
    }

    @Override
    protected List<CloudMediaSmartCollectionViewInfo> loadData()
    {
        // The order of these adds sets the order in which the collections are shown in the result.
        List<CloudMediaSmartCollectionViewInfo> collections = new ArrayList<CloudMediaSmartCollectionViewInfo>();
        collections.add(createViewInfo(R.string.collection_title_all_media, CloudMediaCollectionType.ALL_MEDIA));
        collections.add(createViewInfo(R.string.collection_title_hilighted_media, CloudMediaCollectionType.HILIGHTED_MEDIA));
        collections.add(createViewInfo(R.string.collection_title_deleted_media, CloudMediaCollectionType.DELETED_MEDIA));
        collections.add(createViewInfo(R.string.collection_title_profile_media, CloudMediaCollectionType.PROFILE));
        return collections;
    }

    private CloudMediaSmartCollectionViewInfo createViewInfo(int titleStringResource, CloudMediaCollectionType type)
    {
        CloudMediaSelectionBuilder cloudMediaBuilder = CloudMediaSelectionBuilder.createSelection(type);
        SelectionParameters selection = cloudMediaBuilder.build();

        // Only the first element of the returned list is read.
        List<CloudMedia> medias = mGateway.getCloudMedia(mGoProUserId,
                                                         selection.getSelection(),
                                                         selection.getSelectionArgs(),
                                                         Integer.valueOf(1),
                                                         false,
                                                         false,
                                                         false);
        long firstMediaId;
        // When nothing matches, -1 stands in for the cover id, and the check below then skips it.
        if (medias.isEmpty())
        {
            firstMediaId = -1;
        }
        else
        {
            firstMediaId = medias.get(0).getCloudId();
        }

        // The count is a separate query with the same selection and arguments, independent of the
        // item list read above.
        int count = mGateway.getMediaCount(mGoProUserId, selection.getSelection(), selection.getSelectionArgs());

        // This collection is built here in memory with id 0 and the localized title. It is not
        // read from the gateway.
        CloudMediaCollection virtualCollection = new CloudMediaCollection(0L, mGoProUserId, mContext.getString(titleStringResource));
        // Only positive ids are added. For example, an empty query gives -1, so the collection
        // carries no media id.
        if (firstMediaId > 0)
        {
            virtualCollection.addMediaId(firstMediaId);
        }

        return new CloudMediaSmartCollectionViewInfo(virtualCollection, type, count);
    }
}
