/*
 * Chain step that gets the device off the camera's Wi-Fi before internet access is tried. If the
 * device is not on the camera network, actionHelper unbinds the gate service and reports true at
 * once. Otherwise waitForDisconnect registers a network-state receiver, unbinds the gate service
 * and posts a 10-second timeout. Whichever comes first wins: a DISCONNECTED broadcast unregisters
 * the receiver, clears the handler and reports true, while the timeout unregisters the receiver
 * and reports false. onStop clears both the timeout and the receiver.
 */
package com.torterex.smarty.domain.applogic.mod.internetHandlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.torterex.android.action.ChainActionDecorator;
import com.torterex.android.action.IChainAction;
import com.torterex.android.common.IStopable;
import com.torterex.common.GPCommon;
import com.torterex.common.Log;
import com.torterex.smarty.activity.base.RemoteActivityBase;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

public class DisconnectCameraAction extends ChainActionDecorator<InternetRequest> implements IStopable
{
    /**
     * Milliseconds to wait for the Wi-Fi DISCONNECTED broadcast before reporting false.
     */
    private static final int TIMEOUT_WAIT_FOR_DISCONNECTION = 10000;
    
    private RemoteActivityBase mContext;
    private final Handler mHandler;
    private final CameraWifiManager mWifiManager;
    /**
     * Placeholder until actionHelper stores the real callback, which the receiver reports through.
     */
    private BubbleActionCallback mCallback;
    /**
     * Registered only by waitForDisconnect.
     */
    private BroadcastReceiver mWifiStateListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (netInfo != null)
            {
                NetworkInfo.State state = netInfo.getState();
                
                // Other states are ignored, so the action keeps waiting until DISCONNECTED arrives
                // or the timeout fires.
                if (state.equals(NetworkInfo.State.DISCONNECTED))
                {
                    Log.d(TAG, "disconnected");
                    context.unregisterReceiver(this);
                    // Removes the pending timeout, and every other post on the shared handler, so
                    // false is not reported after true.
                    mHandler.removeCallbacksAndMessages(null);
                    mCallback.onComplete(true);
                }
            }
        }
    };
    
    /**
     * @param context - Context must be a RemoteActivityBase so that it
     * has access to the unbindGateService function
     */
    public DisconnectCameraAction(IChainAction<InternetRequest> successor, IChainAction<InternetRequest> failure, RemoteActivityBase context, Handler handler)
    {
        super(successor, failure);
        mContext = context;
        mHandler = handler;
        mWifiManager = new CameraWifiManager(mContext);
        mCallback = new BubbleActionCallback() 
        {
            @Override
            public void onComplete(boolean bubbleToPrevious) {
                Log.d(TAG, "stub callback called from disconnect action");
            }
        };
    }
    
    @Override
    protected void actionHelper(InternetRequest item, BubbleActionCallback callback)
    {
        mCallback = callback;
        
        if (!mWifiManager.isConnectedToCamera())
        {
            Log.d(TAG, "not connected to camera, continuing");
            // The gate service is unbound on this path too, so both branches leave it unbound.
            mContext.unbindGateService();
            callback.onComplete(true);
        }
        else
        {
            waitForDisconnect(callback);
        }
    }
    
    @Override
    public void onStop(Context activityBeingStopped)
    {
        cancelTimeout();
        GPCommon.safeUnregisterReceiver(mContext, mWifiStateListener);
    }

    /**
     * Clears every post on the handler, not only this action's timeout.
     */
    public void cancelTimeout()
    {
        mHandler.removeCallbacksAndMessages(null);
    }
    
    private void waitForDisconnect(final BubbleActionCallback callback)
    {
        Log.d(TAG, "waiting for disconnect");
        
        // The receiver is registered before the gate service is unbound and before the timeout is
        // posted.
        mContext.registerReceiver(mWifiStateListener, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        mContext.unbindGateService();
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.d(TAG, "timeout waiting for disconnect");
                GPCommon.safeUnregisterReceiver(mContext, mWifiStateListener);
                callback.onComplete(false);
            }
        }, TIMEOUT_WAIT_FOR_DISCONNECTION);
    }
}
