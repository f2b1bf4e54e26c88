/*
 * Checks that CloudMediaDownloadManagerService turns finished DownloadManager requests into local
 * broadcasts and, for a successful one, into a file listed in the app roll and in MediaStore.
 * Files are fetched from a CloudStandIn server, and the test completes the downloads itself
 * through PhoneHost.completeDownloads. The steps run in a fixed order: the service enqueues two
 * requests, both are completed together, and then the test polls the app roll, checks the
 * broadcasts heard and waits for the service to stop. The helper appRollFile is the lookup shared
 * by the assertions and the waits.
 */
package com.torterex.smarty.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.torterex.cloud.adapter.mediaService.model.CloudMediaType;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.testing.MediaScannerStandIn;
import com.torterex.smarty.testing.MediaStoreStandIn;
import com.torterex.smarty.testing.PhoneDownloadManager;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudStandIn;

/** The download service's handling of the system's download-complete broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneDownloadManager.class, PhoneDownloadManager.PhoneRequest.class, MediaScannerStandIn.class})
public class CloudMediaDownloadManagerServiceTest {
    // A new server for each test; setUp starts it on port 8090 over the files under
    // stubs/server/cloud-data, and tearDown stops it.
    private CloudStandIn mCloud;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        // Routes MediaStore.AUTHORITY to MediaStoreStandIn, so the test's later query of
        // MediaStore.Images.Media.EXTERNAL_CONTENT_URI reads what the service's success path
        // stored there.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        mCloud = new CloudStandIn(false, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
    }

    @After
    public void tearDown() {
        // Stops the server so the next test can start its own on the same port.
        mCloud.stop();
    }

    @Test
    public void eachOutcomeIsBroadcastAndASuccessJoinsTheAppRoll() throws Exception {
        Context app = PhoneHost.app();
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(CloudMediaDownloadManagerService.ACTION_DOWNLOAD_SUCCESS);
        filter.addAction(CloudMediaDownloadManagerService.ACTION_DOWNLOAD_FAILURE);
        // Registered before the service is bound so no outcome broadcast is missed; heard keeps
        // them in arrival order, which the assertions below depend on.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        CloudMediaDownloadManagerService service = PhoneHost.bound(CloudMediaDownloadManagerService.class);
        // Shadow.extract returns the shadow registered for the DownloadManager service; the
        // @Config list puts PhoneDownloadManager there, so this cast holds only if that class
        // extends ShadowDownloadManager.
        ShadowDownloadManager downloads = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));

        // Cloud id 11 points at photo.jpg and id 12 at gone.jpg; the assertions below expect the
        // first to succeed and the second to fail.
        service.enqueue(11L, CloudMediaType.Photo, mCloud.baseUrl() + "/files/photo.jpg", "beach.jpg");
        service.enqueue(12L, CloudMediaType.Photo, mCloud.baseUrl() + "/files/gone.jpg", "gone.jpg");
        // Polls for up to 5 seconds because enqueue may hand its requests to the download manager
        // after it returns.
        assertTrue(PhoneHost.waitFor(() -> downloads.getRequestCount() == 2, 5000));
        // Before completion, id 11 is still reported as paused, pending or running.
        assertTrue(service.isPausedPendingOrRunning(11L));
        // completeDownloads must report that it finished both requests in one call.
        assertEquals(2, PhoneHost.completeDownloads());

        // The wait needs both the app-roll row for beach.jpg and the request count falling from 2
        // to 1.
        assertTrue(PhoneHost.waitFor(() -> appRollFile("beach.jpg") != null && downloads.getRequestCount() == 1, 5000));
        File file = appRollFile("beach.jpg");
        // The saved file must match the server's photo.jpg byte for byte, even though it is stored
        // under the requested name beach.jpg.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/cloud-data/photo.jpg").toPath()),
                Files.readAllBytes(file.toPath()));
        // Exactly one broadcast per outcome: success for id 11 first, then failure for id 12, each
        // carrying its cloud id in EXTRA_CLOUD_ID (a 0 would mean the extra was missing).
        assertEquals(2, heard.size());
        assertEquals(CloudMediaDownloadManagerService.ACTION_DOWNLOAD_SUCCESS, heard.get(0).getAction());
        assertEquals(11L, heard.get(0).getLongExtra(CloudMediaDownloadManagerService.EXTRA_CLOUD_ID, 0));
        assertEquals(CloudMediaDownloadManagerService.ACTION_DOWNLOAD_FAILURE, heard.get(1).getAction());
        assertEquals(12L, heard.get(1).getLongExtra(CloudMediaDownloadManagerService.EXTRA_CLOUD_ID, 0));
        // The successful file also gets exactly one MediaStore image row whose _data is its path.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[] {file.getPath()}, null)) {
            assertEquals(1, c.getCount());
        }
        // Once both outcomes are handled, the service stops itself.
        assertTrue(PhoneHost.waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000));
    }

    /** The downloaded file of that name that the app roll lists, or null. */
    static File appRollFile(String name) {
        // Reads only the _data column of every app-roll image and matches on the file name alone,
        // so a file of that name in any folder counts; the first match wins, and a null cursor or
        // no match gives null.
        try (Cursor c = PhoneHost.app().getContentResolver().query(GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES,
                new String[] {"_data"}, null, null, null)) {
            while (c != null && c.moveToNext())
                if (new File(c.getString(0)).getName().equals(name))
                    return new File(c.getString(0));
        }
        return null;
    }
}
