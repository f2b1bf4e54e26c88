/*
 * Sends a user's pending media deletions to the media service as one transaction type run by
 * XactCommandBase. Media rows in STATE_DELETING are read from the sync database. A row with a
 * negative cloud id is deleted locally; the others go through an OAuth-wrapped REST delete. On
 * success the row is kept, its request state is reset and a deletion time is recorded. A 404
 * deletes the row and a 422 only resets its state. Every path that changes a row notifies the
 * media URI.
 */
package com.torterex.smarty.domain.sync.cloud.xact;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.provider.CloudColumns;

import java.util.Date;
import java.util.List;

public class DeleteMediaXact extends XactCommandBase<CloudMedia, String> {
    private static final int ERROR_NOT_FOUND = 404;
    private static final int ERROR_INVALID_MEDIA = 422;
    public DeleteMediaXact(CloudSyncHelper dbHelper, AccountManagerHelper accountHelper, ContentResolver contentResolver) {
        super(dbHelper, accountHelper, contentResolver);
    }

    @Override
    protected List<CloudSyncHelper.XactData<CloudMedia>> getXactions(String globalUserId) {
        return mDbHelper.getMediaByRequest(globalUserId, CloudColumns.RequestState.STATE_DELETING);
    }

    @Override
    protected boolean handledLocally(CloudSyncHelper.XactData<CloudMedia> task) {
        boolean isHandledLocally = false;
        // Only a negative cloud id takes the local path: -1 deletes the row here, while 0 or any
        // positive id returns false.
        if (task.getData().getCloudId() < 0) {
            //nothing to delete in the cloud, just delete it locally
            mDbHelper.deleteCloudMedia(task.getCacheId());
            mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, null);
            isHandledLocally = true;
        }
        return isHandledLocally;
    }

    @Override
    protected boolean handleClientError(CloudSyncHelper.XactData<CloudMedia> task, int errorCode, OauthHandler oauthHandler) {
        boolean handled = false;
        switch (errorCode) {
            case ERROR_NOT_FOUND:
                // The server no longer has the media, so the local row is removed outright instead
                // of being marked deleted.
                mDbHelper.deleteCloudMedia(task.getCacheId());
                handled = true;
                break;
            case ERROR_INVALID_MEDIA:
                // A 422 keeps the media row but clears its pending request, so the STATE_DELETING
                // query no longer returns it.
                mDbHelper.updateCloudMedia(task.getCacheId(), CloudColumns.RequestState.STATE_NONE);
                handled = true;
                break;
            default:
                break;
        }
        // The URI is notified only when a row changed; unknown codes return false without writing
        // to the database.
        if (handled) {
            mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, null);
        }
        return handled;
    }


    @Override
    protected OauthHandler.RestCommand<CloudResponse<String>> createRestCommand(final CloudSyncHelper.XactData<CloudMedia> task) {
        return new OauthHandler.RestCommand<CloudResponse<String>>() {
            @Override
            public CloudResponse<String> send(String token) throws UnauthorizedException{
                MediaServiceAdapter client = new MediaServiceAdapter(token);
                return client.deleteMedia(task.getData().getCloudId());
            }
        };
    }

    @Override
    protected void onSuccess(CloudSyncHelper.XactData<CloudMedia> task, CloudResponse<String> response) {
        // mark this as deleted in the cloud
        ContentValues values = new ContentValues();
        // Unlike the 404 path, the row is kept. It is marked with a millisecond timestamp from new
        // Date().getTime(), and its state is cleared so the deleting query no longer picks it up.
        values.put("flags_state", CloudColumns.RequestState.STATE_NONE);
        values.put("deleted_date", new Date().getTime());
        mDbHelper.updateCloudMedia(task.getCacheId(), values);
        mContentResolver.notifyChange(CloudColumns.MediaColumns.URI_MULTIPLE, null);
    }
}
