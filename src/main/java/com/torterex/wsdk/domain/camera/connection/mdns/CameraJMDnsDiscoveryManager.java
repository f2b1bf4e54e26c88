package com.torterex.wsdk.domain.camera.connection.mdns;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torterex.common.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class CameraJMDnsDiscoveryManager
{
    /**
     * JmDNS matches fully qualified types, so the ".local." domain is appended, e.g.
     * "_gopro-web._tcp.local.".
     */
    public static final String TYPE_WEB = GoProMDnsServices.Web.getService() + ".local.";
    public static final String TYPE_WAKE = GoProMDnsServices.Wake.getService() + ".local.";
    public static final String TAG = CameraJMDnsDiscoveryManager.class.getSimpleName();
    public static final String LOCKNAME = "dummi_lock";

    private static final int RETRIES = 5;

    // TODO: this should be a dependency injected
    private static ExecutorService mMdnsStarter = Executors.newSingleThreadExecutor( new ThreadFactory()
    {
        // Names the one static starter thread; every instance shares it, so creation tasks run one
        // at a time in submission order.
        @Override
        public Thread newThread(Runnable r)
        {
            return new Thread(r, "MDNS Starter");
        }
    });

    /**
     * Interface that will be notified when jmdns has been created
     */
    public interface OnCreationListener
    {
        /**
         * Called when Jmdns has been created and is ready to discover devices
         * 
         * @param jmdns
         *            ready instance of jmdns
         * @param createdNew
         *            true if created, else false if reusing previously created
         *            instance
         */
        void onJmdnsCreate(JmDNS jmdns, boolean createdNew);
    }


    // TODO: Use CountDownLatch instead of these fields
    private OnCreationListener mCurrentListener;

    private JmDNS mJmDNS;
    /**
     * cleanUp closes instances on these threads so a slow close does not block its caller.
     */
    private final ExecutorService mJmdnsCloser = Executors.newFixedThreadPool(2);
    private final WifiManager mWifi;

    /**
     * Task that creates a jmdns instance bound to the given device address
     */
    private static class JmDNSFactory implements Callable<JmDNS>
    {
        private final InetAddress mDeviceAddress;
        private static final String HOSTNAME = "gopro-app";

        public JmDNSFactory(InetAddress deviceAddress)
        {
            mDeviceAddress = deviceAddress;
        }

        @Override
        public JmDNS call() throws Exception
        {
            // Any failure here reaches create() callers as an ExecutionException, or
            // discoverCamera directly.
            return JmDNS.create(mDeviceAddress, HOSTNAME);
        }
    };

    public CameraJMDnsDiscoveryManager(Context context)
    {
        mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }


    /**
     * Create and return a thread to run to create JmDNS.
     * Note that Wifi must be ON in order to create JmDNS.
     */
    public static Callable<JmDNS> createJmdnsCallable(Context context)
    {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi address is read when the callable is built, not when it runs.
        return new JmDNSFactory(getDeviceIpAddress(wifi));
    }


    /**
     * This method will launch the task that will create jmdns. This method does
     * not block.
     * 
     * @param listener
     *            listener to be notified when jmdns has been created
     */
    public synchronized void create(OnCreationListener listener)
    {
        // A cached instance is reported at once on the caller's thread with createdNew false;
        // otherwise the listener is called later from the starter thread.
        if (mJmDNS != null)
        {
            listener.onJmdnsCreate(mJmDNS, false);
        }
        else
        {
            // A second create before the first finishes replaces the pending listener, so only the
            // latest one is notified.
            mCurrentListener = listener;
            mMdnsStarter.submit(createFutureTask());
        }
    }

    private FutureTask<JmDNS> createFutureTask()
    {
        return new FutureTask<JmDNS>(new JmDNSFactory(getDeviceIpAddress(mWifi)))
        {
            @Override
            protected void done()
            {
                // Runs on the starter thread once the task completes; get() does not block here. A
                // cancelled task skips notification; onCreated keeps the first instance and closes
                // any other.
                if (!isCancelled())
                {
                    JmDNS jmDns = null;
                    try
                    {
                        jmDns = get();
                    }
                    catch (InterruptedException e)
                    {
                        Log.d(TAG, "Interrupted: didn't create mdns listener", e);
                    }
                    catch (ExecutionException e)
                    {
                        Log.d(TAG, "Failed to create mdns listener", e);
                    }

                    // On failure nothing is notified and mJmDNS stays null, so a later create
                    // tries again.
                    if (jmDns != null)
                    {
                        onCreated(jmDns);
                    }
                }
            }
        };
    }

    /**
     * Notify the listener that the jmdns has been created
     * 
     * @param jmdns
     */
    private synchronized void onCreated(JmDNS jmdns)
    {
        // The instance is cached only while a listener is pending and none is cached yet; clearing
        // the listener makes it fire at most once. Any other instance is closed.
        if (mCurrentListener != null && mJmDNS == null)
        {
            mCurrentListener.onJmdnsCreate(jmdns, true);
            mCurrentListener = null;
            mJmDNS = jmdns;
        }
        else
        {
            cleanUp(jmdns);
        }
    }

    /**
     * Timeouts at 10 seconds.
     * This method blocks until a camera is found or until scan times out
     */
    public DiscoveryInfo discoverCamera()
    {
        DiscoveryInfo result = new DiscoveryInfo();

        // Lock to be able to receive multicast packets
        WifiManager.MulticastLock lock = mWifi.createMulticastLock(LOCKNAME);
        // Reference counted, so every acquire needs exactly one release; each exit path below does
        // one.
        lock.setReferenceCounted(true);
        lock.acquire();
        Log.d(TAG, "Multicast Lock acquired.");

        // Block for a maximum of 10 seconds
        CountDownLatch latch = new CountDownLatch(1);
        JmDNS jmDns;
        JmDNSFactory factory = new JmDNSFactory(getDeviceIpAddress(mWifi));
        try
        {
            Log.d(TAG, "begin jmdns create");
            // Created synchronously on the calling thread, unlike create(), which uses the starter
            // thread.
            jmDns = factory.call();
            Log.d(TAG, "jmdns created");
        }
        catch (Exception e)
        {
            Log.d(TAG, "Exception creating jmDNS", e);
            // This return comes before the try/finally below, so the lock must be released here.
            lock.release();
            return result;
        }

        WebServiceListener listener = new WebServiceListener(latch, result);
        jmDns.addServiceListener(TYPE_WEB, listener);

        try
        {
            // Waits up to 10 seconds for the first resolved web service; a timeout still falls
            // through to return result.
            if (!latch.await(10, TimeUnit.SECONDS))
            {
                Log.d(TAG, "mdns timed out");
            }
        }
        catch (InterruptedException e)
        {
            Log.d(TAG, "mdns interrupted");
            // The finally block still removes the listener and releases the lock before this
            // returns.
            return result;
        }
        finally
        {
            if (jmDns != null)
            {
                jmDns.removeServiceListener(TYPE_WEB, listener);
                cleanUp(jmDns);
            }

            if (lock != null)
            {
                Log.d(TAG, "release lock");
                lock.release();
            }
        }
        return result;
    }

    /**
     * WifiInfo holds the first octet in the low byte, so the int is unpacked low byte first.
     */
    private static InetAddress getDeviceIpAddress(WifiManager wifi)
    {
        InetAddress result = null;
        try
        {
            // Fallback address, replaced by the Wi-Fi interface address below
            result = InetAddress.getByName("10.0.2.2");

            WifiInfo wifiinfo = wifi.getConnectionInfo();

            int intaddr = wifiinfo.getIpAddress();

            // E.g. 0x0105A8C0 gives bytes C0 A8 05 01, that is 192.168.5.1.
            byte[] byteaddr = new byte[] {
                    (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
            result = InetAddress.getByAddress(byteaddr);
        }
        catch (UnknownHostException ex)
        {
            Log.w(TAG, String.format("getDeviceIpAddress Error: %s", ex.getMessage()));
        }

        return result;
    }

    private void cleanUp(final JmDNS jmDns)
    {
        mJmdnsCloser.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (jmDns != null)
                {
                    try
                    {
                        // Services are unregistered before closing; an IOException is ignored so
                        // the closer thread carries on.
                        jmDns.unregisterAllServices();
                        jmDns.close();
                        Log.d(TAG, "JmDNS closed - " + Thread.currentThread().getName());
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        });
    }


    /**
     * The latch has a count of one, so the first resolved service ends the wait in discoverCamera.
     */
    public static final class WebServiceListener implements ServiceListener
    {
        private final CountDownLatch mLatch;
        private final DiscoveryInfo mResult;
        public WebServiceListener(CountDownLatch latch, DiscoveryInfo result)
        {
            mLatch = latch;
            mResult = result;
        }

        @Override
        public void serviceAdded(ServiceEvent event)
        {
            Log.d(TAG, "service added: " + event);

            // Requests resolution; serviceResolved is called later once the details arrive.
            event.getDNS().getServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceRemoved(ServiceEvent event)
        {
            Log.d(TAG, "service removed: " + event);
        }

        @Override
        public void serviceResolved(ServiceEvent event)
        {
            Log.d(TAG, "service resolved: " + event);
            mResult.IpAddress = event.getInfo().getInet4Addresses()[0].getHostAddress();
            mResult.Found = true;
            MDnsTxtParser parser = new MDnsTxtParser();
            HashMap<String, String> txtFields = parser.parseTxt(event.getInfo().getTextBytes());
            Set<String> keyset = txtFields.keySet();
            Log.i(TAG, "Name: " + event.getInfo().getName());
            Log.i(TAG, "IP Address: " + event.getInfo().getInet4Addresses()[0]);
            Iterator<String> keyIterator = keyset.iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                Log.i(TAG, "TXT Field: " + key + ", value: " + txtFields.get(key));
            }

            // Releases discoverCamera; later resolutions have no further effect on a latch already
            // at zero.
            mLatch.countDown();
        }
    }
}
