/*
 * Tests the firmware download that a catalog refresh triggers for a known HD4.02 camera, with the
 * target file pre-written before the check. setUp finds the HD4.02 firmware the CloudStandIn
 * server offers, records a camera of that model, and points mFile at the path the download is
 * expected to use. checkCatalog sends the refresh broadcast, runs the services it starts and
 * returns the resulting flag_download. The tests expect 3 after a good download and 4 after a
 * failed sha1 check.
 */
package com.torterex.smarty.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.receiver.OtaReceiver;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** The firmware download: resume from a partial file, and the sha1 check of the result. */
@RunWith(RobolectricTestRunner.class)
public class OtaDownloadServiceTest {
    private CloudStandIn mCloud;
    private CloudStore.Firmware mServed;
    private File mFile;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        // The last HD4.02 entry wins; if there is none, mServed stays null and building mFile
        // below throws.
        for (CloudStore.Firmware f : mCloud.store().firmware)
            if (f.model.equals("HD4.02"))
                mServed = f;
        ContentValues camera = new ContentValues();
        camera.put("ssid", "STANDIN-CAM");
        camera.put("bssid", "STANDIN-CAM");
        camera.put("model_string", "HD4.02");
        camera.put("version", "01.90");
        // A known HD4.02 camera at 01.90 with has_ota set is what leads the catalog check to fetch
        // the served firmware.
        camera.put("has_ota", 1);
        PhoneHost.app().getContentResolver().insert(GoProColumns.Camera.URI_CAMERAS, camera);
        // Both tests pre-write this file, so it must be the path the download writes to.
        mFile = new File(PhoneHost.app().getExternalFilesDir("fw"), "HD4.02/" + mServed.fileName());
        mFile.getParentFile().mkdirs();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    private int checkCatalog() {
        PhoneHost.app().sendBroadcast(new Intent(OtaReceiver.ACTION_REFRESH_FW_CATALOG));
        PhoneHost.idle();
        PhoneHost.runStartedServices();
        Cursor c = PhoneHost.app().getContentResolver().query(GoProColumns.Firmware.URI_FIRMWARE, null, "model_string=?", new String[] {"HD4.02"}, null);
        // Fails if the check left no HD4.02 firmware row.
        assertTrue(c.moveToFirst());
        int flag = c.getInt(c.getColumnIndex("flag_download"));
        c.close();
        return flag;
    }

    @Test
    public void resumesPartialDownload() throws Exception {
        // The first 10000 bytes of the served zip, padded with zeros by Arrays.copyOf if the zip
        // is shorter; a download continuing from this prefix ends up as the whole zip.
        Files.write(mFile.toPath(), Arrays.copyOf(mServed.zip, 10000));
        assertEquals(3, checkCatalog());
        assertArrayEquals(mServed.zip, Files.readAllBytes(mFile.toPath()));
    }

    @Test
    public void shaMismatchMarksDownloadBadAndNextCheckFetchesItAgain() throws Exception {
        byte[] corrupt = Arrays.copyOf(mServed.zip, 10000);
        // One flipped bit inside the prefix, so continuing from it gives a file whose sha1 cannot
        // match.
        corrupt[100] ^= 1;
        Files.write(mFile.toPath(), corrupt);
        assertEquals(4, checkCatalog());
        NotificationManager nm = (NotificationManager) PhoneHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A bad download posts no notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // The next check fetches the file again, this time whole and correct, and posts one
        // notification.
        assertEquals(3, checkCatalog());
        assertArrayEquals(mServed.zip, Files.readAllBytes(mFile.toPath()));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
