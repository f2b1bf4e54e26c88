/*
 * Runs the firmware install wizard end to end against a CameraStandIn speaking gpcontrol and a
 * CloudStandIn. setUp connects the camera and stores it in the provider, joins home Wi-Fi so the
 * firmware catalog refresh can download the new firmware, then rejoins the camera network with a
 * strong signal before any wizard opens. Tests move through the wizard with click, which presses a
 * button in whichever fragment fills wrapper_wizard and idles the main looper; current and failing
 * inspect that fragment. tearDown destroys the wizard if one was opened, removes the camera from
 * CameraCollection and stops both servers.
 */
package com.torterex.smarty.activity;

import static com.torterex.smarty.activity.CameraContentListActivityTest.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.install.ErrorCheckFragment;
import com.torterex.smarty.activity.fragment.install.OutcomeFragment;
import com.torterex.smarty.activity.fragment.install.StartInstallFragment;
import com.torterex.smarty.activity.fragment.install.UploadingFirmwareFragment;
import com.torterex.smarty.domain.applogic.CameraGateway;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.receiver.OtaReceiver;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.camera.CameraStandIn;
import standin.cloud.CloudStandIn;

/** Install firmware: the wizard takes the downloaded firmware through its steps onto the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallWizardActivityTest {
    private CameraStandIn mCameraStandIn;
    private CloudStandIn mCloud;
    private Application mApp;
    private GoProCamera mCamera;
    /**
     * Null until openWizard runs; tearDown checks it, so a test that never opens the wizard still
     * cleans up.
     */
    private ActivityController<InstallWizardActivity> mWizard;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        mApp = PhoneHost.app();
        mCameraStandIn = new CameraStandIn(CameraStandIn.Options.parse("--protocol", "gpcontrol"));
        mCameraStandIn.start();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        mCamera = connect();
        // Stores the connected camera's row in the provider; expectedVersion later reads that row
        // back by its bssid.
        new CameraGateway().insertOrUpdate(mApp, mCamera);
        // at home, the daily catalog check downloads the camera's new firmware; then back on the camera
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        // The broadcast starts the catalog check; idling delivers it and runStartedServices runs
        // the download work it starts.
        mApp.sendBroadcast(new Intent(OtaReceiver.ACTION_REFRESH_FW_CATALOG));
        PhoneHost.idle();
        PhoneHost.runStartedServices();
        PhoneHost.joinWifi(PhoneHost.CAMERA_SSID, PhoneHost.CAMERA_BSSID);
        // With this value the preflight's signal row passes; the preflight test switches to -95 to
        // make it fail.
        PhoneHost.wifiSignal(-45);
    }

    @After
    public void tearDown() {
        if (mWizard != null)
            mWizard.pause().stop().destroy();
        // CameraCollection is reached through getInstance and outlives a single test, so the
        // camera is removed to keep it from leaking into the next one.
        CameraCollection.getInstance().remove(mCamera);
        mCameraStandIn.stop();
        mCloud.stop();
    }

    private InstallWizardActivity openWizard() {
        mWizard = Robolectric.buildActivity(InstallWizardActivity.class,
                new Intent(mApp, InstallWizardActivity.class).putExtra("camera_guid", mCamera.getGuid())).setup();
        PhoneHost.idle();
        return mWizard.get();
    }

    @Test
    public void installsDownloadedFirmwareOnCamera() throws Exception {
        // The camera reports its old firmware version before anything is uploaded.
        assertEquals("HD4.02.01.90.00", mCameraStandIn.getFirmwareVersion());
        InstallWizardActivity wizard = openWizard();

        WebView notes = current(wizard).getView().findViewById(R.id.wv_notes);
        String url = shadowOf(notes).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:/"));
        // The notes are read back from the file the WebView loaded and must mention the HD4.02
        // release.
        assertTrue(new String(Files.readAllBytes(new File(url.substring(7)).toPath())).contains("HD4.02 release"));
        click(wizard, R.id.btn_next); // release notes
        click(wizard, R.id.btn_next); // disclaimer; the preflight passes and the upload starts
        assertTrue(current(wizard) instanceof UploadingFirmwareFragment);
        // The upload finishes asynchronously; the camera row's expected_version turning to
        // 05.00.00 is what the test waits on, for up to 20 seconds.
        assertTrue(PhoneHost.waitFor(() -> "05.00.00".equals(expectedVersion()), 20000));
        PhoneHost.idle();
        // The archive name joins the HD4.02 prefix of the old version with the new version, and
        // the camera then reports HD4.02.05.00.00.
        assertEquals("HD4.02_05.00.00.zip", mCameraStandIn.getLastUploadName());
        assertEquals("HD4.02.05.00.00", mCameraStandIn.getFirmwareVersion());

        PhoneHost.leaveWifi(); // the camera restarts to install
        // Losing the camera's Wi-Fi moves the wizard to StartInstallFragment.
        assertTrue(current(wizard) instanceof StartInstallFragment);
        PhoneHost.joinWifi(PhoneHost.CAMERA_SSID, PhoneHost.CAMERA_BSSID);
        // Up to five rounds, stopping as soon as OutcomeFragment is current: each advances the
        // main looper by 2.1 seconds, then waits up to three seconds.
        for (int i = 0; i < 5 && !(current(wizard) instanceof OutcomeFragment); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100)); // the reconnect's next scan
            PhoneHost.waitFor(() -> current(wizard) instanceof OutcomeFragment, 3000);
        }
        TextView title = current(wizard).getView().findViewById(R.id.txt_title);
        // The title is filled after the fragment appears, so it is polled until non-empty.
        assertTrue(PhoneHost.waitFor(() -> title.getText().length() > 0, 10000));
        assertEquals(mApp.getString(R.string.ota_update_complete), title.getText().toString());
        // After reconnecting, the camera object reports the new version 05.00.
        assertEquals("05.00", mCamera.getCameraVersionObj().toString());
        click(wizard, R.id.btn_next);
        // Next on the outcome screen finishes the wizard.
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void preflightHoldsUploadUntilCameraAndPhoneAreReady() throws Exception {
        // Together with the weak signal and the phone battery at 5 of 100 unplugged, these camera
        // values make four preflight rows fail, as asserted below.
        mCameraStandIn.setBattery(1);
        mCameraStandIn.setSdStatus(2);
        PhoneHost.wifiSignal(-95);
        // A sticky broadcast is kept by the system, so a receiver registered after this call still
        // gets this battery level.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        InstallWizardActivity wizard = openWizard();
        click(wizard, R.id.btn_next);
        click(wizard, R.id.btn_next);
        assertTrue(current(wizard) instanceof ErrorCheckFragment);
        // The rows are checked asynchronously, so waitFor polls until all four show the failing
        // mark.
        assertTrue(PhoneHost.waitFor(() -> failing(wizard).size() == 4, 10000));
        assertEquals("[Camera battery low, Phone battery low, Weak Wi-Fi signal, No SD card]", failing(wizard).toString());
        // While rows fail, Next stays disabled and the upload cannot start.
        assertFalse(current(wizard).getView().findViewById(R.id.btn_next).isEnabled());

        mCameraStandIn.setBattery(3);
        mCameraStandIn.setSdStatus(0);
        PhoneHost.wifiSignal(-45);
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // Fixing every condition re-enables Next without any click, and the null upload name shows
        // nothing was uploaded while the preflight held it.
        assertTrue(PhoneHost.waitFor(() -> current(wizard).getView().findViewById(R.id.btn_next).isEnabled(), 10000));
        assertEquals(0, failing(wizard).size());
        assertEquals(null, mCameraStandIn.getLastUploadName());
    }

    /**
     * Queries the camera row whose bssid equals getBacPacSSID and returns its expected_version, or
     * null when no row matches; the cursor is closed before returning.
     */
    private String expectedVersion() {
        Cursor c = mApp.getContentResolver().query(GoProColumns.Camera.URI_CAMERAS, null, "bssid=?", new String[] {mCamera.getBacPacSSID()}, null);
        String v = c.moveToFirst() ? c.getString(c.getColumnIndex("expected_version")) : null;
        c.close();
        return v;
    }

    /** The preflight rows that show the failing mark. */
    private static List<String> failing(InstallWizardActivity wizard) {
        List<String> result = new ArrayList<>();
        ViewGroup rows = current(wizard).getView().findViewById(R.id.wrapper_state_errors);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A row fails when the image currently shown by its pass/fail switcher was not created
            // from chklist_ok; failing rows' txt_primary texts are collected in row order.
            ImageView mark = (ImageView) ((ImageSwitcher) rows.getChildAt(i).findViewById(R.id.switcher_pass_fail)).getCurrentView();
            if (shadowOf(mark.getDrawable()).getCreatedFromResId() != R.drawable.chklist_ok)
                result.add(((TextView) rows.getChildAt(i).findViewById(R.id.txt_primary)).getText().toString());
        }
        return result;
    }

    /**
     * The fragment filling wrapper_wizard is the wizard's current step, so its class tells which
     * step the wizard is on.
     */
    private static Fragment current(InstallWizardActivity wizard) {
        return wizard.getSupportFragmentManager().findFragmentById(R.id.wrapper_wizard);
    }

    /**
     * Idles the main looper after the click, so the step change it triggers has run before the
     * next check.
     */
    private static void click(InstallWizardActivity wizard, int id) {
        current(wizard).getView().findViewById(id).performClick();
        PhoneHost.idle();
    }
}
