package com.torterex.smarty.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentResolver;
import android.content.IContentService;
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
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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
        contentService();
        bindServices();
    }

    /**
     * The system's content service, which Robolectric lacks: it takes the sync status listeners
     * (ContentResolver.addStatusChangeListener) and answers the other calls with nothing.
     */
    public static void contentService() {
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", Proxy.newProxyInstance(
                IContentService.class.getClassLoader(), new Class<?>[] {IContentService.class}, (proxy, m, args) -> {
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
                }));
    }

    /** The phone reports a Wi-Fi connection to the given network, and broadcasts the change. */
    public static void joinWifi(String ssid, String bssid) {
        Application app = app();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid); // the shadow quotes it, as WifiInfo.getSSID does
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
     * The phone joins the network the app last enabled (WifiManager.enableNetwork), as Wi-Fi does:
     * if its saved key is the access point's password it connects and broadcasts the connection
     * with its WifiInfo; otherwise the supplicant reports an authentication error. Returns the SSID
     * joined, or null.
     */
    public static String joinEnabledNetwork(String bssid, String password) {
        Application app = app();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        android.util.Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
        for (android.net.wifi.WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (last == null || config.networkId != last.first)
                continue;
            if (!("\"" + password + "\"").equals(config.preSharedKey)) {
                app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
                idle();
                return null;
            }
            String ssid = config.SSID.replace("\"", "");
            joinWifi(ssid, bssid);
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo())
                    .putExtra(WifiManager.EXTRA_WIFI_INFO, wifi.getConnectionInfo()));
            idle();
            return ssid;
        }
        return null;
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
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, binder);
                    sBound.put(si.name, service);
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a service the app starts and that stays running between commands, as Android keeps
     * it until it stops: runStartedServices then hands this one instance every command for it.
     */
    public static <T extends Service> T keepRunning(Class<T> cls) {
        T service = Robolectric.buildService(cls).create().get();
        sBound.put(cls.getName(), service);
        return service;
    }

    /**
     * runStartedServices for an app that also binds: Robolectric queues each bindService intent
     * among the started services too, which Android hands to onBind only, never to onStartCommand.
     * An intent with no action and no extras, for a service the phone keeps bound, is such a bind
     * and is dropped; the others run as runStartedServices runs them. Returns how many ran.
     */
    public static int runStartedCommands() {
        int ran = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null && intent.getExtras() == null && sBound.containsKey(name))
                continue;
            try {
                Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(cls)) {
                    IntentService service = (IntentService) Robolectric.buildService(cls, intent).create().get();
                    Method onHandleIntent = findDeclared(cls, "onHandleIntent");
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(service, intent);
                    service.onDestroy();
                } else {
                    Service service = sBound.containsKey(name) ? sBound.get(name)
                            : Robolectric.buildService(cls, intent).create().get();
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
                    Method onHandleIntent = findDeclared(cls, "onHandleIntent");
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(service, intent);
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

    /**
     * Registers the app's account type with the phone's AccountManager, as installing the app
     * registers its authenticator service; AccountManager may then call that service.
     */
    public static void registerAccountType() {
        Application app = app();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
        shadowOf(android.accounts.AccountManager.get(app)).addAuthenticator(app.getString(com.torterex.smarty.R.string.gopro_account_type));
    }

    /**
     * Runs the syncs the app requested (ContentResolver.requestSync), in order, until none is left, as
     * the phone's sync manager does: the sync adapter of the app's sync service gets onPerformSync with
     * the account, extras, authority and a client of the provider, on this thread. Returns the results.
     */
    public static List<android.content.SyncResult> runRequestedSyncs() {
        Application app = app();
        List<android.content.SyncResult> results = new ArrayList<>();
        PhoneContentResolver.SyncRequest r;
        while ((r = PhoneContentResolver.nextRequest()) != null) {
            if (results.size() == 50)
                throw new IllegalStateException("the syncs keep requesting syncs");
            Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
            try {
                Class<? extends Service> cls = Class.forName(app.getPackageManager().resolveService(intent, 0)
                        .serviceInfo.name).asSubclass(Service.class);
                IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
                java.lang.reflect.Field outer = binder.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                android.content.ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(r.authority);
                android.content.SyncResult result = new android.content.SyncResult();
                ((android.content.AbstractThreadedSyncAdapter) outer.get(binder)).onPerformSync(r.account, r.extras,
                        r.authority, client, result);
                client.release();
                results.add(result);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
        return results;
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

    /**
     * Lets ms of phone time pass in 100 ms steps: the main looper's delayed work falls due as the
     * clock moves, and background threads get a little real time at each step.
     */
    public static void advance(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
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

    /** The app's album folder, where a copy from the camera goes: DCIM/<package>/<default album name>. */
    public static java.io.File appAlbumDir() {
        return new java.io.File(new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DCIM), app().getPackageName()),
                app().getString(com.torterex.smarty.R.string.album_default_album_name));
    }

    /**
     * Puts a media file (.JPG or .MP4) where a copy from the camera puts it, the app's album folder,
     * and adds its MediaStore row as the media scanner does, with the description the app writes
     * there (null: none). The phone's media framework reads a video (see PhoneMediaFramework).
     * Returns the row's uri.
     */
    public static android.net.Uri putMedia(String name, byte[] bytes, String description) throws java.io.IOException {
        java.io.File file = new java.io.File(appAlbumDir(), name);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), bytes);
        boolean video = name.toUpperCase(java.util.Locale.ROOT).endsWith(".MP4");
        if (video)
            PhoneMediaFramework.learn(file, bytes);
        android.net.Uri uri = MediaScannerStandIn.scan(file, video ? "video/mp4" : "image/jpeg");
        if (description != null) {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put("description", description);
            app().getContentResolver().update(uri, v, null, null);
        }
        return uri;
    }

    /**
     * The phone's media framework reading a video over http at url: the duration it reads from the
     * stream (Robolectric's MediaMetadataRetriever reads nothing).
     */
    public static void remoteVideo(String url, long durationMs) {
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(url),
                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(durationMs));
    }

    /**
     * The system's part of the downloads the app queued with DownloadManager: fetches each waiting
     * request's uri to its destination (the served type becomes its media type when it set none),
     * marks it successful or failed, and broadcasts ACTION_DOWNLOAD_COMPLETE with its id. Returns
     * how many completed.
     */
    public static int completeDownloads() {
        android.app.DownloadManager dm = (android.app.DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager shadow = org.robolectric.shadow.api.Shadow.extract(dm);
        List<Long> ids = new ArrayList<>();
        try (android.database.Cursor c = dm.query(new android.app.DownloadManager.Query())) {
            while (c.moveToNext())
                ids.add(c.getLong(c.getColumnIndex(android.app.DownloadManager.COLUMN_ID)));
        }
        int done = 0;
        for (long id : ids) {
            android.app.DownloadManager.Request request = shadow.getRequest(id);
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest r = org.robolectric.shadow.api.Shadow.extract(request);
            if (r.getStatus() == android.app.DownloadManager.STATUS_SUCCESSFUL || r.getStatus() == android.app.DownloadManager.STATUS_FAILED)
                continue;
            int status = android.app.DownloadManager.STATUS_FAILED;
            try {
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(r.getUri().toString()).openConnection();
                if (c.getResponseCode() / 100 == 2) {
                    java.io.File file = new java.io.File(r.getDestination().getPath());
                    file.getParentFile().mkdirs();
                    try (java.io.InputStream in = c.getInputStream()) {
                        r.setTotalSize(java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING));
                    }
                    r.setBytesSoFar(r.getTotalSize());
                    if (r.getMimeType() == null)
                        request.setMimeType(c.getContentType());
                    status = android.app.DownloadManager.STATUS_SUCCESSFUL;
                }
                c.disconnect();
            } catch (java.io.IOException e) {
                status = android.app.DownloadManager.STATUS_FAILED;
            }
            r.setStatus(status);
            app().sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app().getPackageName()));
            idle();
            done++;
        }
        return done;
    }

    /** The phone reports the Wi-Fi signal strength (RSSI, dBm) of the network it is on. */
    public static void wifiSignal(int rssi) {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setRssi(rssi);
        // the bars Android shows: -100 dBm and below none, -55 dBm and above all
        org.robolectric.shadows.ShadowWifiManager.setSignalLevelInPercent(Math.max(0f, Math.min(1f, (rssi + 100) / 45f)));
        app().sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, rssi));
        idle();
    }

    /** The phone loses its Wi-Fi network (e.g. the camera's access point goes down), and broadcasts it. */
    public static void leaveWifi() {
        Application app = app();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
        idle();
    }

    /** The phone's shared storage is mounted and writable with 1 GB free, as on a phone (Robolectric reports it removed and full). */
    public static void mountStorage() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }
}
