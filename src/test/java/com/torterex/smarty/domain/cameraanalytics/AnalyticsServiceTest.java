/*
 * Follows camera analytics from the camera to the collector. When the camera reports its analytics
 * status, the helper fetches the log, clears it on the camera, stores it in the app's analytics
 * directory and enables AnalyticsNetworkMonitor. When home Wi-Fi is joined, a connectivity
 * broadcast starts the upload. A signed, gzip-labelled upload empties the directory and disables
 * the monitor again. A refused upload keeps both the file and the monitor. setUp resets the
 * service's static state, because each test must start as if in a new process.
 */
package com.torterex.smarty.domain.cameraanalytics;

import static com.torterex.smarty.activity.CameraContentListActivityTest.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.wsdk.domain.camera.GoProCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** Camera analytics: fetched from the camera and cleared there, then uploaded, signed, to the collector on home Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsServiceTest {
    private static final String LOG = "standin camera log\n";
    private CameraStandIn mCamera;
    private CloudStandIn mCloud;
    private SmartyApp mApp;

    @Before
    public void setUp() throws Exception {
        // A new process: the service keeps its state in static fields.
        for (String f : new String[] {"mCurrentAnalyticsStatus", "mCurrentCacheSize", "mTimeStampLastUpload"})
            ReflectionHelpers.setStaticField(AnalyticsService.class, f, f.equals("mCurrentAnalyticsStatus") ? (Object) 0 : (Object) 0L);
        // An empty last serial lets the first camera in each test count as new, so its analytics
        // are fetched.
        ReflectionHelpers.setStaticField(AnalyticsService.class, "mLastCameraSerialNumber", "");
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--protocol", "gpcontrol"));
        mCamera.start();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        PhoneHost.boot();
        mApp = (SmartyApp) PhoneHost.app();
        // the app's start hands the service its debug flag, collector and tester name
        PhoneHost.runStartedServices();
    }

    @After
    public void tearDown() {
        mCamera.stop();
        mCloud.stop();
    }

    /** What the camera hub does when the camera reports its analytics status. */
    private static void statusUpdated(Context context, GoProCamera cam) {
        // Passes the camera's own get and clear URLs; the clear is only requested after the get
        // has succeeded.
        AnalyticsHelper.downloadAnalyticsFromCamera(context, cam.getAnalyticsReady(), cam.getCameraSerialNumber(),
                cam.getIpAddress(), cam.getCameraServiceUrl("analytics_file_get"), cam.getCameraServiceUrl("analytics_file_clear"));
        // The helper only starts the service, so the queued start has to be run here before any
        // request is seen.
        PhoneHost.runStartedServices();
    }

    /**
     * Keeps only the camera requests that concern analytics, so the tests can ignore the
     * connection's other requests.
     */
    private List<String> analyticsRequests() {
        List<String> out = new ArrayList<>();
        for (String r : mCamera.getRequests())
            if (r.contains("Analytics"))
                out.add(r);
        return out;
    }

    private void joinHomeWifi() {
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        // Sends the connectivity broadcast, then idles the looper so the receiver runs, then runs
        // the upload service it starts.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PhoneHost.idle();
        PhoneHost.runStartedServices();
    }

    private int monitorState() {
        // Reports whether the network monitor is switched on; it is on only while a log waits to
        // be uploaded.
        return mApp.getPackageManager().getComponentEnabledSetting(new ComponentName(mApp, AnalyticsNetworkMonitor.class));
    }

    private static String sha512(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving 128 characters for the 64-byte
        // SHA-512 digest.
        for (byte b : MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void fetchesAndClearsOnTheCameraThenUploadsOnHomeWifi() throws Exception {
        GoProCamera cam = connect();
        statusUpdated(mApp, cam);
        assertEquals(List.of("GET /gp/gpAnalytics/get", "GET /gp/gpAnalytics/clear"), analyticsRequests());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, monitorState());

        joinHomeWifi();
        assertEquals(1, mCloud.store().analyticsUploads.size());
        CloudStore.AnalyticsUpload upload = mCloud.store().analyticsUploads.get(0);
        assertEquals(LOG, new String(upload.payload, StandardCharsets.UTF_8));
        assertEquals(cam.getCameraSerialNumber(), upload.headers.get("camera_sn"));
        // The stored log file is deleted once the collector has accepted it.
        assertEquals(0, mApp.getDir("analytics", Context.MODE_PRIVATE).list().length);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, monitorState());
    }

    @Test
    public void uploadIsSignedAndLabelled() throws Exception {
        GoProCamera cam = connect();
        statusUpdated(mApp, cam);
        joinHomeWifi();
        Map<String, String> h = mCloud.store().analyticsUploads.get(0).headers;
        // The token is the SHA-512 hex of the nonce r, then the timestamp dt, then the shared
        // secret, joined in that order.
        assertEquals(sha512(h.get("r") + h.get("dt") + "YOUR_TOKEN_SECRET"), h.get("access_token"));
        assertTrue(h.get("r"), h.get("r").matches("\\d+"));
        // The timestamp carries four fractional-second digits and ends in Z.
        assertTrue(h.get("dt"), h.get("dt").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{4}Z"));
        assertEquals("application/x-gzip", h.get("content-type"));
        assertEquals("mobile-camera-analytics", h.get("_xgpdatacategory_"));
        assertEquals("local", h.get("_xgpenvironment_"));
        assertEquals("tester", h.get("tester"));
        assertEquals(Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/2.0.27", h.get("user-agent"));
    }

    @Test
    public void refusedUploadKeepsTheLogForALaterTry() throws Exception {
        statusUpdated(mApp, connect());
        // With a different secret on the collector side, the token no longer matches and the
        // upload is refused.
        mCloud.store().analyticsSecret = "another secret";
        joinHomeWifi();
        assertEquals(0, mCloud.store().analyticsUploads.size());
        assertEquals(1, mApp.getDir("analytics", Context.MODE_PRIVATE).list().length);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, monitorState());

        mCloud.store().analyticsSecret = "YOUR_TOKEN_SECRET";
        joinHomeWifi();
        // a second try within two seconds of the last is skipped
        assertEquals(0, mCloud.store().analyticsUploads.size());
        // The condition never becomes true, so this just waits out the two seconds; the returned
        // false is ignored.
        PhoneHost.waitFor(() -> false, 2000);
        joinHomeWifi();
        assertEquals(LOG, new String(mCloud.store().analyticsUploads.get(0).payload, StandardCharsets.UTF_8));
        assertEquals(0, mApp.getDir("analytics", Context.MODE_PRIVATE).list().length);
    }

    @Test
    public void fetchesOncePerCameraAndClearsOnlyAfterAFetch() throws Exception {
        GoProCamera cam = connect();
        statusUpdated(mApp, cam);
        statusUpdated(mApp, cam);
        // The second status update for the same serial asks for nothing, so there is still only
        // one get and one clear.
        assertEquals(2, analyticsRequests().size());

        // another camera whose analytics file cannot be read: nothing is cleared
        AnalyticsHelper.downloadAnalyticsFromCamera(mApp, 1, "C9", cam.getIpAddress(), "/gp/gpAnalytics/none", "/gp/gpAnalytics/clear");
        PhoneHost.runStartedServices();
        assertEquals(List.of("GET /gp/gpAnalytics/get", "GET /gp/gpAnalytics/clear", "GET /gp/gpAnalytics/none"), analyticsRequests());
    }
}
