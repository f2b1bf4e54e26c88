package com.torterex.smarty.domain.sync.cloud.xact;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.util.Log;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.OauthHandler;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.cloud.domain.ResultKind;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;

import java.util.List;

import junit.framework.Assert;

/**
 * Base class for executing commands for the cloud backend.
 */
public abstract class XactCommandBase<TRequest, TResponse> {
    private final AccountManagerHelper mAccountHelper;

	protected final CloudSyncHelper mDbHelper;
	protected final ContentResolver mContentResolver;

    public XactCommandBase(CloudSyncHelper dbHelper, AccountManagerHelper accountHelper, ContentResolver resolver) {
		mDbHelper = dbHelper;
        mAccountHelper = accountHelper;
		mContentResolver = resolver;
	}

	/**
	 * Sends the account's pending transactions one at a time, in list order. Stats are recorded
	 * for every request sent. Entries handled locally send nothing, record nothing and skip
	 * onSuccess.
	 */
	public final void execute(Account account, SyncResult result, OauthHandler httpHelper) {
		String goproUserId = mAccountHelper.getGoProUserId(account);
		// Without a GoPro user id for the account, nothing is fetched or sent.
		if (goproUserId != null) {
			List<CloudSyncHelper.XactData<TRequest>> xactList = getXactions(goproUserId);
            if (xactList.size() > 0){ Log.d("GoProSyncAdapter", getClass().getSimpleName() + ", records to xact: " + xactList.size()); }
			
			for(CloudSyncHelper.XactData<TRequest> xactData : xactList) {
				if (handledLocally(xactData)) {
					Log.d("GoProSyncAdapter", getClass().getSimpleName() + ", handled locally");
					continue;
				}
				
				CloudResponse<TResponse> response = httpHelper.send(account, createRestCommand(xactData));
                SyncAdapter.handleCloudResponseStats(result, response);
				
				// Integer division groups the status codes: 404 / 100 = 4, so any code from 400 to
				// 499 goes to handleClientError. A 500 gives 5 and skips it.
				if (response.getResponseCode() / 100 == 4) {
                    Log.d("GoProSyncAdapter", getClass().getSimpleName() + ", received client error: " + response.getResponseCode());
					if (!handleClientError(xactData, response.getResponseCode(), httpHelper)) {
                        SmartyApp.getTracker().trackEvent("Android", "Undocumented Client Error", response.getResponseCode() + " from " + this.getClass().getSimpleName(), 0L);
                        // In debug builds Assert.fail throws, so the rest of this run's
                        // transactions are not processed.
                        if (SmartyApp.getInstance().isDebugBuild()) {
                            Assert.fail("found unhandled client error. received: " + response.getResponseCode() + ", from: " + this.getClass().getSimpleName());
                        }
					}
				}
				// This check still runs after a client error. onSuccess runs only when the
				// response reports Success.
				if (response.getResult() == ResultKind.Success) {
                    Log.d("GoProSyncAdapter", getClass().getSimpleName() + ", success");
					onSuccess(xactData, response);
				} else {
                    Log.d("GoProSyncAdapter", getClass().getSimpleName() + ", error: " + response.getResult());
				}
			}
		}
	}

	/**
	 * Get transactions.
	 * @param goproUserId GoPro user id of the account being synced.
	 * @return List of transactions.
	 */
    protected abstract List<CloudSyncHelper.XactData<TRequest>> getXactions(String goproUserId);

    protected abstract OauthHandler.RestCommand<CloudResponse<TResponse>> createRestCommand(CloudSyncHelper.XactData<TRequest> request);

    /**
	 * Specifies if xact was handled locally (eg. rather than sending to backend)
	 */
    protected abstract boolean handledLocally(CloudSyncHelper.XactData<TRequest> data);

	/**
	 * Handle a client error from the backend.
	 * @param xactData Command that failed.
	 * @param responseCode Error code returned.
	 * @param httpHelper HTTP helper that can be used to send more messages.
	 * @return True if error was handled.
	 */
	protected abstract boolean handleClientError(CloudSyncHelper.XactData<TRequest> xactData, int responseCode, OauthHandler httpHelper);

	/**
	 * Called on successful processing of the transaction.
	 * @param xactData Record that was submitted to the backend.
	 */
    protected abstract void onSuccess(CloudSyncHelper.XactData<TRequest> xactData, CloudResponse<TResponse> response);
}
