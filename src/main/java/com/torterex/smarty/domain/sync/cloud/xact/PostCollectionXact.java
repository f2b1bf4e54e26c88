/*
 * Pushes locally created media collections to the cloud media service and writes the server's copy
 * back into the local cache. Pending collections come from mDbHelper.getPostingCollections.
 * createRestCommand builds a request that calls createCollections with the cached collection.
 * onSuccess stores the first returned collection over the cache row and sets flags_state to
 * STATE_NONE. When the server answers with status 422, handleClientError instead fetches the full
 * collection list and adopts the first one whose title matches. That gives the cached row the
 * cloud fields a successful create would have supplied.
 */
package com.torterex.smarty.domain.sync.cloud.xact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.TextUtils;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.OauthHandler.RestCommand;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.ResultKind;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.smarty.domain.cloud.CloudMediaSerializer;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper.XactData;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

public class PostCollectionXact extends XactCommandBase<CloudMediaCollection, CloudMediaCollection>
{
    /**
     * Status code that handleClientError treats as a collection the server already holds; it
     * starts the title lookup instead of a plain failure.
     */
    private final static int ERROR_COLLECTION_ALREADY_EXISTS = 422;

    public PostCollectionXact(CloudSyncHelper syncHelper,
            AccountManagerHelper accountHelper,
            ContentResolver cr)
    {
        super(syncHelper, accountHelper, cr);
    }

    @Override
    protected List<XactData<CloudMediaCollection>> getXactions(String goProUserId)
    {
        // Each entry pairs a collection queued for posting with its cache row id, which every
        // later update targets.
        return mDbHelper.getPostingCollections(goProUserId);
    }

    @Override
    protected boolean handledLocally(final XactData<CloudMediaCollection> data)
    {
        // No checks for validity currently.
        return false;
    }

    @Override
    protected boolean handleClientError(final XactData<CloudMediaCollection> task,
            int statusCode,
            OauthHandler oauthHandler)
    {
        // Final and assigned on both branches, so the compiler checks that every path sets it.
        final boolean result;

        if(statusCode == ERROR_COLLECTION_ALREADY_EXISTS)
        {
            // True is returned for status 422 whether or not a matching title turns up; any other
            // status yields false.
            result = true;

            // Retrieve the cloud ID by requesting the entire list of collections then searching.
            RestCommand<CloudResponse<CloudMediaCollection>> command =
                    new RestCommand<CloudResponse<CloudMediaCollection>>()
                    {
                        @Override
                        public CloudResponse<CloudMediaCollection> send(String accessToken)
                                throws UnauthorizedException
                        {
                            MediaServiceAdapter adapter = new MediaServiceAdapter(accessToken);
                            CloudResponse<CloudMediaCollection> response = adapter
                                    .getCollections();

                            // A failed listing leaves the cache row untouched; the command returns
                            // null on every path, so the cache update below is its only effect.
                            if(response.getResult() == ResultKind.Success)
                            {
                                for(CloudMediaCollection c : response.getData())
                                {
                                    // Title is the only key compared, and TextUtils.equals counts
                                    // two null titles as equal; with duplicate titles the first in
                                    // the server's order wins.
                                    if(TextUtils.equals(c.getTitle(), task.getData().getTitle()))
                                    {
                                        ContentValues contentValues = CloudMediaSerializer
                                                .toContentValues(c);

                                        //Ensure the item isn't marked dirty after update.
                                        contentValues.put("flags_state", CloudColumns.RequestState.STATE_NONE);

                                        mDbHelper.updateCloudCollection(task.getCacheId(),
                                                contentValues);

                                        break;
                                    }
                                }
                            }

                            return null;
                        }
                    };

            // The lookup goes through the oauthHandler passed in, which supplies the access token
            // to send.
            oauthHandler.send(command);
        }
        else
            result = false;

        return result;
    }

    @Override
    protected RestCommand<CloudResponse<CloudMediaCollection>> createRestCommand(final XactData<CloudMediaCollection> task)
    {
        return new RestCommand<CloudResponse<CloudMediaCollection>>()
        {
            @Override
            public CloudResponse<CloudMediaCollection> send(String accessToken)
                    throws UnauthorizedException
            {
                MediaServiceAdapter adapter = new MediaServiceAdapter(accessToken);
                return adapter.createCollections(task.getData());
            }
        };
    }

    @Override
    protected void onSuccess(final XactData<CloudMediaCollection> task,
            final CloudResponse<CloudMediaCollection> response)
    {
        // get(0) expects the response data to carry the created collection as its first element.
        CloudMediaCollection collection = response.getData().get(0);
        ContentValues contentValues = CloudMediaSerializer.toContentValues(collection);
        
        //Ensure the item isn't marked dirty after update.
        contentValues.put("flags_state", CloudColumns.RequestState.STATE_NONE);
        
        int count = mDbHelper.updateCloudCollection(task.getCacheId(), contentValues);

        // If no row has this cache id, count is 0 and observers of the collection list are not
        // notified.
        if(count > 0)
        {
            mContentResolver.notifyChange(CloudColumns.CollectionColumns.URI_MULTIPLE,
                                          null);
        }
    }
}
