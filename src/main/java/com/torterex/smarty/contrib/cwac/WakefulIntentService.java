package com.torterex.smarty.contrib.cwac;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that holds a static partial wake lock while doWakefulWork runs. sendWakefulWork
 * takes the lock before starting the service; any other start takes it when the service receives
 * the intent.
 */
public abstract class WakefulIntentService extends IntentService {

    private static final String LOCK_NAME = WakefulIntentService.class.getName();
    private static final String EXTRA_LOCK_HELD = "com.torterex.smarty.contrib.cwac.extra_lock_held";

    private static PowerManager.WakeLock sLock;

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (sLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            sLock.setReferenceCounted(true);
        }
        return sLock;
    }

    public static void sendWakefulWork(Context context, Class<?> serviceClass) {
        PowerManager.WakeLock lock = getLock(context);
        lock.acquire();
        boolean started = false;
        try {
            started = context.startService(new Intent(context, serviceClass).putExtra(EXTRA_LOCK_HELD, true)) != null;
        } finally {
            if (!started) {
                lock.release();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A redelivered intent comes to a new process, where the lock taken for it is gone.
        if (intent == null || !intent.getBooleanExtra(EXTRA_LOCK_HELD, false)
                || (flags & START_FLAG_REDELIVERY) != 0) {
            getLock(this).acquire();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
