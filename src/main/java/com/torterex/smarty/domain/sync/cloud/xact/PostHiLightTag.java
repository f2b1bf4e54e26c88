/*
 * Uploads HiLight tags waiting in the posting state and reconciles the local cache with the
 * server's reply. getXactions selects tags in STATE_POSTING, and createRestCommand posts each one
 * through createHiLightTag. onSuccess overwrites the cache row with the returned tag and sets
 * flags_state to STATE_NONE. Status 404 deletes the cached tag and status 422 resets its state to
 * none. Each path that changes the cache then calls notifyProvider so observers of the tag list
 * reload.
 */
package com.torterex.smarty.domain.sync.cloud.xact;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.OauthHandler.RestCommand;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudHiLightTag;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.smarty.domain.cloud.CloudMediaSerializer;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper.XactData;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

public class PostHiLightTag extends XactCommandBase<CloudHiLightTag, CloudHiLightTag>
{
    /**
     * Status codes handled in handleClientError; any other code returns false and leaves the tag
     * as it is.
     */
    private static final int ERROR_NOT_FOUND = 404;
    private static final int ERROR_INVALID = 422;

    public PostHiLightTag(CloudSyncHelper syncHelper,
            AccountManagerHelper accountHelper,
            ContentResolver cr)
    {
        super(syncHelper, accountHelper, cr);
    }

    @Override
    protected List<XactData<CloudHiLightTag>> getXactions(String goProUserId)
    {
        return mDbHelper.getHiLightTags(goProUserId, CloudColumns.RequestState.STATE_POSTING);
    }

    @Override
    protected boolean handledLocally(final XactData<CloudHiLightTag> data)
    {
        // No checks for validity currently.
        return false;
    }

    @Override
    protected boolean handleClientError(final XactData<CloudHiLightTag> task, int statusCode, OauthHandler oauthHandler)
    {
        // Starts true so only the default branch needs to clear it.
        boolean result = true;

        switch(statusCode)
        {
        case ERROR_NOT_FOUND:
        	// Status 404 removes the cached tag outright rather than keeping it queued.
        	mDbHelper.deleteHiLightTag(task.getCacheId());
            notifyProvider();
            break;
        case ERROR_INVALID: 
            // Status 422 keeps the tag but sets STATE_NONE, so it no longer matches the
            // STATE_POSTING query in getXactions.
            mDbHelper.updateHiLightTag(task.getCacheId(), CloudColumns.RequestState.STATE_NONE);
            notifyProvider();
            break;
        default:
            result = false;
        }

        return result;
    }

    @Override
    protected RestCommand<CloudResponse<CloudHiLightTag>> createRestCommand(final XactData<CloudHiLightTag> task)
    {
        return new RestCommand<CloudResponse<CloudHiLightTag>>()
        {
            @Override
            public CloudResponse<CloudHiLightTag> send(String accessToken)
                    throws UnauthorizedException
            {
                final MediaServiceAdapter adapter = new MediaServiceAdapter(accessToken);
                return adapter.createHiLightTag(task.getData());
            }
        };
    }

    @Override
    protected void onSuccess(final XactData<CloudHiLightTag> task, final CloudResponse<CloudHiLightTag> response)
    {
        // The first tag in the response is taken as the server's copy of the posted tag.
        CloudHiLightTag tag = response.getData().get(0);
        ContentValues contentValues = CloudMediaSerializer.toContentValues(tag);
        
        //Ensure the item isn't marked dirty after update.
        contentValues.put("flags_state", CloudColumns.RequestState.STATE_NONE);

        mDbHelper.updateHiLightTag(task.getCacheId(), contentValues);
        notifyProvider();
    }
    
    /**
     * Shared by the success and error paths so each cache change sends one notification on the tag
     * list URI.
     */
    private void notifyProvider() {
    	mContentResolver.notifyChange(CloudColumns.HiLightTags.URI_MULTIPLE, 
                null);

    }	
}
