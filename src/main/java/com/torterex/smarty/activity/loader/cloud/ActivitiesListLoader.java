/*
 * Loads the list of verticals from the cloud media gateway. Through CloudLoaderBase, the first
 * load passes true to request a fetch and later loads pass false.
 */
package com.torterex.smarty.activity.loader.cloud;

import android.content.Context;
import android.database.ContentObserver;

import com.torterex.cloud.adapter.mediaService.model.Vertical;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

public class ActivitiesListLoader extends CloudLoaderBase<Vertical>
{
    private CloudMediaGateway mGateway;
    private Context mContext;

    public ActivitiesListLoader(Context context)
    {
        super(context);
        mGateway = new CloudMediaGateway(context);
        mContext = context;
    }

    @Override
    protected void registerDataObserver(ContentObserver observer)
    {
        // Passing true for notifyForDescendants means a change at any URI below the verticals URI
        // also starts a reload.
        mContext.getContentResolver().registerContentObserver(CloudColumns.VerticalsColumns.URI_MULTIPLE, true, observer);
    }

    @Override
    protected List<Vertical> loadData(boolean triggerGet)
    {
        return mGateway.getVerticals(triggerGet);
    }
}
