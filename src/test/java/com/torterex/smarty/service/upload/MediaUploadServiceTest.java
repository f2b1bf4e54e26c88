/*
 * Tests an upload from the app roll to the cloud. A photo is placed in MediaStore,
 * MediaStoreSyncService copies it into the app roll, and MediaUploadService is asked to queue it
 * for the signed-in user. The queued item shows as SUBMITTED on UploadStatusActivity, and the
 * screen's start button runs the uploader until the item shows COMPLETED. The test then finds the
 * upload in the CloudStandIn store by file name and checks its owner, type, bytes and gumi.
 */
package com.torterex.smarty.service.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.UploadStatusActivity;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.service.MediaStoreSyncService;
import com.torterex.smarty.testing.CloudSession;
import com.torterex.smarty.testing.MediaScannerStandIn;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** An app-roll photo queued for upload goes to the cloud when the uploader starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class MediaUploadServiceTest {
    private CloudStandIn mCloud;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        // Signs in so the app has a current user, whose id is sent with the upload.
        CloudSession.signIn();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void queuedAppRollPhotoIsUploadedWhenTheUploaderStarts() throws Exception {
        Context app = PhoneHost.app();
        byte[] photo = Files.readAllBytes(Paths.get("stubs/server/camera-media/DCIM/100GOPRO/GOPR0001.JPG"));
        // The uploaded medium must keep this exact file name.
        PhoneHost.putMedia("GOPR0001_1500000000000_high.JPG", photo, null);
        app.startService(new Intent(app, MediaStoreSyncService.class));
        PhoneHost.runStartedServices();
        // The app-roll copy happens asynchronously, so the test polls for a row for up to 5
        // seconds.
        assertTrue(PhoneHost.waitFor(() -> !new AppRollGateway().getMedia(app).isEmpty(), 5000));
        AppRollMedia media = new AppRollGateway().getMedia(app).get(0);
        String userId = SmartyApp.getInstance().getCurrentGoProUser();

        // Extras are keyed by string resources and carry the user id and the photo's app-roll URI.
        app.startService(new Intent(app, MediaUploadService.class).setAction(MediaUploadService.ACTION_ENQUEUE_UPLOAD)
                .putExtra(app.getString(R.string.media_upload_service_key_gopro_user_id), userId)
                .putExtra(app.getString(R.string.media_upload_service_key_app_roll_media_uri), media.getGoProAlbumUri()));
        // runStartedServices must run exactly one service, the upload service just started.
        assertEquals(1, PhoneHost.runStartedServices());
        UploadStatusActivity screen = Robolectric.buildActivity(UploadStatusActivity.class).setup().get();
        // The status row may not show the queued upload right away, so it is polled.
        assertTrue(PhoneHost.waitFor(() -> "SUBMITTED".equals(status(screen)), 5000));

        screen.findViewById(R.id.btn_start_uploader).performClick();
        // The start button must start exactly one service, and the upload may take up to 20
        // seconds to show COMPLETED.
        assertEquals(1, PhoneHost.runStartedServices());
        assertTrue(PhoneHost.waitFor(() -> "COMPLETED".equals(status(screen)), 20000));
        // Reads the store while holding its monitor, so the reads do not interleave with other
        // code that locks the same object.
        synchronized (mCloud.store()) {
            CloudStore.Medium uploaded = null;
            // Takes the last medium with the photo's name; if none is found, the next assertion
            // fails with a NullPointerException.
            for (CloudStore.Medium m : mCloud.store().media.values())
                if ("GOPR0001_1500000000000_high.JPG".equals(m.filename))
                    uploaded = m;
            assertEquals(userId, uploaded.userId);
            assertEquals("Photo", uploaded.type);
            assertArrayEquals(photo, uploaded.source);
            // The cloud gumi must equal the one the app roll holds for this photo.
            assertEquals(new AppRollGateway().getMedia(app, media.getGoProAlbumUri()).getGumi(), uploaded.gumi);
        }
    }

    private static String status(UploadStatusActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.list_upload);
        // Returns null until the list has built a row; only the first row's status is read.
        if (list.getChildCount() == 0)
            return null;
        return ((TextView) list.getChildAt(0).findViewById(R.id.txt_status)).getText().toString();
    }
}
