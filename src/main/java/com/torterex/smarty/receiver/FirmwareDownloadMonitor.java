/*
 * Connectivity receiver that, when NetworkMonitorReceiver's checks allow downloading, logs the
 * restart and sends wakeful work to OtaDownloadService so OTA downloading is restarted once a
 * usable connection appears.
 */
package com.torterex.smarty.receiver;

import android.content.Context;
import android.util.Log;

import com.torterex.smarty.domain.applogic.ota.OtaProgressLogger;
import com.torterex.smarty.service.OtaDownloadService;
import com.torterex.smarty.service.OtaEnqueueService;

public class FirmwareDownloadMonitor extends NetworkMonitorReceiver {

    @Override
    protected void startDownloadService(Context context) {
        OtaProgressLogger.printUpdate(FirmwareDownloadMonitor.class.getSimpleName(), "restarting " + OtaDownloadService.TAG);
        Log.d(OtaEnqueueService.TAG, "restarting ota download");
        OtaDownloadService.sendWakefulWork(context, OtaDownloadService.class);
    }
}
