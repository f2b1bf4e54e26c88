/*
 * Tests the firmware catalog check that OtaReceiver.ACTION_REFRESH_FW_CATALOG and its daily alarm
 * start, against the catalog the CloudStandIn server offers. Each test records known cameras, puts
 * the phone on the HomeNet Wi-Fi when it needs internet, runs the check, and reads the firmware
 * table through firmwareFlags. In that table, 3 marks a downloaded firmware and 6 a catalog entry
 * that was not downloaded. Besides the daily path, the tests cover a staging source that needs
 * credentials, a check deferred until a connectivity change, the download setting switching
 * everything off and back on, and a newer catalog version replacing the download.
 */
package com.torterex.smarty.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.CameraListActivity;
import com.torterex.smarty.activity.SmartyPreferences;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.receiver.FirmwareCatalogMonitor;
import com.torterex.smarty.receiver.OtaReceiver;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** Firmware updates: the daily catalog check and the download of a known camera's new firmware. */
@RunWith(RobolectricTestRunner.class)
public class OtaEnqueueServiceTest {
    private CloudStandIn mCloud;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        mApp = PhoneHost.app();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    private void knownCamera(String ssid, String model, String version) {
        ContentValues camera = new ContentValues();
        camera.put("ssid", ssid);
        // The ssid is also used as the bssid.
        camera.put("bssid", ssid);
        camera.put("model_string", model);
        camera.put("version", version);
        camera.put("has_ota", 1);
        mApp.getContentResolver().insert(GoProColumns.Camera.URI_CAMERAS, camera);
    }

    /** model_string -> flag_download of the firmware table. */
    private Map<String, Integer> firmwareFlags() {
        // A TreeMap keeps keys sorted so the toString comparison below is stable; a second row for
        // the same model replaces the first.
        Map<String, Integer> result = new TreeMap<>();
        Cursor c = mApp.getContentResolver().query(GoProColumns.Firmware.URI_FIRMWARE, null, null, null, null);
        while (c.moveToNext())
            result.put(c.getString(c.getColumnIndex("model_string")), c.getInt(c.getColumnIndex("flag_download")));
        c.close();
        return result;
    }

    private void runCatalogCheck() {
        // Broadcast, let the receivers run, then run the services they started, in that order.
        PhoneHost.app().sendBroadcast(new Intent(OtaReceiver.ACTION_REFRESH_FW_CATALOG));
        PhoneHost.idle();
        PhoneHost.runStartedServices();
    }

    @Test
    public void dailyAlarmDownloadsNewFirmwareOfKnownCamera() throws Exception {
        knownCamera("STANDIN-CAM", "HD4.02", "01.90");
        knownCamera("OTHER-CAM", "HD3.11", "03.05");
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");

        // setAlarm schedules the check; the next alarm must repeat once a day, and firing it by
        // hand runs the check now.
        OtaReceiver.setAlarm(mApp);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm daily = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        alarms.fireAlarm(daily);
        PhoneHost.idle();
        PhoneHost.runStartedServices();

        // a newer firmware for the known HD4.02 is downloaded; the HD3.11 camera is current; other models are unknown
        Map<String, Integer> flags = firmwareFlags();
        // Only the HD4.02 camera at 01.90 gets its firmware downloaded (flag 3); removing that
        // entry leaves every other model at 6.
        assertEquals(Integer.valueOf(3), flags.remove("HD4.02"));
        // The expected string depends on TreeMap order; HD3.11 is known but current, and the other
        // models match no known camera.
        assertEquals("{HD3.10=6, HD3.11=6, HD4.01=6, HX1.01=6}", flags.toString());
        Cursor c = mApp.getContentResolver().query(GoProColumns.Firmware.URI_FIRMWARE, null, "model_string=?", new String[] {"HD4.02"}, null);
        c.moveToFirst();
        File data = new File(c.getString(c.getColumnIndex("_data")));
        String notes = new String(Files.readAllBytes(new File(c.getString(c.getColumnIndex("release_info_data"))).toPath()));
        c.close();
        // The store lists the HD4.02 firmware first, and the saved _data file must equal its zip.
        CloudStore.Firmware served = mCloud.store().firmware.get(0);
        assertEquals("HD4.02", served.model);
        assertArrayEquals(served.zip, Files.readAllBytes(data.toPath()));
        // Release notes are saved as text containing "HD4.02 release", not left as a URL.
        assertTrue(notes, notes.contains("HD4.02 release") && !notes.startsWith("http"));
        // The check also fills the model-name table, mapping HD4.02 to HERO4 Black.
        c = mApp.getContentResolver().query(GoProColumns.ModelName.URI_MODEL_NAMES, null, "model_string=?", new String[] {"HD4.02"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("HERO4 Black", c.getString(c.getColumnIndex("name")));
        c.close();

        // Takes the first posted notification, so at least one must exist; it announces the update
        // and opens CameraListActivity.
        Notification done = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(mApp.getString(R.string.ota_notification_title_camera_update_available), shadowOf(done).getContentTitle());
        assertEquals(CameraListActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void stagingCatalogNeedsCredentials() throws Exception {
        knownCamera("STANDIN-CAM", "HD4.02", "01.90");
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        // Switches the OTA source to staging before any credentials are stored.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(mApp.getString(R.string.prefs_key_ota_source), mApp.getString(R.string.ota_source_staging_value)).commit();

        runCatalogCheck();
        // Without credentials, the staging catalog yields no firmware rows.
        assertTrue(firmwareFlags().isEmpty());

        // The string ota:staging is stored Base64-encoded, with NO_WRAP leaving no trailing
        // newline; with it stored, the same check downloads HD4.02.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(mApp.getString(R.string.prefs_key_ota_credentials),
                Base64.encodeToString("ota:staging".getBytes(), Base64.NO_WRAP)).commit();
        runCatalogCheck();
        assertEquals(Integer.valueOf(3), firmwareFlags().get("HD4.02"));
    }

    @Test
    public void checkWaitsOffTheCameraNetwork() throws Exception {
        knownCamera("STANDIN-CAM", "HD4.02", "01.90");
        ComponentName monitor = new ComponentName(mApp, FirmwareCatalogMonitor.class);

        runCatalogCheck(); // the phone is on the camera's Wi-Fi: no internet
        assertTrue(firmwareFlags().isEmpty());
        // Deferring the check enables FirmwareCatalogMonitor, so a later connectivity change can
        // run it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mApp.getPackageManager().getComponentEnabledSetting(monitor));

        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        // A CONNECTIVITY_ACTION broadcast after joining HomeNet runs the deferred check, which
        // then disables the monitor again.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PhoneHost.idle();
        PhoneHost.runStartedServices();
        assertEquals(Integer.valueOf(3), firmwareFlags().get("HD4.02"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mApp.getPackageManager().getComponentEnabledSetting(monitor));
    }

    @Test
    public void settingsToggleDropsAndRefetchesFirmware() throws Exception {
        knownCamera("STANDIN-CAM", "HD4.02", "01.90");
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        runCatalogCheck();
        assertEquals(Integer.valueOf(3), firmwareFlags().get("HD4.02"));
        SmartyPreferences settings = Robolectric.buildActivity(SmartyPreferences.class).setup().get();
        // The download setting is looked up by its key and changed through setChecked, without a
        // click.
        CheckBoxPreference download = (CheckBoxPreference) settings.findPreference(mApp.getString(R.string.prefs_key_ota_download));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

        download.setChecked(false);
        PhoneHost.idle();
        // Turning it off removes the firmware rows and cancels the scheduled alarm.
        assertTrue(firmwareFlags().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        download.setChecked(true);
        PhoneHost.idle();
        // Turning it on again starts a new check, which restores the HD4.02 download and schedules
        // exactly one alarm.
        PhoneHost.runStartedServices();
        assertEquals(Integer.valueOf(3), firmwareFlags().get("HD4.02"));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void newerCatalogFirmwareReplacesTheDownloadedOne() throws Exception {
        knownCamera("STANDIN-CAM", "HD4.02", "01.90");
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        runCatalogCheck();
        // Two checks against an unchanged catalog leave flag 3 in place.
        runCatalogCheck(); // same catalog: the downloaded firmware stays
        assertEquals(Integer.valueOf(3), firmwareFlags().get("HD4.02"));

        // Adds a newer HD4.02 firmware, version 05.01.00, to the server's catalog.
        CloudStore.Firmware newer = mCloud.store().putFirmware("HD4.02", "HERO4 Black", "05.01.00");
        runCatalogCheck();
        Cursor c = mApp.getContentResolver().query(GoProColumns.Firmware.URI_FIRMWARE, null, "model_string=?", new String[] {"HD4.02"}, null);
        // The newer firmware replaces the old row instead of adding one: a single row with the new
        // version, flag 3, and a file holding the new zip.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("05.01.00", c.getString(c.getColumnIndex("version")));
        assertEquals(3, c.getInt(c.getColumnIndex("flag_download")));
        assertArrayEquals(newer.zip, Files.readAllBytes(new File(c.getString(c.getColumnIndex("_data"))).toPath()));
        c.close();
    }
}
