package com.torterex.smarty.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.torterex.smarty.service.GcmIntentService;

/**
 * Forwards push messages to GcmIntentService under a wake lock that is held until that service
 * releases it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(GcmIntentService.TAG, "received broadcast");
        // Explicitly specify that GcmIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // Set on the incoming intent itself, which is then redirected to the service.
        intent.putExtra(GcmIntentService.EXTRA_OP_CODE, GcmIntentService.OP_GCM_PROCESS);
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports the ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
