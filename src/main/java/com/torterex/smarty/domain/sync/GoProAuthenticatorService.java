/*
 * Bound service that gives AccountManager the binder of one GoProAuthenticator, created in
 * onCreate, so every bind returns that instance's binder.
 */
package com.torterex.smarty.domain.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GoProAuthenticatorService extends Service {
    private GoProAuthenticator mGoProAuthenticator;

    @Override
    public void onCreate() {
        mGoProAuthenticator = new GoProAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mGoProAuthenticator.getIBinder();
    }

}
