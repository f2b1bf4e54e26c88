package com.torterex.smarty.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone's part, which Robolectric leaves to the test: Wi-Fi joined to a camera network, a
 * battery, the app's own services bound and run as Android would, and the camera address pointed
 * at the stand-ins on this machine.
 */
public final class PhoneHost {
    public static final String CAMERA_SSID = "STANDIN-CAM";
    public static final String CAMERA_BSSID = "d8:96:85:12:34:56";

    static {
        System.setProperty("com.torterex.camera.address", "127.0.0.1");
    }

    private static final Map<String, Service> sBound = new HashMap<>();

    private PhoneHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets up the phone: battery, Wi-Fi on the camera's network, the app's bound services. */
    public static void boot() {
        Application app = app();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        joinWifi(CAMERA_SSID, CAMERA_BSSID);
        bindServices();
    }

    /** The phone reports a Wi-Fi connection to the given network, and broadcasts the change. */
    public static void joinWifi(String ssid, String bssid) {
        Application app = app();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.BSSID = bssid;
        scan.capabilities = "[WPA2-PSK-CCMP][ESS]";
        scan.level = -40;
        shadowOf(wifi).setScanResults(Collections.singletonList(scan));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(net);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
        idle();
    }

    /**
     * Creates each service of the manifest that returns a binder, and hands that binder to every
     * bindService for it, as the system does for a running bound service.
     */
    public static void bindServices() {
        sBound.clear();
        Application app = app();
        try {
            PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            for (ServiceInfo si : pkg.services) {
                Class<? extends Service> cls = Class.forName(si.name).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(cls) || si.name.endsWith("SyncService")
                        || si.name.endsWith("AuthenticatorService"))
                    continue;
                ComponentName cn = new ComponentName(app, cls);
                Intent intent = new Intent().setComponent(cn);
                Service service = Robolectric.buildService(cls, intent).create().get();
                IBinder binder = service.onBind(intent);
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindService(cn, binder);
                    sBound.put(si.name, service);
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running bound service of that class, if any. */
    public static <T extends Service> T bound(Class<T> cls) {
        return cls.cast(sBound.get(cls.getName()));
    }

    /**
     * Runs the services the app has started since the last call, in order, until none is left:
     * an IntentService handles its intent on this thread, another service gets onStartCommand.
     * Returns how many ran.
     */
    public static int runStartedServices() {
        Application app = app();
        int ran = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(cls)) {
                    IntentService service = (IntentService) Robolectric.buildService(cls, intent).create().get();
                    Method owner = findDeclared(cls, "onHandleIntent");
                    owner.setAccessible(true);
                    owner.invoke(service, intent);
                    service.onDestroy();
                } else {
                    Service bound = sBound.get(cls.getName());
                    Service service = bound != null ? bound : Robolectric.buildService(cls, intent).create().get();
                    service.onStartCommand(intent, 0, ran + 1);
                }
                ran++;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
            idle();
        }
        return ran;
    }

    private static Method findDeclared(Class<?> cls, String name) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == 1)
                    return m;
        throw new NoSuchMethodException(name);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time runs out; returns the condition. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }
}
