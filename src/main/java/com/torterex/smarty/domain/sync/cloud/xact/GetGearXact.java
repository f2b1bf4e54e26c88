/*
 * Fetches the product list from the media service whenever a GetGearUsed get is scheduled in the
 * sync database, as one transaction type under XactCommandBase. The request is sent without an
 * auth header. On success the returned products are inserted, and the products URI is notified
 * only if rows changed. The scheduled entry is deleted after a success and also on any client
 * error, so a failed request does not stay queued.
 */
package com.torterex.smarty.domain.sync.cloud.xact;

import android.content.ContentResolver;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.GoProProduct;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.exceptions.UnauthorizedException;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.provider.CloudColumns;

import java.util.HashMap;
import java.util.List;

public class GetGearXact extends XactCommandBase<HashMap<String, String>, GoProProduct> {
    public GetGearXact(CloudSyncHelper dbHelper, AccountManagerHelper accountHelper, ContentResolver contentResolver) {
        super(dbHelper, accountHelper, contentResolver);
    }

    @Override
    protected List<CloudSyncHelper.XactData<HashMap<String, String>>> getXactions(String globalUserId) {
        return mDbHelper.getScheduledGet("global_user_id", SyncAdapter.CloudEndpointFlags.GetGearUsed);
    }

    @Override
    protected boolean handledLocally(CloudSyncHelper.XactData<HashMap<String, String>> task) {
        return false;
    }

    @Override
    protected boolean handleClientError(CloudSyncHelper.XactData<HashMap<String, String>> task, int errorCode, OauthHandler oauthHandler) {
        // Every client error code drops the schedule entry and returns false, so no code is
        // reported as handled here.
        mDbHelper.deleteScheduledGet(task.getCacheId());
        return false;
    }

    @Override
    protected OauthHandler.RestCommand<CloudResponse<GoProProduct>> createRestCommand(final CloudSyncHelper.XactData<HashMap<String, String>> task) {
        return new OauthHandler.RestCommand<CloudResponse<GoProProduct>>() {

            @Override
            public CloudResponse<GoProProduct> send(String accessToken) throws UnauthorizedException {
                MediaServiceAdapter client = new MediaServiceAdapter(null); // these endpoints do not take an auth header
                return client.getGoProProducts();
            }
        };
    }

    @Override
    protected void onSuccess(CloudSyncHelper.XactData<HashMap<String, String>> task, CloudResponse<GoProProduct> response) {
        // insertProducts returns the number of rows it changed. With a count of 0 no notification
        // is sent; with a count of 5, observers get one notifyChange.
        int modifiedRowCount = mDbHelper.insertProducts(response.getData());
        if (modifiedRowCount > 0) {
            mContentResolver.notifyChange(CloudColumns.ProductsColumns.URI_MULTIPLE, null);
        }

        // The entry is deleted only after the insert, so an exception from insertProducts leaves
        // it scheduled.
        mDbHelper.deleteScheduledGet(task.getCacheId());
    }
}
