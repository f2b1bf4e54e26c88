/*
 * Adds cached media to cloud collections for entries waiting in the posting state. Each entry
 * carries a collection cloud id and a media cloud id, which createRestCommand passes to
 * addMediaToCollection. On success the entry's state is reset to none; on status 403 or 404 the
 * entry is deleted from the cache. No content observers are notified on any path.
 */
package com.torterex.smarty.domain.sync.cloud.xact;

import android.content.ContentResolver;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.OauthHandler.RestCommand;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper.XactData;
import com.torterex.smarty.domain.sync.cloud.xact.model.CollectionEntryData;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

public class PostMediaToCollection extends XactCommandBase<CollectionEntryData, String>
{
    /**
     * Both codes are treated as final outcomes for the entry, so neither leaves it queued for
     * another attempt.
     */
    private static final int ERROR_ALREADY_EXISTS = 403;
    private static final int ERROR_NOT_FOUND = 404;

    public PostMediaToCollection(CloudSyncHelper syncHelper,
            AccountManagerHelper accountHelper,
            ContentResolver cr)
    {
        super(syncHelper, accountHelper, cr);
    }

    @Override
    protected List<XactData<CollectionEntryData>> getXactions(String goProUserId)
    {
        // Entries in STATE_POSTING for this user; the reply is typed as String because its body is
        // never stored.
        return mDbHelper.getCollectionEntries(goProUserId, CloudColumns.RequestState.STATE_POSTING);
    }

    @Override
    protected boolean handledLocally(final XactData<CollectionEntryData> data)
    {
        // No checks for validity currently.
        return false;
    }

    @Override
    protected RestCommand<CloudResponse<String>> createRestCommand(final XactData<CollectionEntryData> task)
    {
        return new RestCommand<CloudResponse<String>>()
        {
            @Override
            public CloudResponse<String> send(String accessToken) throws UnauthorizedException
            {
                final MediaServiceAdapter adapter = new MediaServiceAdapter(accessToken);
                return adapter.addMediaToCollection(task.getData()
                        .getCollectionCloudId(),
                                                    task.getData().getMediaCloudId());
            }
        };
    }

    @Override
    protected void onSuccess(final XactData<CollectionEntryData> task, CloudResponse<String> response)
    {
        // The response body is ignored; only the state changes, which drops the entry from the
        // STATE_POSTING query.
        mDbHelper.updateCollectionEntry(task.getCacheId(), CloudColumns.RequestState.STATE_NONE);
    }

    @Override
    protected boolean handleClientError(final XactData<CollectionEntryData> task,
            int statusCode,
            OauthHandler oauthHandler)
    {
        boolean result;

        switch(statusCode)
        {
        // 403 and 404 share one branch that deletes the entry and returns true; any other code
        // returns false with the entry unchanged.
        case ERROR_ALREADY_EXISTS:
        case ERROR_NOT_FOUND:
            mDbHelper.deleteCollectionEntry(task.getCacheId());
            result = true;
            break;
        default:
            result = false;
        }

        return result;
    }
}
