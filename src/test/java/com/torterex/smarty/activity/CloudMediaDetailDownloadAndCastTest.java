/*
 * Tests CloudMediaDetailActivity for a cloud video reached the way a user would reach it. setUp
 * signs in, opens the all-media cloud library, runs started services and requested syncs until the
 * grid holds two items from the cloud-data folder, clicks the first, and builds the detail
 * activity from the intent the list started. The download test follows the file through the
 * PhoneDownloadManager shadow into the app roll table; the cast test checks that, with no cast
 * route, tapping the screennail starts CloudVideoDetailActivity with the file's URL. Both tests
 * start on a detail page titled Ride.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.MediaLibraryCloudMediaDetailFragment;
import com.torterex.smarty.activity.fragment.MediaLibraryCloudMediaFragment;
import com.torterex.smarty.activity.video.CloudVideoDetailActivity;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.testing.CloudSession;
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
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.cloud.CloudStandIn;

/** A synced cloud video's detail page: downloading it to the phone, and playing it with no cast device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneDownloadManager.class, PhoneDownloadManager.PhoneRequest.class, MediaScannerStandIn.class})
public class CloudMediaDetailDownloadAndCastTest {
    private CloudStandIn mCloud;
    private CloudMediaDetailActivity mDetail;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        // Registers MediaStoreStandIn under the MediaStore authority, so the app's MediaStore
        // queries and inserts are answered by that provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // The same folder supplies the video.mp4 that the downloaded bytes are compared with
        // later.
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        CloudSession.signIn();

        Intent intent = new Intent(PhoneHost.app(), MediaLibraryListActivity.class)
                .putExtra("extra_key_for_fragment_to_add", CloudMediaCollectionType.ALL_MEDIA.getKey());
        MediaLibraryListActivity list = Robolectric.buildActivity(MediaLibraryListActivity.class, intent).setup().get();
        // Services and then syncs are run here so the work the list requested when it started is
        // done before the grid is checked.
        PhoneHost.runStartedServices();
        PhoneHost.runRequestedSyncs();
        Fragment fragment = list.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        GridView grid = ((MediaLibraryCloudMediaFragment) fragment).getGridView();
        assertTrue(PhoneHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 10000));
        // Clicking the first grid item makes the list start the detail page, and the intent it
        // started is then used to build that activity.
        shadowOf(grid).performItemClick(0);
        mDetail = Robolectric.buildActivity(CloudMediaDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) mDetail.findViewById(R.id.pager);
        // The pager holds one page per library item, so it must reach the same count of two.
        assertTrue(PhoneHost.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2, 10000));
        assertEquals("Ride", title());
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void downloadSavesTheVideoToTheAppRoll() throws Exception {
        shadowOf(mDetail).clickMenuItem(R.id.menu_item_download);
        // The title changes to include the downloading text as soon as the menu item is clicked,
        // before any download work has run.
        assertEquals("Ride - " + mDetail.getString(R.string.downloading), title());
        PhoneHost.runStartedServices();
        // Waits until completeDownloads reports 1, meaning the download this menu click queued has
        // been finished.
        assertTrue(PhoneHost.waitFor(() -> PhoneHost.completeDownloads() == 1, 5000));

        // The title returns to the plain name only once the download has ended, and the app roll
        // must by then hold a video row.
        assertTrue(PhoneHost.waitFor(() -> "Ride".equals(title()) && appRollVideo() != null, 5000));
        File file = appRollVideo();
        // The saved file must match the cloud-data video byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/cloud-data/video.mp4").toPath()), Files.readAllBytes(file.toPath()));
        try (Cursor c = PhoneHost.app().getContentResolver().query(GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO,
                new String[] {"duration"}, "_data=?", new String[] {file.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            // The app roll row must record the duration 12000 for this file.
            assertEquals(12000, c.getInt(0));
        }
    }

    @Test
    public void withNoCastDeviceTheVideoPlaysOnThePhone() {
        RoboMenu menu = new RoboMenu(mDetail);
        mDetail.onCreateOptionsMenu(menu);
        // With no cast device, the media route menu item is hidden.
        assertFalse(menu.findItem(R.id.media_route_menu_item).isVisible());

        View screennail = null;
        // Only the page the pager is showing has a true user-visible hint, so the screennail is
        // taken from the current item.
        for (Fragment page : mDetail.getSupportFragmentManager().getFragments())
            if (page instanceof MediaLibraryCloudMediaDetailFragment && page.getUserVisibleHint())
                screennail = page.getView().findViewById(R.id.img_screennail);
        long t = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart at the same point make a tap on the screennail.
        screennail.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        screennail.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Idling the main looper for 500 ms lets the tap's click handling run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent play = shadowOf(mDetail).getNextStartedActivity();
        assertEquals(CloudVideoDetailActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the cloud server's file URL and the item title, so playback stays on the
        // phone.
        assertEquals(mCloud.baseUrl() + "/files/video.mp4", play.getStringExtra("extra_video_url_string"));
        assertEquals("Ride", play.getStringExtra("extra_title"));
    }

    private String title() {
        return ((TextView) mDetail.findViewById(R.id.title_tv)).getText().toString();
    }

    private static File appRollVideo() {
        try (Cursor c = PhoneHost.app().getContentResolver().query(GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO,
                new String[] {"_data"}, null, null, null)) {
            // Returns null while no app roll video exists, which lets the download test poll this
            // helper; only the first row is read.
            return c != null && c.moveToFirst() ? new File(c.getString(0)) : null;
        }
    }
}
