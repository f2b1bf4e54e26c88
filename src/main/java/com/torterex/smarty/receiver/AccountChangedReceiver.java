/*
 * On each account-change broadcast, collects the user id of every account that has one and passes
 * that list to CloudSyncHelper, which clears cached data for users missing from it, so cache of
 * removed accounts is dropped.
 */
package com.torterex.smarty.receiver;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.common.Log;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;

import java.util.ArrayList;

public class AccountChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(AccountChangedReceiver.class.getSimpleName(), "deleting cache from deleted users if any");
        AccountManagerHelper accountManagerHelper = new AccountManagerHelper(context);
        ArrayList<String> goproUserIds = new ArrayList<>();
        for(Account account : accountManagerHelper.getAccounts()) {
            String userId = accountManagerHelper.getGoProUserId(account);
            // Accounts with a null or empty id are left out; if no account has an id, an empty
            // list is passed on.
            if(userId != null && !userId.isEmpty()) {
                goproUserIds.add(userId);
            }
        }
        CloudSyncHelper cloudSyncHelper = new CloudSyncHelper(context);
        cloudSyncHelper.clearCacheForUsersNotInList(goproUserIds);
    }
}
