/*
 * Tests ClipVideoRemoteActivity against a CameraStandIn that speaks gpcontrol, created and started
 * for each test and stopped after it. PhoneMediaFramework.learn maps camera URLs to bytes read
 * from the camera's media root, so playback and downloads read real files. The first test reaches
 * the screen through the detail screen's share menu and relay-shares the full downloaded video.
 * The second reaches it through the remote player's clip request and reuses
 * ClipVideoMediaLibraryActivityTest.shareWhenSaved. sharedFile turns the shared Uri into a file
 * path for both tests.
 */
package com.torterex.smarty.activity.video;

import static com.torterex.smarty.activity.CameraContentListActivityTest.connect;
import static com.torterex.smarty.activity.CameraContentListActivityTest.grid;
import static com.torterex.smarty.activity.CameraContentListActivityTest.openGrid;
import static com.torterex.smarty.activity.CameraContentListActivityTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.torterex.internal.service.MediaClipService;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.CameraContentDetailActivity;
import com.torterex.smarty.activity.CameraContentListActivity;
import com.torterex.smarty.testing.MediaScannerStandIn;
import com.torterex.smarty.testing.MediaStoreStandIn;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.smarty.testing.PhoneMediaFramework;
import com.torterex.smarty.testing.PhoneTextureView;
import com.torterex.internal.service.FrameExtractorService;
import com.torterex.wsdk.domain.contract.SafeStateObservable;
import com.torterex.wsdk.domain.camera.GoProCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.CameraStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Clip or relay-share a camera video: ClipVideoRemoteActivity, started from the camera's video screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class ClipVideoRemoteActivityTest {
    private CameraStandIn mCamera;

    @Before
    public void setUp() throws Exception {
        // The camera is started before the host boots and before any test connects to it.
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--protocol", "gpcontrol"));
        mCamera.start();
        PhoneHost.boot();
        PhoneHost.mountStorage();
        // Each test starts a clip or share job through MediaClipService, so it is kept running.
        PhoneHost.keepRunning(MediaClipService.class);
        // Registers MediaStoreStandIn for MediaStore.AUTHORITY, so content resolver queries on
        // that authority go to it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    private byte[] cameraFile(String path) throws Exception {
        // Reads a file from the camera's media root by a path relative to it, such as
        // 100GOPRO/GOPR0002.MP4.
        return Files.readAllBytes(mCamera.getMediaRoot().resolve(path));
    }

    private static File sharedFile(Intent send) {
        // Queries only the _data column and fails the test if no row comes back.
        try (Cursor c = PhoneHost.app().getContentResolver().query(send.getParcelableExtra(Intent.EXTRA_STREAM),
                new String[] {"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return new File(c.getString(0));
        }
    }

    @Test
    public void relaySharesTheDownloadedVideo() throws Exception {
        GoProCamera cam = connect();
        // The player reads the .lrv URL in lower case, and it is mapped to the bytes of the
        // camera's .LRV file.
        PhoneMediaFramework.learn("http://127.0.0.1:8080/videos/DCIM/100GOPRO/GOPR0002.lrv", cameraFile("100GOPRO/GOPR0002.LRV"));
        CameraContentListActivity list = openGrid(cam);
        tap(grid(list), "100GOPRO/GOPR0002.MP4");
        CameraContentDetailActivity detail = Robolectric.buildActivity(CameraContentDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Choosing the share item starts the clip-or-share screen, which is built from that
        // started intent.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_media_share_modal));
        ActivityController<ClipVideoRemoteActivity> share = Robolectric.buildActivity(ClipVideoRemoteActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        // the progress view follows frames of the low-resolution copy while the full video downloads
        List<?> frameListeners = ((SafeStateObservable<?>) ReflectionHelpers.getField(
                PhoneHost.bound(FrameExtractorService.class), "mObservables")).getObservers();
        // Exactly one observer is registered on the extractor's private observable, read here by
        // reflection.
        assertEquals(1, frameListeners.size());
        // Runs the download commands, then moves the clock 500 ms on so the download finishes and
        // the send intent is started.
        PhoneHost.runStartedCommands();
        PhoneHost.advance(500);

        Intent send = shadowOf(share.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        File shared = sharedFile(send);
        // A relay-shared video goes straight into the album folder, not into a subfolder as clips
        // do.
        assertEquals(PhoneHost.appAlbumDir(), shared.getParentFile());
        // The shared file must match the camera's full video byte for byte.
        assertArrayEquals(cameraFile("100GOPRO/GOPR0002.MP4"), Files.readAllBytes(shared.toPath()));
        share.pause().stop();
        // The same observer list, read again after pause and stop, must be empty.
        assertEquals(0, frameListeners.size());
    }

    @Test
    public void clipsTheCameraVideoAndSharesTheClip() throws Exception {
        GoProCamera cam = connect();
        PhoneMediaFramework.learn("http://127.0.0.1:8080/videos/DCIM/100GOPRO/GOPR0002.lrv", cameraFile("100GOPRO/GOPR0002.LRV"));
        // Both the low-resolution URL and the full video URL are mapped to the camera's bytes.
        PhoneMediaFramework.learn("http://127.0.0.1:8080/videos/DCIM/100GOPRO/GOPR0002.MP4", cameraFile("100GOPRO/GOPR0002.MP4"));
        Intent play = VideoDetailRemoteActivityTest.tapCameraVideo(cam, "100GOPRO/GOPR0002.MP4");
        VideoDetailRemoteActivity video = Robolectric.buildActivity(VideoDetailRemoteActivity.class, play).setup().get();
        // Gives the player's texture view a 640x360 size before time moves on.
        PhoneTextureView.show(video.getWindow().getDecorView(), 640, 360);
        PhoneHost.advance(500);
        // A clip of 1000 ms from 500 ms, so the name is GOPR0002_clip_500_1000.mp4.
        video.onStartClipService(500, 1000);
        ClipVideoRemoteActivity clip = Robolectric.buildActivity(ClipVideoRemoteActivity.class,
                shadowOf(video).getNextStartedActivity()).setup().get();
        // Polls the service commands until Share shows, then presses it.
        Intent send = ClipVideoMediaLibraryActivityTest.shareWhenSaved(clip);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        File shared = sharedFile(send);
        // in a folder of its own beside the app's album, named after the camera file and the range
        assertEquals(PhoneHost.appAlbumDir().getParentFile(), shared.getParentFile().getParentFile());
        assertEquals("GOPR0002_clip_500_1000.mp4", shared.getName());
        assertTrue(shared.length() > 0);
    }
}
