/*
 * Pushes edits of cached collections to the cloud for rows in the putting state. createRestCommand
 * sends only the title through updateCollection, keyed by the collection's cloud id. onSuccess
 * sets flags_state to STATE_NONE without storing the reply. Status 404 deletes the cached
 * collection and status 422 clears its flags, each followed by a change notification on the
 * collection list. Other codes return false and leave the row as it is.
 */
package com.torterex.smarty.domain.sync.cloud.xact;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.OauthHandler.RestCommand;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.cloud.proxy.codegen.MediaService;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper.XactData;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

public class PutCollectionXact extends XactCommandBase<CloudMediaCollection, CloudMediaCollection>
{
    /**
     * Codes handled in handleClientError; both return true after changing the cache.
     */
    private static final int ERROR_NOT_FOUND = 404;
    private static final int ERROR_INVALID = 422;

    public PutCollectionXact(CloudSyncHelper syncHelper,
            AccountManagerHelper accountHelper,
            ContentResolver cr)
    {
        super(syncHelper, accountHelper, cr);
    }

    @Override
    protected List<XactData<CloudMediaCollection>> getXactions(String goProUserId)
    {
        // Collections in STATE_PUTTING for this user, each paired with its cache row id.
        return mDbHelper.getCollectionsByRequest(goProUserId, CloudColumns.RequestState.STATE_PUTTING);
    }

    @Override
    protected boolean handledLocally(final XactData<CloudMediaCollection> data)
    {
        // No checks for validity currently.
        return false;
    }

    @Override
    protected boolean handleClientError(final XactData<CloudMediaCollection> task, int statusCode, OauthHandler oauthHandler)
    {
        final boolean result;

        switch(statusCode)
        {
        case ERROR_NOT_FOUND:
            // Status 404 removes the cached collection rather than reverting it.
            mDbHelper.deleteCloudCollection(task.getCacheId());
            notifyProvider();
            result = true;
            break;
        case ERROR_INVALID:
            // Revert by marking it clean
            ContentValues values = new ContentValues();
            values.put("flags_state", CloudColumns.RequestState.STATE_NONE);
            mDbHelper.updateCloudCollection(task.getCacheId(), values);
            
            notifyProvider();

            result = true;
            break;
        default:
            result = false;
        }

        return result;
    }

    @Override
    protected RestCommand<CloudResponse<CloudMediaCollection>> createRestCommand(final XactData<CloudMediaCollection> task)
    {
        return new RestCommand<CloudResponse<CloudMediaCollection>>()
        {
            @Override
            public CloudResponse<CloudMediaCollection> send(String accessToken) throws UnauthorizedException
            {
            	// The request carries only the title; other fields of the cached collection are
            	// not sent.
            	MediaService.UpdateCollectionsByCollection_idMediaRequest.CollectionObj requestData = 
            			new MediaService.UpdateCollectionsByCollection_idMediaRequest.CollectionObj();
            	requestData.title = task.getData().getTitle();

                MediaServiceAdapter adapter = new MediaServiceAdapter(accessToken);
                return adapter.updateCollection(task.getData()
                        .getCloudId(), requestData);
            }
        };
    }

    @Override
    protected void onSuccess(final XactData<CloudMediaCollection> task,
            final CloudResponse<CloudMediaCollection> response)
    {
        // The server's reply is not written back and no notification is sent; only flags_state is
        // reset, which drops the row from the STATE_PUTTING query.
        ContentValues values = new ContentValues();
        values.put("flags_state", CloudColumns.RequestState.STATE_NONE);
        mDbHelper.updateCloudCollection(task.getCacheId(), values);
    }
    
    /**
     * Notifies the collection list URI; only the error paths call it.
     */
    private void notifyProvider() {
        mContentResolver.notifyChange(CloudColumns.CollectionColumns.URI_MULTIPLE, 
                null);

    }
}
