/*
 * When NetworkMonitorReceiver finds a usable connection, starts GcmIntentService with a register
 * request, holding a wake lock while it launches.
 */
package com.torterex.smarty.receiver;

import android.content.Context;

import com.torterex.smarty.service.GcmIntentService;

public class GcmMonitor extends NetworkMonitorReceiver {

    @Override
    protected void startDownloadService(Context context) {
        startWakefulService(context, GcmIntentService.newRegisterRequest(context));
    }
}
