/*
 * Loads the highlight tags of one cloud media item, chosen by user id and cloud id, from the
 * gateway. It reloads when the highlight tags URI or any URI below it changes. Through
 * CloudLoaderBase, the first load passes triggerGet as true and later loads pass false.
 */
package com.torterex.smarty.activity.loader.cloud;

import android.content.Context;
import android.database.ContentObserver;

import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.cloud.CloudMediaHilightTag;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

public class CloudMediaHilightTagsLoader extends CloudLoaderBase<CloudMediaHilightTag>
{
    private long mCloudId;
    private CloudMediaGateway mGateway;
    private Context mContext;
    private String mGoProUserId;

    public CloudMediaHilightTagsLoader(Context context, String goProUserId, long cloudId)
    {
        super(context);
        mContext = context;
        mCloudId = cloudId;
        mGateway = new CloudMediaGateway(context);
        mGoProUserId = goProUserId;
    }

    @Override
    protected void registerDataObserver(ContentObserver observer)
    {
        mContext.getContentResolver().registerContentObserver(CloudColumns.HiLightTags.URI_MULTIPLE, true, observer);
    }

    @Override
    protected List<CloudMediaHilightTag> loadData(boolean triggerGet)
    {
        return mGateway.getHilightTagsForMedia(mGoProUserId, mCloudId, triggerGet);
    }
}
