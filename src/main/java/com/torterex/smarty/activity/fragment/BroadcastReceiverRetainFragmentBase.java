/*
 * Keeps one receiver registered with LocalBroadcastManager from onCreate to onDestroy. Because the
 * instance is retained, that registration outlives activity recreation. The host activity becomes
 * ICallbacks in onAttach and is cleared in onDetach. A broadcast that arrives while no host is
 * attached is held, and only the latest one is delivered in onActivityCreated. Subclasses supply
 * the filter and processBroadcast.
 */
package com.torterex.smarty.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.torterex.smarty.SmartyApp;

/**
 * A headless fragment that is responsible for providing a long-lived BroadcastReceiver
 **/
abstract public class BroadcastReceiverRetainFragmentBase<ICallbacks> extends Fragment {
    /**
     * Null between onDetach and the next onAttach; the receiver checks it to decide between
     * delivering and holding a broadcast.
     */
    protected ICallbacks mCallbacks;
    private BroadcastReceiver mReceiver;
    /**
     * Holds only the most recent broadcast received without a host; each newer one replaces it.
     */
    private Broadcast mQueued;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the instance retained, onCreate and onDestroy run once across configuration
        // changes, so the receiver is registered only once.
        setRetainInstance(true);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Broadcast broadcast = new Broadcast(context, intent);
                if (mCallbacks != null) {
                    processBroadcast(broadcast);
                } else {
                    mQueued = broadcast;
                }
            }
        };
        mQueued = null;

        // Registers with the application instance rather than the activity, so the registration
        // does not depend on any one activity.
        final LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(SmartyApp.getInstance());
        broadcastManager.registerReceiver(mReceiver, getIntentFilter());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mCallbacks = (ICallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IBroadcastReceiverRetainFragmentCallback");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Delivers the held broadcast once the new host is ready, then clears it so it is not
        // delivered twice.
        if (mQueued != null) {
            processBroadcast(mQueued);
            mQueued = null;
        }
    }

    @Override
    public void onDetach() {
        mCallbacks = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that onCreate registered. With retention this runs only when
        // the fragment is finally destroyed, not on recreation.
        final LocalBroadcastManager broadcastManager =
                LocalBroadcastManager.getInstance(SmartyApp.getInstance());
        broadcastManager.unregisterReceiver(mReceiver);

        super.onDestroy();
    }

    public abstract IntentFilter getIntentFilter();

    public abstract void processBroadcast(Broadcast broadcast);

    /**
     * Pairs the context and intent passed to onReceive, so a held broadcast can be processed
     * later.
     */
    public class Broadcast {
        private Context mContext;
        private Intent mIntent;

        public Broadcast(Context context, Intent intent) {
            mContext = context;
            mIntent = intent;
        }

        public Context getContext() {
            return mContext;
        }

        public void setContext(Context context) {
            this.mContext = context;
        }

        public Intent getIntent() {
            return mIntent;
        }

        public void setIntent(Intent intent) {
            this.mIntent = intent;
        }
    }
}
