/*
 * Chain step that confirms the device can actually reach the internet. If a network is already
 * connected, actionHelper probes a configured URL at once. Otherwise it registers a connectivity
 * receiver and posts a 10-second timeout that reports false. The receiver starts the probe on a
 * failover broadcast or once the active network connects. The probe runs as an AsyncTask and
 * passes its result through mAsyncResult to the callback stored by actionHelper. cancelTimeout,
 * also reached through onStop, cancels the probe, clears every post on the shared handler and
 * unregisters the receiver.
 */
package com.torterex.smarty.domain.applogic.mod.internetHandlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.torterex.android.action.ChainActionDecorator;
import com.torterex.android.action.IChainAction;
import com.torterex.android.common.IStopable;
import com.torterex.common.GPCommon;
import com.torterex.common.GPHttpUtil;
import com.torterex.common.Log;
import com.torterex.smarty.R;
import com.torterex.wsdk.domain.contract.IAsyncSuccessResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ConfirmInternetAction extends ChainActionDecorator<InternetRequest> implements IStopable
{
    /**
     * Milliseconds, applied separately to connecting and to reading, so one probe can take roughly
     * twice this long.
     */
    private static final int TIMEOUT_CONFIRM = 5000;
    /**
     * Milliseconds to wait for a usable connection broadcast before the chain is told false.
     */
    private static final int TIMEOUT_WAIT_FOR_CONNECTION = 10000;
    
    private Context mContext;
    private final Handler mHandler;
    private ConnectivityManager mConnManager;
    /**
     * Kept so cancelTimeout can cancel an in-flight probe; onPostExecute then reports nothing.
     */
    private AsyncTask<Void, Void, Boolean> mCurrentTask;
    /**
     * Replaced by each actionHelper call; mAsyncResult reads it only when a probe finishes.
     */
    private BubbleActionCallback mCallback;
    private IAsyncSuccessResult mAsyncResult;
    
    /**
     * Registered only while actionHelper waits for a connection; removed by itself on the first
     * usable broadcast, by the timeout, or by cancelTimeout.
     */
    protected BroadcastReceiver mConnectionStateListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION))
            {
                // If the result of a failover is contained in the intent,
                // then this broadcast refers to the fail-over network
                // and not to the primary requested network.
                final boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                // A failover broadcast starts the probe without first checking isConnected.
                if (isFailover)
                {
                    Log.d(TAG, "fallover true");
                    confirmInternet(mAsyncResult);
                    context.unregisterReceiver(this);
                }
                else if (isConnected())
                {
                    // only proceed iff the connection is the one we are looking for.
                    context.unregisterReceiver(this);
                    confirmInternet(mAsyncResult);
                }
            }
        }
    };

    private boolean mIsCancelled = false;
    
    public ConfirmInternetAction(IChainAction<InternetRequest> successor, IChainAction<InternetRequest> failure, Context context, Handler handler)
    {
        super(successor, failure);
        mContext = context;
        mHandler = handler;
        
        mConnManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // The wait timeout is already cleared when the probe starts. This clears every pending post
        // on the shared handler again before the one result is passed on.
        mAsyncResult = new IAsyncSuccessResult()
        {
            @Override
            public void onComplete(boolean success)
            {
                mHandler.removeCallbacksAndMessages(null);
                Log.d(TAG, "confirm internet result: " + success);
                mCallback.onComplete(success);
            }
        };
        
        // Placeholder so mCallback is never null before actionHelper replaces it.
        mCallback = new BubbleActionCallback()
        {
            @Override
            public void onComplete(boolean bubbleToPrevious)
            {
                Log.d(TAG, "stub callback fired from confirm action");
            }
        };
    }
    
    @Override
    protected void actionHelper(InternetRequest item, final BubbleActionCallback callback)
    {
        Log.d(TAG, "start confirm internet action");
        // Must be stored before either branch runs, because mAsyncResult forwards to mCallback
        // when the probe ends.
        mCallback = callback;

        // A connected network does not prove internet access, so both branches end in the HTTP
        // probe.
        if (isConnected())
        {
            Log.d(TAG, "already connected, checking internet");
            confirmInternet(mAsyncResult);
        }
        else
        {
            mContext.registerReceiver(mConnectionStateListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // If no broadcast starts a probe within TIMEOUT_WAIT_FOR_CONNECTION, the chain is told
            // false; confirmInternet clears this post when a probe begins.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(TAG, "timeout waiting for connection");
                    GPCommon.safeUnregisterReceiver(mContext, mConnectionStateListener);
                    // Reports through the callback captured for this request rather than through
                    // mCallback.
                    callback.onComplete(false);
                }
            }, TIMEOUT_WAIT_FOR_CONNECTION);
        }
    }
    
    @Override
    public void onStop(Context activityBeingStopped)
    {
        cancelTimeout();
    }
    
    /**
     * The receiver may already have been unregistered by itself or by the timeout when this runs.
     */
    public void cancelTimeout()
    {
        Log.d(TAG, "confirm internet cancel timeout called");
        if (mCurrentTask != null)
        {
            mCurrentTask.cancel(true);
            Log.d(TAG, "confirm internet current task cancelled");
        }
        mHandler.removeCallbacksAndMessages(null);
        GPCommon.safeUnregisterReceiver(mContext, mConnectionStateListener);
    }

    /**
     * Only checks that the active network reports connected, not that it reaches the internet.
     */
    private boolean isConnected()
    {
        NetworkInfo activeNetwork = mConnManager.getActiveNetworkInfo();
        return (activeNetwork != null) && activeNetwork.isConnected();
    }
    
    private void confirmInternet(final IAsyncSuccessResult asyncResult)
    {
        // Clears the connection-wait timeout so it cannot report false while the probe is still
        // running.
        mHandler.removeCallbacksAndMessages(null);
        mCurrentTask = new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                boolean result = false;
                HttpURLConnection connection = null;
                try
                {
                    connection = (HttpURLConnection) new URL(mContext.getString(R.string.url_confirm_internet)).openConnection();
                    connection.setReadTimeout(TIMEOUT_CONFIRM);
                    connection.setConnectTimeout(TIMEOUT_CONFIRM);

                    int status = connection.getResponseCode();
                    Log.d(TAG, "confirm internet response: " + status);

                    // Any exception skips this line, leaving result false, so a failed probe
                    // reports false rather than throwing.
                    result = GPHttpUtil.isSuccess(status);
                }
                catch (MalformedURLException e)
                {
                }
                catch (IOException e)
                {
                    Log.d(TAG, "confirm internet io exceptoin", e);
                }
                finally
                {
                    // Runs on every path once a connection was opened, including after an
                    // exception.
                    if (connection != null)
                    {
                        connection.disconnect();
                    }
                }

                return result;
            }
            
            @Override
            protected void onPostExecute(Boolean result) 
            {
                // A cancelled probe reports nothing, so the chain receives no result from it.
                if (this.isCancelled())
                {
                    Log.d(TAG, "confirm internet cancelled");
                }
                else
                {
                    asyncResult.onComplete(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
