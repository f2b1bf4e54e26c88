/*
 * Fetches the list of verticals from the media service for each scheduled get flagged GetVerticals
 * in the sync database, run as a transaction by XactCommandBase. The call carries no auth header.
 * A successful reply is stored through insertVerticals, with the verticals URI notified only when
 * rows changed, and then the scheduled entry is deleted. A client error deletes the entry as well.
 */
package com.torterex.smarty.domain.sync.cloud.xact;

import android.content.ContentResolver;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.Vertical;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.provider.CloudColumns;

import java.util.HashMap;
import java.util.List;

public class GetVerticalsXact extends XactCommandBase<HashMap<String, String>, Vertical> {
    public GetVerticalsXact(CloudSyncHelper dbHelper, AccountManagerHelper accountHelper, ContentResolver contentResolver) {
        super(dbHelper, accountHelper, contentResolver);
    }

    @Override
    protected List<CloudSyncHelper.XactData<HashMap<String, String>>> getXactions(String globalUserId) {
        return mDbHelper.getScheduledGet("global_user_id", SyncAdapter.CloudEndpointFlags.GetVerticals);
    }

    @Override
    protected boolean handledLocally(CloudSyncHelper.XactData<HashMap<String, String>> task) {
        return false;
    }

    @Override
    protected boolean handleClientError(CloudSyncHelper.XactData<HashMap<String, String>> task, int errorCode, OauthHandler oauthHandler) {
        // Any client error removes the schedule entry and reports false, so this get is no longer
        // queued after a failure.
        mDbHelper.deleteScheduledGet(task.getCacheId());
        return false;
    }

    @Override
    protected OauthHandler.RestCommand<CloudResponse<Vertical>> createRestCommand(final CloudSyncHelper.XactData<HashMap<String, String>> task) {
        return new OauthHandler.RestCommand<CloudResponse<Vertical>>() {

            @Override
            public CloudResponse<Vertical> send(String accessToken) throws UnauthorizedException {
                MediaServiceAdapter client = new MediaServiceAdapter(null); // these endpoints do not take an auth header
                return client.getVerticals();
            }
        };
    }

    @Override
    protected void onSuccess(CloudSyncHelper.XactData<HashMap<String, String>> task, CloudResponse<Vertical> response) {
        // A count of 0 means nothing changed, so no notification is sent; for example, 3 changed
        // rows lead to a single notifyChange.
        int modifiedRowCount = mDbHelper.insertVerticals(response.getData());
        if (modifiedRowCount > 0) {
            mContentResolver.notifyChange(CloudColumns.VerticalsColumns.URI_MULTIPLE, null);
        }
        // Deleting after the insert keeps the entry until its data is stored; an exception in
        // insertVerticals leaves it scheduled.
        mDbHelper.deleteScheduledGet(task.getCacheId());
    }
}
