package com.torterex.internal.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Binds to the FrameExtractorService and reports connection changes to a Listener.
 */
public class FrameExtractorBinder
{
    public static final String TAG = FrameExtractorBinder.class.getSimpleName();

    /**
     * Interface for receiver of FrameExtractorBinder callbacks.
     * <p>
     * All methods are on the main thread.
     */
    public static abstract class Listener
    {
        public static final Listener EMPTY = new Listener()
        {
            @Override
            public void onConnected(IFrameExtractor frameExtractor)
            {
            }
        };

        /**
         * Callback from the FrameExtractorBinder when connected.
         */
        @MainThread
        public abstract void onConnected(IFrameExtractor frameExtractor);

        /**
         * Callback from the FrameExtractorBinder when disconnected.
         */
        @MainThread
        public void onDisconnected()
        {
        }
    }

    /**
     * setListener maps null to EMPTY, so the callbacks below call the listener without a null
     * check.
     */
    protected Listener mListener = Listener.EMPTY;
    
    public FrameExtractorBinder()
    {
    }
    
    public FrameExtractorBinder(Listener listener)
    {
        mListener = (listener == null) ? Listener.EMPTY : listener;
    }

    /**
     * Bind the the Service and register callbacks through Listener for Connection
     * @param context
     */
    public void bind(Context context)
    {
        bind(context, null);
    }

    /**
     * Unbind with service. To release any service resources back to system.
     * @param context
     */
    public void unbind(Context context)
    {
        unbind(context, null);
    }

    /**
     * Bind the the Service and register callbacks through Listener for Connection
     * The optional BroadcastReceiver will be registered to the
     * "com.torterex.internal.service.action.ACTION_DURATION_RESULT" action
     * @param context
     * @param durationReceiver optional BroadcastReceiver
     */
    public void bind(Context context, BroadcastReceiver durationReceiver)
    {
        // The receiver is registered only when one is given.
        if (durationReceiver != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    durationReceiver,
                    new IntentFilter("com.torterex.internal.service.action.ACTION_DURATION_RESULT"));
        }
        final Intent intent = new Intent(context, FrameExtractorService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. unbindService must receive the
        // same connection object, which is why the connection is held in a field.
        context.bindService(intent, mFrameExtractorServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbind with service. To release any service resources back to system. 
     * The optional BroadcastReceiver will have unregister with BroadcastManager
     * @param context
     * @param durationReceiver optional BroadcastReceiver to unregister
     */
    public void unbind(Context context, BroadcastReceiver durationReceiver)
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(durationReceiver);
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound, for
            // example on a second unbind.
            context.unbindService(mFrameExtractorServiceConnection);
        } catch (IllegalArgumentException e) {
        	// noop - can be called on unregistered resources without much effort to lock context
        }
    }

    private ServiceConnection mFrameExtractorServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This cast holds only when the service returns its local binder, which requires the
            // service to run in this process.
            FrameExtractorService.LocalFrameExtractorBinder binder = (FrameExtractorService.LocalFrameExtractorBinder)service;
            mListener.onConnected(binder.getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service's process goes away. The binding stays registered, and
            // onConnected fires again if the service restarts.
            mListener.onDisconnected();
        }
    };

    /**
     * Affects later callbacks only; a connection that was already reported is not replayed to the
     * new listener.
     */
    public void setListener(Listener listener)
    {
        mListener = (listener == null) ? Listener.EMPTY : listener;
    }
}
