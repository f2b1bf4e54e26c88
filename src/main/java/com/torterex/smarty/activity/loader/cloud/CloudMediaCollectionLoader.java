/*
 * Loads a user's cloud media collections through the gateway and wraps each one in a view info
 * object, keeping the gateway's order. Reloads are triggered by changes at or below the
 * collections URI. Through CloudLoaderBase, only the first load passes triggerGet as true.
 */
package com.torterex.smarty.activity.loader.cloud;

import android.content.Context;
import android.database.ContentObserver;
import android.util.Log;

import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionViewInfo;
import com.torterex.smarty.provider.CloudColumns;

import java.util.ArrayList;
import java.util.List;

public class CloudMediaCollectionLoader extends CloudLoaderBase<CloudMediaCollectionViewInfo>
{
    private CloudMediaGateway mGateway;
    private Context mContext;
    private String mGoProUserId;

    public CloudMediaCollectionLoader(Context context, String goProUserId)
    {
        super(context);
        mGateway = new CloudMediaGateway(context);
        mContext = context;
        mGoProUserId = goProUserId;
    }

    @Override
    protected void registerDataObserver(ContentObserver observer)
    {
        mContext.getContentResolver().registerContentObserver(CloudColumns.CollectionColumns.URI_MULTIPLE, true, observer);
    }

    @Override
    protected List<CloudMediaCollectionViewInfo> loadData(boolean triggerGet)
    {
        Log.d("GoProSyncAdapter", "loader load data...");
        return buildViewModels(mGateway.getCollections(mGoProUserId, triggerGet));
    }

    private List<CloudMediaCollectionViewInfo> buildViewModels(List<CloudMediaCollection> collections)
    {
        // The gateway must return a non-null list, because size() is called on it here.
        Log.d("GoProSyncAdapter", "loader build view models: " + collections.size());
        List<CloudMediaCollectionViewInfo> resultCollections = new ArrayList<CloudMediaCollectionViewInfo>();
        // Each collection becomes one view info, in the same order. An empty input gives an empty
        // result list.
        for (CloudMediaCollection c : collections)
        {
            resultCollections.add(new CloudMediaCollectionViewInfo(c));
        }
        return resultCollections;
    }
}
