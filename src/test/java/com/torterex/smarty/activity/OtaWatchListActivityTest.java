/*
 * Checks the firmware screens against a CloudStandIn server on port 8090, for one known HD4.02
 * camera with has_ota set. setUp joins a Wi-Fi network, broadcasts a catalog refresh and runs the
 * started services, so each test begins with one HD4.02 firmware row whose flag_download is 3. The
 * first test toggles that model's watch-list switch off and on and checks both the firmware row
 * and the fw directory on disk. The second uses the debug list and log screens to clear, refetch
 * and read the firmware records.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.applogic.ota.OtaPreferenceUtil;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.receiver.OtaReceiver;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import standin.cloud.CloudStandIn;

/** The firmware screens: the watch list per camera model, and the debug table and log screens. */
@RunWith(RobolectricTestRunner.class)
public class OtaWatchListActivityTest {
    private CloudStandIn mCloud;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        mApp = PhoneHost.app();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        ContentValues camera = new ContentValues();
        camera.put("ssid", "STANDIN-CAM");
        camera.put("bssid", "STANDIN-CAM");
        // The camera row's model_string is the key that the watch list, the firmware rows and the
        // fw directory all use.
        camera.put("model_string", "HD4.02");
        camera.put("version", "01.90");
        camera.put("has_ota", 1);
        mApp.getContentResolver().insert(GoProColumns.Camera.URI_CAMERAS, camera);
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        mApp.sendBroadcast(new Intent(OtaReceiver.ACTION_REFRESH_FW_CATALOG));
        // Idling delivers the broadcast, and running the started services lets the service it
        // starts fetch and store the catalog.
        PhoneHost.idle();
        PhoneHost.runStartedServices();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    private int firmwareRows(String model) {
        // Counts the model's firmware rows with flag_download equal to 3. It is zero when the
        // model has none.
        Cursor c = mApp.getContentResolver().query(GoProColumns.Firmware.URI_FIRMWARE, null, "model_string=? AND flag_download=3", new String[] {model}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void switchingModelOffDropsItsFirmwareAndOnFetchesIt() {
        File fwDir = new File(mApp.getExternalFilesDir("fw"), "HD4.02");
        assertEquals(1, firmwareRows("HD4.02"));
        OtaWatchListActivity watchList = Robolectric.buildActivity(OtaWatchListActivity.class).setup().get();
        // The switch preference's key comes from OtaPreferenceUtil, based on the model string.
        SwitchPreference hero4 = (SwitchPreference) watchList.findPreference(OtaPreferenceUtil.getWatchListKey("HD4.02"));
        assertEquals("HERO4 Black", hero4.getTitle());
        assertTrue(hero4.isChecked());

        hero4.setChecked(false);
        PhoneHost.idle();
        // Turning the switch off removes the model's firmware rows and deletes its fw directory.
        assertEquals(0, firmwareRows("HD4.02"));
        assertFalse(fwDir.exists());

        hero4.setChecked(true);
        PhoneHost.idle();
        PhoneHost.runStartedServices();
        assertEquals(1, firmwareRows("HD4.02"));
        // Turning it back on fetches again, which brings back the row and the downloaded zip under
        // fw/HD4.02.
        assertTrue(new File(fwDir, "HD4.02_05.00.00.zip").isFile());
    }

    @Test
    public void debugScreensShowAndClearTheFirmware() {
        OtaTester tester = Robolectric.buildActivity(OtaTester.class).setup().get();
        ListView list = tester.getListView();
        // The debug list starts with five firmware entries from setUp's fetch.
        assertEquals(5, list.getAdapter().getCount());
        tester.findViewById(R.id.btn_clear).performClick();
        PhoneHost.idle();
        assertEquals(0, list.getAdapter().getCount());

        tester.findViewById(R.id.btn_send).performClick();
        PhoneHost.idle();
        PhoneHost.runStartedServices();
        // Send refetches, so after the services run the same five entries are back.
        assertEquals(5, list.getAdapter().getCount());

        OtaDownloadLog log = Robolectric.buildActivity(OtaDownloadLog.class).setup().get();
        TextView text = log.findViewById(R.id.txt_log);
        // The log must contain the verification line from setUp's download, and the assert message
        // prints the whole log on failure.
        assertTrue(text.getText().toString(), text.getText().toString().contains("download verified"));
        log.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_delete));
        // After the delete menu item the log view holds just a newline.
        assertEquals("\n", text.getText().toString());
    }
}
