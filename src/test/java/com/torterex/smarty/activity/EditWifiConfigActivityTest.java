package com.torterex.smarty.activity;

import static com.torterex.smarty.activity.CameraContentListActivityTest.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.camera.CameraStandIn;

/** The camera's Wi-Fi name and password, changed on the stand-in and on the phone. */
@RunWith(RobolectricTestRunner.class)
public class EditWifiConfigActivityTest {
    private CameraStandIn mCamera;

    @After
    public void tearDown() {
        mCamera.stop();
    }

    private static List<String> rows() {
        List<String> out = new ArrayList<>();
        try (Cursor c = PhoneHost.app().getContentResolver().query(GoProColumns.Camera.URI_CAMERAS, new String[] {"ssid"}, null, null, null)) {
            while (c.moveToNext())
                out.add(c.getString(0));
        }
        return out;
    }

    @Test
    public void renamesTheCameraNetwork() throws Exception {
        renames("gpcontrol");
    }

    /** A legacy camera takes the new settings at WP, powers off (PW) and brings up the new network at the Wi-Fi reset (RS). */
    @Test
    public void renamesTheLegacyCameraNetwork() throws Exception {
        renames("legacy");
    }

    private void renames(String protocol) throws Exception {
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--protocol", protocol));
        mCamera.start();
        PhoneHost.boot();
        // the phone knows the camera's network and the camera, as after adding it
        new CameraWifiManager(PhoneHost.app()).addNetworkConfig(mCamera.getPassword(), PhoneHost.CAMERA_SSID);
        ContentValues row = new ContentValues();
        row.put("ssid", PhoneHost.CAMERA_SSID);
        row.put("bssid", PhoneHost.CAMERA_SSID);
        PhoneHost.app().getContentResolver().insert(GoProColumns.Camera.URI_CAMERAS, row);
        GoProCamera camera = connect();
        // the hub's polling reads the camera's model (10 on legacy, which powers off before the reset)
        String poll = camera.startPolling();
        assertTrue(PhoneHost.waitFor(() -> camera.getModel() == (protocol.equals("legacy") ? 10 : 13), 10000));
        camera.stopPolling(poll);

        // the settings screen opens the editor for its camera
        ActivityController<EditWifiConfigActivity> controller = Robolectric.buildActivity(EditWifiConfigActivity.class,
                new Intent(PhoneHost.app(), EditWifiConfigActivity.class).putExtra("camera_guid", camera.getGuid())).setup();
        Activity editor = controller.get();
        EditText ssid = editor.findViewById(R.id.txt_ssid);
        assertEquals(PhoneHost.CAMERA_SSID, ssid.getText().toString());
        // a character a camera name can't hold is dropped, and the banner tells why
        ((EditText) editor.findViewById(R.id.txt_password)).setText("newpass123");
        ssid.setText("RENAMED CAM");
        PhoneHost.idle();
        assertEquals("RENAMEDCAM", ssid.getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.error_container).getVisibility());
        assertEquals(editor.getString(R.string.wifi_config_input_error),
                ((TextView) editor.findViewById(R.id.error_msg_tv)).getText().toString());
        ssid.setText("RENAMED-CAM");
        editor.findViewById(R.id.btn_apply).performClick();
        assertTrue(PhoneHost.waitFor(() -> "RENAMED-CAM".equals(mCamera.getSsid()), 10000));
        assertEquals("newpass123", mCamera.getPassword());

        // the camera comes back under its new name; the phone joins it with the new password
        WifiManager wifi = (WifiManager) PhoneHost.app().getSystemService(Context.WIFI_SERVICE);
        assertTrue(PhoneHost.waitFor(() -> rows().contains("RENAMED-CAM"), 10000));
        ScanResult renamed = new ScanResult();
        renamed.SSID = "RENAMED-CAM";
        renamed.BSSID = PhoneHost.CAMERA_BSSID;
        shadowOf(wifi).setScanResults(Collections.singletonList(renamed));
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(shadowOf(wifi).getLastEnabledNetwork().second); i++)
            PhoneHost.advance(100);
        assertEquals("RENAMED-CAM", PhoneHost.joinEnabledNetwork(PhoneHost.CAMERA_BSSID, mCamera.getPassword()));
        // a legacy camera, polled again once the phone is back, is powered on before the editor ends
        for (int i = 0; i < 100 && !editor.isFinishing(); i++)
            PhoneHost.advance(100);
        assertTrue(editor.isFinishing());
        assertTrue(mCamera.isPoweredOn());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // the phone's saved network and camera row follow the new name
        List<String> networks = new ArrayList<>();
        for (WifiConfiguration config : wifi.getConfiguredNetworks())
            networks.add(config.SSID + " " + config.preSharedKey);
        assertEquals(Collections.singletonList("\"RENAMED-CAM\" \"newpass123\""), networks);
        assertEquals(Collections.singletonList("RENAMED-CAM"), rows());
        controller.pause().stop().destroy();
    }
}
