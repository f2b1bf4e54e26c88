/*
 * Removes media-from-collection links on the media service for entries marked STATE_DELETING in
 * the sync database, as one transaction type driven by XactCommandBase. No entry is resolved
 * locally, so each one goes through a REST call keyed by the collection's and the media's cloud
 * ids. On success or a 404, the local entry is deleted and both the media and collection URIs are
 * notified.
 */
package com.torterex.smarty.domain.sync.cloud.xact;

import android.content.ContentResolver;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.domain.sync.cloud.xact.model.CollectionEntryData;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

public class DeleteMediaFromCollection extends XactCommandBase<CollectionEntryData, String> {
    private static final int ERROR_NOT_FOUND = 404;

    public DeleteMediaFromCollection(CloudSyncHelper dbHelper, AccountManagerHelper accountHelper, ContentResolver contentResolver) {
        super(dbHelper, accountHelper, contentResolver);
    }

    @Override
    protected List<CloudSyncHelper.XactData<CollectionEntryData>> getXactions(String globalUserId) {
        return mDbHelper.getCollectionEntries(globalUserId, CloudColumns.RequestState.STATE_DELETING);
    }

    @Override
    protected boolean handledLocally(CloudSyncHelper.XactData<CollectionEntryData> task) {
        // Always false, so entries have no local-only shortcut the way collections or media
        // without a cloud id do.
        return false;
    }

    @Override
    protected boolean handleClientError(CloudSyncHelper.XactData<CollectionEntryData> task, int errorCode, OauthHandler oauthHandler) {
        // Only a 404 is treated as handled; any other code returns false and keeps the entry.
        boolean handled = false;
        switch (errorCode) {
            case ERROR_NOT_FOUND:
                //the collection or the media doesn't exist on the server, so drop the local record
                purgeRecord(task.getCacheId());
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected OauthHandler.RestCommand<CloudResponse<String>> createRestCommand(final CloudSyncHelper.XactData<CollectionEntryData> task) {
        return new OauthHandler.RestCommand<CloudResponse<String>>() {

            @Override
            public CloudResponse<String> send(String token) throws UnauthorizedException {
                MediaServiceAdapter client = new MediaServiceAdapter(token);
                // Both arguments are cloud ids. The entry's local cache id is used only afterward,
                // to delete the row.
                return client.removeMediaFromCollection(task.getData().getCollectionCloudId(), task.getData().getMediaCloudId());                
            }
        };
    }

    @Override
    protected void onSuccess(CloudSyncHelper.XactData<CollectionEntryData> task, CloudResponse<String> response) {
        purgeRecord(task.getCacheId());
    }
    
    /**
     * Shared by the success and 404 paths. It notifies both the media and the collection URIs, so
     * observers of either one see the entry removed.
     */
    private void purgeRecord(long collectionEntryCacheId) {
        mDbHelper.deleteCollectionEntry(collectionEntryCacheId);
        mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, null);
        mContentResolver.notifyChange(CloudColumns.CollectionColumns.URI_MULTIPLE, null);
    }

}
