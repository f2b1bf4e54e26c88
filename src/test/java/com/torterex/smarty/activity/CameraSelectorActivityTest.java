/*
 * Checks CameraSelectorActivity's list of remembered cameras. Three cameras are written both to
 * the camera table and to the Wi-Fi configuration, but only two appear in the scan results, so one
 * camera is current, one is in range and one is out of range. Each step opens a fresh selector
 * through open, reads rows with rows, and acts on a row found by row. Picking, the troubleshooting
 * hand-off, forgetting and leaving Wi-Fi all run in one test, so later steps see earlier state,
 * such as the row removed by the forget step.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Known cameras: the camera history with the in-range flag; pick, troubleshoot, forget. */
@RunWith(RobolectricTestRunner.class)
public class CameraSelectorActivityTest {
    /**
     * Kept so the test can set scan results and later confirm that the forgotten camera's network
     * was removed.
     */
    private WifiManager mWifi;

    @Before
    public void setUp() {
        PhoneHost.boot();
        mWifi = (WifiManager) PhoneHost.app().getSystemService(Context.WIFI_SERVICE);
        // The ssid is also used as the bssid and the name, so row() can find a camera by the text
        // its title shows.
        for (String ssid : new String[] {PhoneHost.CAMERA_SSID, "NEAR-CAM", "FAR-CAM"}) {
            ContentValues cv = new ContentValues();
            cv.put("ssid", ssid);
            cv.put("bssid", ssid);
            cv.put("name", ssid);
            cv.put("model_string", "HD4.02");
            PhoneHost.app().getContentResolver().insert(GoProColumns.Camera.URI_CAMERAS, cv);
            WifiConfiguration config = new WifiConfiguration();
            // Configured SSIDs are stored wrapped in double quotes, as Android expects for text
            // SSIDs, which is why the forget check uses contains rather than equals.
            config.SSID = "\"" + ssid + "\"";
            mWifi.addNetwork(config);
        }
        // FAR-CAM is configured but missing from the scan, which is what places it out of range.
        shadowOf(mWifi).setScanResults(Arrays.asList(scan(PhoneHost.CAMERA_SSID, PhoneHost.CAMERA_BSSID),
                scan("NEAR-CAM", "d8:96:85:00:00:07")));
    }

    private static ScanResult scan(String ssid, String bssid) {
        ScanResult s = new ScanResult();
        s.SSID = ssid;
        s.BSSID = bssid;
        s.level = -50;
        return s;
    }

    private static ActivityController<CameraSelectorActivity> open() {
        // the hub asks for a camera
        ActivityController<CameraSelectorActivity> selector = Robolectric.buildActivity(CameraSelectorActivity.class,
                new Intent(PhoneHost.app(), CameraSelectorActivity.class)).setup();
        // Four rows is the smallest list expected right after opening: the current header, the
        // current camera, the history header and one history camera.
        assertTrue(PhoneHost.waitFor(() -> rows(selector.get()).size() >= 4, 10000));
        return selector;
    }

    /** The rows shown, top down, as the list lays them out: title and range indicator level. */
    private static List<String> rows(Activity selector) {
        RecyclerView list = selector.findViewById(R.id.rv_cameras);
        // A RecyclerView creates child rows only during layout; measuring and laying it out in a
        // 480 x 2000 box makes each row of these short lists a child that can be read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txt_title);
            ImageView range = list.getChildAt(i).findViewById(R.id.img_range_indicator);
            // Header rows have no range indicator and are listed by title alone; camera rows get a
            // colon plus the drawable level, as in NEAR-CAM:2.
            if (title != null)
                rows.add(title.getText() + (range == null ? "" : ":" + range.getDrawable().getLevel()));
        }
        return rows;
    }

    private static View row(Activity selector, String ssid) {
        RecyclerView list = selector.findViewById(R.id.rv_cameras);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txt_title);
            // The wrapper is returned rather than the title, because the tests perform their
            // clicks and long clicks on the wrapper.
            if (title != null && ssid.equals(title.getText().toString()))
                return list.getChildAt(i).findViewById(R.id.wrapper_name);
        }
        // The failure message includes the rows actually shown, to help diagnose a missing camera.
        throw new AssertionError(ssid + " not in " + rows(selector));
    }

    @Test
    public void listsPicksAndForgetsKnownCameras() {
        // the connected camera first, then the history, the cameras in range before the others
        CameraSelectorActivity selector = open().get();
        String current = selector.getString(R.string.camera_selector_current_camera_title);
        String previous = selector.getString(R.string.previously_connected);
        // Expected order: the current header and current camera at level 1, then the history
        // header, with NEAR-CAM (scanned, level 2) before FAR-CAM (not scanned, level 3).
        assertEquals(Arrays.asList(current, PhoneHost.CAMERA_SSID + ":1", previous, "NEAR-CAM:2", "FAR-CAM:3"), rows(selector));

        // a camera in range is picked at once
        row(selector, "NEAR-CAM").performClick();
        // Picking an in-range camera finishes the selector at once with RESULT_OK and the ssid in
        // selected_ssid.
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals("NEAR-CAM", shadowOf(selector).getResultIntent().getStringExtra("selected_ssid"));

        // one out of range goes through troubleshooting, whose retry picks it
        selector = open().get();
        row(selector, "FAR-CAM").performClick();
        // Picking a camera out of range starts TroubleshootConnectionActivity instead of finishing
        // the selector.
        Intent help = shadowOf(selector).getNextStartedActivity();
        assertEquals(TroubleshootConnectionActivity.class.getName(), help.getComponent().getClassName());
        TroubleshootConnectionActivity troubleshoot = Robolectric.buildActivity(TroubleshootConnectionActivity.class, help).setup().get();
        assertTrue(((TextView) troubleshoot.findViewById(R.id.txt_troubleshoot_primary)).getText().toString().contains("FAR-CAM"));
        troubleshoot.findViewById(R.id.btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(troubleshoot).getResultCode());
        // The troubleshooting result is handed back manually, because the two activities were
        // built separately; the selector then finishes with FAR-CAM as its result.
        shadowOf(selector).receiveResult(help, Activity.RESULT_OK, shadowOf(troubleshoot).getResultIntent());
        assertEquals("FAR-CAM", shadowOf(selector).getResultIntent().getStringExtra("selected_ssid"));

        // a long press forgets a camera: its history row and its Wi-Fi network
        selector = open().get();
        row(selector, "FAR-CAM").performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles after confirming so the deletion can reach both the camera table and the Wi-Fi
        // configuration before they are queried.
        PhoneHost.idle();
        try (Cursor c = PhoneHost.app().getContentResolver().query(GoProColumns.Camera.URI_CAMERAS,
                new String[] {"ssid"}, "ssid = ?", new String[] {"FAR-CAM"}, null)) {
            assertEquals(0, c.getCount());
        }
        // No configured network may still contain FAR-CAM, so forgetting removes the Wi-Fi entry
        // as well as the history row.
        for (WifiConfiguration config : mWifi.getConfiguredNetworks())
            assertFalse(config.SSID, config.SSID.contains("FAR-CAM"));
        List<String> left = Arrays.asList(current, PhoneHost.CAMERA_SSID + ":1", previous, "NEAR-CAM:2");
        CameraSelectorActivity shown = selector;
        // The result of waitFor is ignored here; the assertEquals that follows reports the actual
        // rows if the list never reaches the expected state.
        PhoneHost.waitFor(() -> left.equals(rows(shown)), 10000);
        assertEquals(left, rows(selector));

        // the phone leaves the camera's network while the list is stopped: back, it has no current camera
        ActivityController<CameraSelectorActivity> back = open();
        // The selector is stopped before the phone leaves Wi-Fi, so the change happens while it is
        // in the background and must be picked up when it restarts.
        back.pause().stop();
        PhoneHost.leaveWifi();
        back.restart().resume();
        // With no connection, the connect_to header replaces the current-camera section, and the
        // former current camera joins the list at level 2; FAR-CAM stays gone.
        List<String> away = Arrays.asList(selector.getString(R.string.connect_to), PhoneHost.CAMERA_SSID + ":2", "NEAR-CAM:2");
        PhoneHost.waitFor(() -> away.equals(rows(back.get())), 10000);
        assertEquals(away, rows(back.get()));
    }
}
