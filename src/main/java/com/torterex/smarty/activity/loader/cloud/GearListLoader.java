/*
 * Loads the product list from the cloud media gateway and reloads when the products URI or any URI
 * below it changes. Through CloudLoaderBase, only the first load passes triggerGet as true.
 */
package com.torterex.smarty.activity.loader.cloud;

import android.content.Context;
import android.database.ContentObserver;

import com.torterex.cloud.adapter.mediaService.model.GoProProduct;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

public class GearListLoader extends CloudLoaderBase<GoProProduct>
{
    private CloudMediaGateway mGateway;
    private Context mContext;

    public GearListLoader(Context context)
    {
        super(context);
        mGateway = new CloudMediaGateway(context);
        mContext = context;
    }

    @Override
    protected void registerDataObserver(ContentObserver observer)
    {
        mContext.getContentResolver().registerContentObserver(CloudColumns.ProductsColumns.URI_MULTIPLE, true, observer);
    }

    @Override
    protected List<GoProProduct> loadData(boolean triggerGet)
    {
        return mGateway.getProducts(triggerGet);
    }
}
