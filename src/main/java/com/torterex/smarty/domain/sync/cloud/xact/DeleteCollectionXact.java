/*
 * Sends pending collection deletions to the media service as one transaction type run through
 * XactCommandBase. Collections queued for deletion for a user are read from the sync database. A
 * collection without a positive cloud id is only removed locally; the others are deleted through
 * an OAuth-wrapped REST command. After a successful delete, or a 404, the local collection row is
 * removed and observers of the collection URI are notified.
 */
package com.torterex.smarty.domain.sync.cloud.xact;

import android.content.ContentResolver;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

public class DeleteCollectionXact extends XactCommandBase<CloudMediaCollection, String> {
    private static final int ERROR_NOT_FOUND = 404;

    public DeleteCollectionXact(CloudSyncHelper dbHelper, AccountManagerHelper accountHelper, ContentResolver contentResolver) {
        super(dbHelper, accountHelper, contentResolver);
    }

    @Override
    protected List<CloudSyncHelper.XactData<CloudMediaCollection>> getXactions(String globalUserId) {
        return mDbHelper.getDeletingCollections(globalUserId);
    }

    @Override
    protected boolean handledLocally(CloudSyncHelper.XactData<CloudMediaCollection> task) {
        boolean isHandledLocally = false;
        // A cloud id of zero or below means the collection has no cloud copy to delete. For
        // example, id 0 or -1 is deleted locally and returns true, while id 42 returns false.
        if (task.getData().getCloudId() <= 0) {
            //nothing to delete in the cloud, just delete it locally
            mDbHelper.deleteCloudCollection(task.getCacheId());
            mContentResolver.notifyChange(CloudColumns.CollectionColumns.URI_MULTIPLE, null);
            isHandledLocally = true;
        }
        return isHandledLocally;
    }

    @Override
    protected OauthHandler.RestCommand<CloudResponse<String>> createRestCommand(final CloudSyncHelper.XactData<CloudMediaCollection> task) {
        return new OauthHandler.RestCommand<CloudResponse<String>>() {
            @Override
            public CloudResponse<String> send(String token) throws UnauthorizedException {
                MediaServiceAdapter client = new MediaServiceAdapter(token);
                return client.deleteCollection(task.getData().getCloudId());
            }
        };
    }

    @Override
    protected void onSuccess(CloudSyncHelper.XactData<CloudMediaCollection> task, CloudResponse<String> response) {
       purgeDeleteRequest(task);
    }

    @Override
    protected boolean handleClientError(CloudSyncHelper.XactData<CloudMediaCollection> task, int errorCode, OauthHandler oauthHandler) {
        boolean handled = false;
        // Only 404 counts as handled: the collection is already gone on the server, so the local
        // row is dropped the same way as on success. Every other code returns false and leaves the
        // row in place.
        switch(errorCode) {
            case ERROR_NOT_FOUND:
                purgeDeleteRequest(task);
                handled = true;
                break;
        }
        return handled;
    }

    private void purgeDeleteRequest(CloudSyncHelper.XactData<CloudMediaCollection> task) {
        mDbHelper.deleteCloudCollection(task.getCacheId());
        mContentResolver.notifyChange(CloudColumns.CollectionColumns.URI_MULTIPLE, null);
    }
}
