/*
 * Exercises cloud media browsing end to end against a CloudStandIn server on port 8090, with a
 * signed-in account. The first test follows the user's path from the launcher: home drawer, cloud
 * media grid after a sync, detail pager, and a tap on the screennail that opens the cloud video
 * player, which is run until it finishes. The second test syncs directly and checks which server
 * file the downloader fetches when asked for a large preview of a photo.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.torterex.android.domain.GoProDiskLruCache;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.MediaLibraryCloudMediaDetailFragment;
import com.torterex.smarty.activity.fragment.MediaLibraryCloudMediaFragment;
import com.torterex.smarty.activity.video.CloudVideoDetailActivity;
import com.torterex.smarty.domain.applogic.mediaLibrary.MediaLibraryCloudMediaDownloader;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.testing.CloudSession;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.smarty.testing.PhoneTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** The drawer opens the synced cloud media, its detail pages and the cloud video. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryCloudTest {
    private CloudStandIn mCloud;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        // Both tests need the signed-in account. Only the second one keeps it to request a sync by
        // hand.
        mAccount = CloudSession.signIn();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void drawerOpensTheSyncedCloudMediaAndItsDetail() {
        Intent launcher = PhoneHost.app().getPackageManager().getLaunchIntentForPackage(PhoneHost.app().getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        PhoneHost.runStartedCommands();
        ExpandableListView drawer = (ExpandableListView) home.findViewById(R.id.navigation_drawer_listview);
        // Drawer row 1 with id 1 is the entry that must start the media library list.
        drawer.performItemClick(null, 1, 1);
        Intent library = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaLibraryListActivity.class.getName(), library.getComponent().getClassName());

        MediaLibraryListActivity list = Robolectric.buildActivity(MediaLibraryListActivity.class, library).setup().get();
        PhoneHost.runStartedCommands();
        // Runs the list's started commands and then the sync requests, so the cloud fragment has
        // synced rows to show.
        PhoneHost.runRequestedSyncs();
        Fragment fragment = list.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(fragment instanceof MediaLibraryCloudMediaFragment);
        GridView grid = ((MediaLibraryCloudMediaFragment) fragment).getGridView();
        // The server's data yields two cloud items in the grid.
        assertTrue(PhoneHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 10000));

        shadowOf(grid).performItemClick(0);
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        CloudMediaDetailActivity detail = Robolectric.buildActivity(CloudMediaDetailActivity.class, detailIntent).setup().get();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        assertTrue(PhoneHost.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2, 10000));
        // The title view follows the current page: Ride on page 0, Harbour on page 1. Returning to
        // page 0 makes the tap below land on Ride's page.
        assertEquals("Ride", ((TextView) detail.findViewById(R.id.title_tv)).getText().toString());
        pager.setCurrentItem(1);
        PhoneHost.idle();
        assertEquals("Harbour", ((TextView) detail.findViewById(R.id.title_tv)).getText().toString());
        pager.setCurrentItem(0);
        PhoneHost.idle();

        View screennail = null;
        // Only the fragment with the user-visible hint is the current page, so its screennail is
        // the one tapped.
        for (Fragment page : detail.getSupportFragmentManager().getFragments())
            if (page instanceof MediaLibraryCloudMediaDetailFragment && page.getUserVisibleHint())
                screennail = page.getView().findViewById(R.id.img_screennail);
        long t = SystemClock.uptimeMillis();
        screennail.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A down and an up 50 ms apart at the same point make a tap. Idling the main looper 500 ms
        // lets any delayed click handling run before the started activity is read.
        screennail.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals(CloudVideoDetailActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("extra_video_url_string").startsWith("http://127.0.0.1:8090/files/video"));
        // Registers both video URLs with PhoneHost before the player starts, since the player may
        // pick either the full or the low-quality file.
        PhoneHost.remoteVideo("http://127.0.0.1:8090/files/video.mp4", 1000);
        PhoneHost.remoteVideo("http://127.0.0.1:8090/files/video_low.mp4", 1000);
        CloudVideoDetailActivity video = Robolectric.buildActivity(CloudVideoDetailActivity.class, play).setup().get();
        // Gives the player's texture view a 640 by 360 surface.
        PhoneTextureView.show(video.getWindow().getDecorView(), 640, 360);
        // Advances time in 100-unit steps, at most 100 of them, checking for finishing after each,
        // so playback must end within that bound for the assert to pass.
        for (int i = 0; i < 100 && !video.isFinishing(); i++) {
            PhoneHost.advance(100);
            PhoneHost.waitFor(video::isFinishing, 50);
        }
        assertTrue(video.isFinishing());
    }

    @Test
    public void aFullScreenViewLoadsTheLargePreview() throws Exception {
        ContentResolver.requestSync(mAccount, SyncAdapter.AUTHORITY,
                ContentResolver.getPeriodicSyncs(mAccount, SyncAdapter.AUTHORITY).get(0).extras);
        PhoneHost.runRequestedSyncs();
        long photoId = 0;
        // Unlike the stream in MediaInfoActivityTest, this loop keeps overwriting photoId, so it
        // ends with the last Photo in the store's iteration order.
        for (CloudStore.Medium m : mCloud.store().media.values())
            if ("Photo".equals(m.type))
                photoId = Long.parseLong(m.id);
        Map<String, String> loaded = new HashMap<>();
        new MediaLibraryCloudMediaDownloader(PhoneHost.app(), GoProDiskLruCache.getInstance(PhoneHost.app()), loaded)
                .load(MediaLibraryCloudMediaDownloader.createPreviewImageUri(photoId, 1280, 720), false);
        // The first recorded key must be the server's photo file URL.
        assertEquals(mCloud.baseUrl() + "/files/photo.jpg", loaded.keySet().iterator().next());
    }
}
