/*
 * Finds a camera advertising the web service type through Android's NsdManager and reports whether
 * one was found and its address. discoverCamera first obtains the manager on a shared executor,
 * retrying with a timeout per attempt, and caches it. It then starts discovery; a found service
 * stops discovery and starts a resolve that fills in the IP address. A CountDownLatch links these
 * callbacks to the blocking caller, which waits up to 4 seconds.
 */
package com.torterex.wsdk.domain.camera.connection.mdns;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import com.torterex.wsdk.domain.camera.GoProCamera;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CameraNativeDiscoveryManager
{
    public static final String TAG = CameraNativeDiscoveryManager.class.getSimpleName();
    private static final int MDNS_TIMEOUT_MILLIS = 4000;

    // TODO: this should be a dependency injected
    private static ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable r)
        {
            return new Thread(r, "NsdManager Creation");
        }
    });

    /**
     * Wrapped as a Callable so the system-service lookup can run on the executor and be bounded by
     * a timeout.
     */
    private static class NsdManagerFactory implements Callable<NsdManager>
    {
        private final Context mContext;
        public NsdManagerFactory(Context context)
        {
            mContext = context;
        }

        @Override
        public NsdManager call() throws Exception
        {
            return (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
        }
    }

    /**
     * With 500 ms per attempt, creation can wait about 5 × 500 = 2500 ms before discoverCamera
     * gives up.
     */
    private static final int MANAGER_CREATION_MAX_ATTEMPTS = 5;
    
    private NsdManager mNsdManager = null;
    private final Context mContext;
    private final NsdManagerFactory mNsdManagerFactory;
    private static final int MANAGER_CREATION_TIMEOUT_MILLIS = 500;

    public CameraNativeDiscoveryManager(Context context)
    {
        mContext = context;
        mNsdManagerFactory = new NsdManagerFactory(mContext);
    }


    /**
     * Blocks for manager creation plus up to 4 seconds of discovery. Found is set true as soon as
     * a service is found, so a failed resolve or a timeout before resolving returns Found true
     * with no IpAddress.
     */
    public DiscoveryInfo discoverCamera()
    {
        final DiscoveryInfo result = new DiscoveryInfo();
        int createAttempts = 0;
        // A timed-out or failed attempt leaves the manager null and counts as one attempt; a
        // cached manager skips the loop.
        while (mNsdManager == null && createAttempts < MANAGER_CREATION_MAX_ATTEMPTS)
        {
            try
            {
                mNsdManager = createNsdManager();
            }
            catch (InterruptedException e)
            {
                Log.d(TAG, "Interrupted while trying to create NsdManager", e);
                // Restores the interrupt flag that the caught exception cleared, so callers can
                // still see it.
                Thread.currentThread().interrupt();
                return result;
            }
            
            createAttempts++;
        }

        if (mNsdManager == null)
        {
            return result;
        }
        
        Log.d(TAG, "created nsd manager!");
        
        // Counted down by whichever callback ends the search: a failed start, a failed resolve or
        // a resolved service.
        final CountDownLatch latch = new CountDownLatch(1);
        
        SimpleDiscoveryListener discoveryListener = new SimpleDiscoveryListener()
        {
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo)
            {
                Log.d(TAG, "mdns: service found");
                // Stops discovery once a service is found; the timeout path relies on this to
                // avoid stopping the same listener twice.
                mNsdManager.stopServiceDiscovery(this);
                result.Found = true;
                resolveService(serviceInfo, result, latch);
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode)
            {
                Log.d(TAG, "failed to start discovery, code: " + errorCode);
                result.Found = false;
                latch.countDown();
            }
            
            @Override
            public void onDiscoveryStopped(String serviceType)
            {
                Log.d(TAG, "mdns discovery stopped");
            }
            
            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode)
            {
                Log.d(TAG, "mdns stop discovery failed");
            }
        };
        // Discovery runs asynchronously; results arrive through discoveryListener while this
        // thread waits on the latch.
        mNsdManager.discoverServices(GoProMDnsServices.Web.getService(), NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        Log.d(TAG, "started discovery...");
        try
        {
            // Waits up to 4 seconds; on timeout discovery is stopped here unless a found
            // service already stopped it.
            if (!latch.await(MDNS_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS))
            {
                Log.d(TAG, "mdns timed out");
                if (!result.Found)
                {
                    mNsdManager.stopServiceDiscovery(discoveryListener);
                }
            }
        }
        catch (InterruptedException e)
        {
            Log.w(TAG, "mdns interrupted", e);
            if (!result.Found)
            {
                mNsdManager.stopServiceDiscovery(discoveryListener);
            }
            
            // Interruption discards any partial result, even a service that was already found or
            // resolved.
            result.Found = false;
            result.IpAddress = null;
        }
        
        Log.d(TAG,"returning, found: " + result.Found);
        return result;
    }
    
    /**
     * Makes one creation attempt and waits at most 500 ms. It returns the cached manager if one
     * exists, or null after a failure or timeout. InterruptedException from the wait propagates to
     * discoverCamera.
     */
    private NsdManager createNsdManager() throws InterruptedException
    {
        if (mNsdManager == null)
        {
            
            Log.d(TAG, "submitting create manager task...");
            Future<NsdManager> f = mExecutor.submit(mNsdManagerFactory);
            
            try
            {
                mNsdManager = f.get(MANAGER_CREATION_TIMEOUT_MILLIS,TimeUnit.MILLISECONDS);
            }
            catch (ExecutionException e)
            {
                Log.w(TAG, "failed to create NsdManager", e);
            }
            catch (TimeoutException e)
            {
                // Attempt to cancel creation.
                f.cancel(true);
                Log.w(TAG, "NsdManager timeout during creation, interrupted creation thread", e);
            }
        }
        
        return mNsdManager;
    }

    /**
     * Either outcome counts the latch down and releases discoverCamera. The address is written
     * before the countdown, so the waiting thread sees it once await returns.
     */
    private void resolveService(final NsdServiceInfo serviceInfo, final DiscoveryInfo resultInfo, final CountDownLatch latch)
    {
        NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener()
        {
            // Called when the resolve fails.
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
            {
                Log.d(GoProCamera.TAG, "failed to resolve service");
                latch.countDown();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo)
            {
                Log.d(GoProCamera.TAG, "mdns: service resolved");
                resultInfo.IpAddress = serviceInfo.getHost().getHostAddress();
                latch.countDown();
            }
        };
        mNsdManager.resolveService(serviceInfo, resolveListener);
    }
}
