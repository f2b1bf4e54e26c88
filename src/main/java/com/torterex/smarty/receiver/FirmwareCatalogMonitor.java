/*
 * Connectivity receiver that, once NetworkMonitorReceiver judges the connection usable for
 * downloads, logs the restart and sends wakeful work to OtaEnqueueService to restart OTA
 * enqueueing.
 */
package com.torterex.smarty.receiver;

import android.content.Context;
import android.util.Log;

import com.torterex.smarty.domain.applogic.ota.OtaProgressLogger;
import com.torterex.smarty.service.OtaEnqueueService;

public class FirmwareCatalogMonitor extends NetworkMonitorReceiver {

    @Override
    protected void startDownloadService(Context context) {
        OtaProgressLogger.printUpdate(FirmwareCatalogMonitor.class.getSimpleName(), "restarting " + OtaEnqueueService.TAG);
        Log.d(OtaEnqueueService.TAG, "restarting ota enqueue service");
        OtaEnqueueService.sendWakefulWork(context, OtaEnqueueService.class);
    }
}
