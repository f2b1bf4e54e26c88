/*
 * Loads one user's queued uploads for an AsyncListLoader, either all of them or only those in a
 * given status, and registers for changes on the multiple-uploads content URI. Each load builds a
 * fresh CloudMediaGateway from the stored context.
 */
package com.torterex.smarty.service.upload.loader;

import android.content.Context;
import android.database.ContentObserver;

import com.torterex.android.AsyncListLoader;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.cloud.QueuedUpload;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

public class UploadLoader extends AsyncListLoader<QueuedUpload>
{
    private Context mContext;

    private String mGoProUserId;

    private QueuedUpload.Status mStatus;

    public UploadLoader(Context context, String goProUserId)
    {
        this(context, goProUserId, null);
    }

    public UploadLoader(Context context, String goProUserId, QueuedUpload.Status status)
    {
        super(context);
        mContext = context;
        mGoProUserId = goProUserId;
        mStatus = status;
    }

    @Override
    protected void registerDataObserver(ContentObserver observer)
    {
        // Passing true for notifyForDescendants also delivers changes made to URIs beneath
        // URI_MULTIPLE, not only to that exact URI.
        mContext.getContentResolver().
                registerContentObserver(CloudColumns.UploadColumns.URI_MULTIPLE, true, observer);
    }

    @Override
    protected List<QueuedUpload> loadData()
    {
        List<QueuedUpload> results;

            // A null status, which the two-argument constructor sets, means no status filter.
            if (mStatus == null)
            {
                results = new CloudMediaGateway(mContext).getUploadsByUser(mGoProUserId);
            }
            else
            {
                results = new CloudMediaGateway(mContext).getUploadsByUserAndStatus(mGoProUserId, mStatus);
            }

        return results;
    }
}
