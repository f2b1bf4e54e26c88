/*
 * Exercises CameraSettingsActivity against a CameraStandIn running the gpcontrol protocol and then
 * the legacy protocol. open starts the camera, connects through
 * CameraContentListActivityTest.connect, polls until settings arrive, and launches the activity
 * with that camera's guid, so the list has values to show from the start. Tests address rows by
 * label: position finds a row, value reads it, click taps it and choose picks an option in the
 * dialog that opens. Camera-side checks go through until, which waits out the status updates that
 * rebuild the list.
 */
package com.torterex.smarty.activity;

import static com.torterex.smarty.activity.CameraContentListActivityTest.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.wsdk.domain.camera.GoProCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.camera.CameraStandIn;

/** Camera settings in both camera protocols, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsActivityTest {
    private CameraStandIn mCamera;
    private ListView mList;
    /**
     * Set by open and closed by tearDown, so each test must call open first.
     */
    private ActivityController<CameraSettingsActivity> mSettings;

    @After
    public void tearDown() {
        mSettings.pause().stop().destroy();
        mCamera.stop();
    }

    /** Connects to the stand-in as the hub does, then opens the hub's settings link. */
    private void open(String protocol) throws Exception {
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--protocol", protocol));
        mCamera.start();
        PhoneHost.boot();
        GoProCamera camera = connect();
        // Polling runs only until the camera's settings map is filled, and is then stopped using
        // the token that startPolling returned.
        String polling = camera.startPolling();
        assertTrue(PhoneHost.waitFor(() -> !camera.getSettings().isEmpty(), 10000));
        camera.stopPolling(polling);
        // The activity finds its camera through the camera_guid extra, the same key the hub's
        // links pass.
        mSettings = Robolectric.buildActivity(CameraSettingsActivity.class,
                new Intent(PhoneHost.app(), CameraSettingsActivity.class).putExtra("camera_guid", camera.getGuid())).setup();
        // The settings are shown in the ListView with the standard android.R.id.list id.
        mList = (ListView) mSettings.get().findViewById(android.R.id.list);
    }

    /** The row of that label; waits while a status update rebuilds the list. */
    private int position(String label) {
        // A one-element array lets the lambda record the found index; -1 means no match yet.
        int[] at = {-1};
        until(() -> {
            // Each attempt rebuilds the rows with getView, so a list refreshed between attempts is
            // read from the adapter's current data.
            for (int i = 0; i < mList.getAdapter().getCount() && at[0] < 0; i++) {
                TextView text = mList.getAdapter().getView(i, null, mList).findViewById(R.id.txt_setting_label);
                // A row that does not match resets the index to -1, but the loop condition stops
                // at the first match, so a found index is not overwritten.
                at[0] = text != null && label.equals(text.getText().toString()) ? i : -1;
            }
            return at[0] >= 0;
        });
        if (at[0] < 0)
            throw new AssertionError(label + " not listed");
        return at[0];
    }

    private String value(String label) {
        return ((TextView) mList.getAdapter().getView(position(label), null, mList).findViewById(R.id.txt_setting_value)).getText().toString();
    }

    private void click(String label) {
        int at = position(label);
        // Uses the index as both position and id, which fires the ListView's item click listener
        // just as a tap would.
        mList.performItemClick(mList.getAdapter().getView(at, null, mList), at, at);
        // Idles so the dialog or operation started by the click is in place before the caller
        // continues.
        PhoneHost.idle();
    }

    /** Picks an option in the setting's choice dialog. */
    private void choose(String label, String option) {
        click(label);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Options are matched against android.R.id.text1, the text view of the standard list item,
        // and each matching option is clicked.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            if (option.equals(((TextView) dialog.getListView().getAdapter().getView(i, null, dialog.getListView())
                    .findViewById(android.R.id.text1)).getText().toString()))
                shadowOf(dialog).clickOnItem(i);
    }

    /** OK on the latest dialog, typing text first into its field if given. */
    private static void ok(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passing null is for confirmation dialogs that have nothing to type.
        if (text != null)
            findEdit(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
    }

    private static EditText findEdit(View v) {
        // Depth-first search that returns the first EditText found, or null if the tree has none.
        if (v instanceof EditText)
            return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = findEdit(((ViewGroup) v).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private static boolean until(BooleanSupplier condition) {
        // 100 attempts, each with up to 50 ms of waiting plus a 100 ms clock step, give about 10 s
        // of simulated time. Unlike the hub test's pump, this loop does not run started services.
        for (int i = 0; i < 100; i++) {
            if (PhoneHost.waitFor(condition, 50))
                return true;
            PhoneHost.advance(100);
        }
        return false;
    }

    private int files() {
        try {
            return mCamera.getMediaFiles().size();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void gpControlSettings() throws Exception {
        open("gpcontrol");
        // the stand-in's values are listed
        assertEquals("4K", value("Resolution"));
        assertEquals("Auto", value("White balance"));
        assertEquals(PhoneHost.CAMERA_SSID, value("Wi-Fi name and password"));

        // a choice goes to the camera, and the camera's new value shows
        choose("Resolution", "1080");
        // The check requires both the camera's stored value (setting 2 reading 9) and the list
        // text, so the command's round trip and the row's refresh are both verified.
        assertTrue(until(() -> Integer.valueOf(9).equals(mCamera.getSetting(2)) && "1080".equals(value("Resolution"))));
        choose("White balance", "5500K");
        assertTrue(until(() -> Integer.valueOf(2).equals(mCamera.getSetting(11)) && "5500K".equals(value("White balance"))));

        // operations: protune reset (listed only while Protune is on), date and time, locate, delete last, delete all
        click("Protune");
        assertTrue(until(() -> Integer.valueOf(1).equals(mCamera.getSetting(10))));
        click("Reset video Protune");
        // The reset must return setting 11 to 0 and the list must show Auto again, the value
        // asserted at the start.
        assertTrue(until(() -> Integer.valueOf(0).equals(mCamera.getSetting(11)) && "Auto".equals(value("White balance"))));
        click("Date and time");
        assertTrue(until(() -> mCamera.getDateTime().length() > 0));
        click("Locate camera");
        assertTrue(until(mCamera::isLocateOn));
        // The count is taken before deleting, so the check afterwards expects exactly one fewer
        // file.
        int before = files();
        click("Delete last file");
        // Confirms the deletion dialog without typing anything.
        ok(null);
        assertTrue(until(() -> files() == before - 1));
        click("Delete all files");
        ok(null);
        assertTrue(until(() -> files() == 0));
    }

    @Test
    public void legacySettings() throws Exception {
        open("legacy");
        // The legacy camera lists its name and version as read-only text rows, and these expected
        // values come from the camera started by open.
        assertEquals("Stand-in Camera", value("Camera name"));
        assertEquals("HD3.10.03.03.00", value("Camera version"));
        choose("Video resolution", "720");
        assertTrue(until(() -> Integer.valueOf(1).equals(mCamera.getLegacySetting("camera/VV")) && "720".equals(value("Video resolution"))));
        click("Camera name");
        // Types the new name into the rename dialog's field and confirms; the camera and the
        // listed row must both show it.
        ok("Renamed");
        assertTrue(until(() -> "Renamed".equals(mCamera.getName()) && "Renamed".equals(value("Camera name"))));
    }
}
