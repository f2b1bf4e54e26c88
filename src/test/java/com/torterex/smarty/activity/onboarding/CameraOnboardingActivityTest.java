/*
 * Walks the add-camera flow from the device chooser through the onboarding stages to the camera
 * hub, against a camera that serves HTTPS on port 443. The test feeds Wi-Fi scan results, clicks
 * through each stage found by fragment tag with stage(), lets the phone join the network the app
 * enables through join(), and moves time forward with PhoneHost.advance. It then checks the
 * requests and pairing state on the camera side and the camera row stored through the content
 * provider. stage() reads mFlow, so it must be set before the first stage is looked up.
 */
package com.torterex.smarty.activity.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.CameraListActivity;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.camera.CameraStandIn;

/** Adding a camera, from the device chooser to the camera hub, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraOnboardingActivityTest {
    private CameraStandIn mCamera;
    private CameraOnboardingActivity mFlow;

    @Before
    public void setUp() throws Exception {
        // The camera starts before the phone boots; the TLS options give it an HTTPS endpoint with
        // a keystore.
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--https-port", "443",
                "--tls-keystore", "stubs/server/camera-tls.p12", "--tls-password", "S0P1tted"));
        mCamera.start();
        PhoneHost.boot();
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    private static ScanResult scan(String ssid, String bssid, int level) {
        ScanResult s = new ScanResult();
        s.SSID = ssid;
        s.BSSID = bssid;
        s.level = level;
        return s;
    }

    private View stage(String tag) {
        // Fails with the tag as message if the fragment is not added within 10000 ms; returns that
        // fragment's view.
        assertTrue(tag, PhoneHost.waitFor(() -> mFlow.getSupportFragmentManager().findFragmentByTag(tag) != null, 10000));
        return mFlow.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The phone joins the network the app asks for, once it asks (enableNetwork with disableOthers). */
    private String join(WifiManager wifi) {
        // Advances in 100 ms steps, at most 100 times, until the app has enabled a configured
        // network with disableOthers set.
        for (int i = 0; i < 100 && !asked(wifi); i++)
            PhoneHost.advance(100);
        // Joins the enabled network with the camera's BSSID and real password and returns the
        // joined SSID; the test expects null when the app tried a password the camera refuses.
        String joined = PhoneHost.joinEnabledNetwork(PhoneHost.CAMERA_BSSID, mCamera.getPassword());
        // Gives the app 600 ms to react to the new connection.
        PhoneHost.advance(600);
        return joined;
    }

    private static boolean asked(WifiManager wifi) {
        // Network id and disableOthers flag from the last enableNetwork call, or null when none
        // was made.
        android.util.Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
        for (android.net.wifi.WifiConfiguration config : wifi.getConfiguredNetworks())
            if (last != null && last.second && config.networkId == last.first)
                return true;
        return false;
    }

    @Test
    public void addCameraThroughPasswordAndPin() throws Exception {
        // The phone starts on a home network, which the camera list must leave out.
        PhoneHost.joinWifi("HOME", "00:11:22:33:44:55");
        WifiManager wifi = (WifiManager) PhoneHost.app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("HOME", "00:11:22:33:44:55", -30),
                scan(PhoneHost.CAMERA_SSID, PhoneHost.CAMERA_BSSID, -40), scan("OTHER-CAM", "d8:96:85:00:00:02", -70)));

        // pick a model
        DeviceOnboardingActivity chooser = Robolectric.buildActivity(DeviceOnboardingActivity.class).setup().get();
        ListView models = (ListView) chooser.findViewById(R.id.deviceList);
        for (int i = 0; i < models.getChildCount(); i++)
            if (Integer.valueOf(R.string.hero4).equals(models.getChildAt(i).getTag()))
                models.performItemClick(models.getChildAt(i), i, 0);
        Intent onboarding = shadowOf(chooser).getNextStartedActivity();
        mFlow = Robolectric.buildActivity(CameraOnboardingActivity.class, onboarding).setup().get();

        // intro, then the scan lists the two camera networks in range (not the home network)
        for (String intro : new String[] {"intro1", "intro2", "intro3"})
            stage(intro).findViewById(R.id.continue_btn).performClick();
        // Lets the network scan run before the camera list is read.
        PhoneHost.advance(6000);
        ListView found = stage("cameraList").findViewById(R.id.list);
        // The adapter holds two rows besides the networks, so a count of 4 means two cameras.
        assertEquals(2, found.getAdapter().getCount() - 2);

        // pick the camera: the default password is refused, so the user enters the camera's own
        found.performItemClick(null, 1, 0);
        // The first join fails because the app tries the default password.
        assertNull(join(wifi));
        View password = stage("enterPassword");
        ((TextView) password.findViewById(R.id.txt_enter_password)).setText("short");
        password.findViewById(R.id.btn_enter_password_continue).performClick();
        PhoneHost.idle();
        // A password that is too short shows the length warning and the flow stays on this stage.
        assertEquals(View.VISIBLE, password.findViewById(R.id.error_container).getVisibility());
        assertEquals(mFlow.getString(R.string.wifi_config_length_warning),
                ((TextView) password.findViewById(R.id.error_msg_tv)).getText().toString());
        ((TextView) password.findViewById(R.id.txt_enter_password)).setText(mCamera.getPassword());
        password.findViewById(R.id.btn_enter_password_continue).performClick();
        assertEquals(PhoneHost.CAMERA_SSID, join(wifi));

        // the camera is in pairing mode: the probe finds the PIN missing, the user enters it
        for (int i = 0; i < 150 && mFlow.getSupportFragmentManager().findFragmentByTag("wifiPairCamera") == null; i++) {
            PhoneHost.runStartedServices();
            PhoneHost.advance(100);
        }
        // The probe must have sent the pairing start request with an empty pin.
        assertTrue(mCamera.getRequests().contains("GET /gpPair?c=start&pin=&mode=0"));
        AlertDialog pin = (AlertDialog) ((DialogFragment) mFlow.getSupportFragmentManager().findFragmentByTag("wifiPairCamera")).getDialog();
        ((TextView) pin.findViewById(R.id.et_pin)).setText("1234");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the PIN starts exactly one service, which is run here.
        assertEquals(1, PhoneHost.runStartedServices());
        PhoneHost.advance(600);
        assertTrue(mCamera.isPaired());

        // the hub opens on the new camera and keeps it in the camera history
        Intent hub = shadowOf(mFlow).getNextStartedActivity();
        assertEquals(CameraListActivity.class.getName(), hub.getComponent().getClassName());
        assertNotNull(hub.getStringExtra("camera_guid"));
        // The onboarding activity finishes once it has started the hub.
        assertTrue(mFlow.isFinishing());
        ActivityController<CameraListActivity> home = Robolectric.buildActivity(CameraListActivity.class, hub).setup();
        String[] row = new String[2];
        // The camera row is written asynchronously, so the provider is polled for up to 10000 ms,
        // and each cursor is closed by try-with-resources.
        assertTrue(PhoneHost.waitFor(() -> {
            try (Cursor c = PhoneHost.app().getContentResolver().query(GoProColumns.Camera.URI_CAMERAS,
                    new String[] {"ssid", "model_string"}, null, null, null)) {
                if (!c.moveToFirst())
                    return false;
                row[0] = c.getString(0);
                row[1] = c.getString(1);
                return true;
            }
        }, 10000));
        assertEquals(PhoneHost.CAMERA_SSID, row[0]);
        assertEquals("HD4.02", row[1]);
        // Takes the hub through pause, stop and destroy before the test ends.
        home.pause().stop().destroy();
    }
}
