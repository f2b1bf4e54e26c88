/*
 * Browsing of the camera's media: tests for the grid's fill and thumbnails, the videos filter, an
 * SD card swap and the burst group list. It also holds the helpers that the copy and detail tests
 * import. connect must come first, since the grid is opened for the connected camera's guid.
 * openGrid runs the services the activity starts, so the thumbnails table is filled before the
 * grid is checked. until advances phone time for results that arrive on delayed messages.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.applogic.mediaLibrary.ThumbnailGateway;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.service.CameraServiceProcessor;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.wsdk.domain.camera.CameraCollection;
import com.torterex.wsdk.domain.camera.GoProCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.camera.CameraStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Browsing the camera's media: the grid filled from the stand-in's list, its filter, the SD card swap. */
@RunWith(RobolectricTestRunner.class)
public class CameraContentListActivityTest {
    private CameraStandIn mCamera;

    @Before
    public void setUp() throws Exception {
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--protocol", "gpcontrol"));
        mCamera.start();
        PhoneHost.boot();
        PhoneHost.mountStorage();
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    /** The phone on the camera's Wi-Fi, the app's camera object initialised against the stand-in. */
    public static GoProCamera connect() {
        GoProCamera cam = CameraCollection.getInstance().createCamera(PhoneHost.app(), GoProCamera.ProtocolVersion.Unknown, SmartyApp.getTracker());
        // init reports through a main-looper handler that records the last message's what, which
        // stays 0 until a message arrives.
        int[] what = {0};
        cam.init(1, 2, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                what[0] = msg.what;
            }
        });
        // Polls up to 15 s for any message; the result must equal 1, the first code passed to
        // init.
        assertTrue(PhoneHost.waitFor(() -> what[0] != 0, 15000));
        assertEquals(1, what[0]);
        return cam;
    }

    /** The thumbnails table as "100GOPRO/NAME" paths. */
    public static TreeSet<String> tablePaths() {
        // A TreeSet makes comparisons ignore order and duplicates; each entry is the thumbnail's
        // delete path.
        TreeSet<String> paths = new TreeSet<>();
        for (Thumbnail t : new ThumbnailGateway().getCameraThumbnails(PhoneHost.app()))
            paths.add(t.getDeletePath());
        return paths;
    }

    /** Opens the camera's media grid and fills it from the stand-in's list, as the camera hub's link does. */
    public static CameraContentListActivity openGrid(GoProCamera cam) {
        CameraContentListActivity list = Robolectric.buildActivity(CameraContentListActivity.class,
                new Intent(PhoneHost.app(), CameraContentListActivity.class).putExtra("camera_guid", cam.getGuid())).setup().get();
        // Runs the services the activity started, then waits up to 3 s for the grid to lay out
        // five child views.
        PhoneHost.runStartedServices();
        assertTrue(PhoneHost.waitFor(() -> grid(list).getChildCount() == 5, 3000));
        return list;
    }

    public static GridView grid(CameraContentListActivity list) {
        return list.getMediaListFragment().getGridView();
    }

    /** Taps the grid item of that camera file ("100GOPRO/NAME"). */
    public static void tap(GridView grid, String path) {
        // Matches by delete path. Pairing getChildAt(i) with adapter position i holds only while
        // the grid shows position 0 first.
        for (int i = 0; i < grid.getCount(); i++)
            if (((Thumbnail) grid.getItemAtPosition(i)).getDeletePath().equals(path)) {
                grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
                PhoneHost.idle();
                return;
            }
        // If no item carries the path, the test fails with that path as the message.
        throw new AssertionError(path);
    }

    @Test
    public void browseFilterAndSdCardSwap() throws Exception {
        GoProCamera cam = connect();
        Intent intent = new Intent(PhoneHost.app(), CameraContentListActivity.class).putExtra("camera_guid", cam.getGuid());
        CameraContentListActivity a = Robolectric.buildActivity(CameraContentListActivity.class, intent).setup().get();
        PhoneHost.runStartedServices();
        assertEquals(new TreeSet<>(mCamera.getMediaFiles()), tablePaths());

        // two photos, two video chapters and the burst group (files 1, 2, 4), each with the stand-in's 160-pixel thumbnail
        GridView grid = a.getMediaListFragment().getGridView();
        // The until result is ignored, so the assertion below reports the actual widths on
        // failure.
        until(() -> thumbnailWidths(grid).equals(List.of(160, 160, 160, 160, 160)), 10000);
        assertEquals(List.of(160, 160, 160, 160, 160), thumbnailWidths(grid));

        a.getMediaListFragment().onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_filter));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the videos item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_item_filter_grid_videos));
        // With the videos filter on, only the two video chapters remain in the adapter.
        assertTrue(PhoneHost.waitFor(() -> grid.getAdapter().getCount() == 2, 3000));
        assertEquals("Videos", a.getSupportActionBar().getSubtitle());

        // the card is pulled and another put in: the app sees it through its status poll and reloads the list
        mCamera.setSdStatus(2);
        assertTrue(PhoneHost.waitFor(cam::isSdMissing, 3000));
        mCamera.changeSdCard();
        mCamera.setSdStatus(0);
        // Each poll runs the pending services first. It passes once at least one service ran and
        // the saved SD card guid equals the new card's id.
        assertTrue(PhoneHost.waitFor(() -> PhoneHost.runStartedServices() > 0
                && mCamera.getSdCardId().equals(SmartyApp.getInstance().getDefaultSharedPreferences()
                        .getString(CameraServiceProcessor.PREF_SDCARD_GUID, null)), 5000));
        assertEquals(new TreeSet<>(mCamera.getMediaFiles()), tablePaths());
    }

    @Test
    public void groupListShowsTheBurst() throws Exception {
        GoProCamera cam = connect();
        // The extras open group 1 of folder 100 with media type 3, the burst of three files.
        Intent intent = new Intent(PhoneHost.app(), CameraContentGroupListActivity.class).putExtra("camera_guid", cam.getGuid())
                .putExtra("media_type", 3).putExtra("media_group_id", 1).putExtra("media_folder_id", 100);
        CameraContentGroupListActivity a = Robolectric.buildActivity(CameraContentGroupListActivity.class, intent).setup().get();
        PhoneHost.runStartedServices();
        GridView grid = a.getMediaListFragment().getGridView();
        until(() -> thumbnailWidths(grid).equals(List.of(160, 160, 160)), 10000);
        assertEquals(List.of(160, 160, 160), thumbnailWidths(grid));
        assertEquals("Burst", a.getTitle().toString());
    }

    /** Lets phone time pass (Picasso batches its results on a delayed message) until the condition holds. */
    public static boolean until(java.util.function.BooleanSupplier condition, long ms) {
        // The loop advances the Robolectric clock in 100 ms steps, bounded by real wall-clock time
        // ms. It returns the condition's final value, so a caller can assert on it or ignore it.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && !condition.getAsBoolean(); )
            PhoneHost.advance(100);
        return condition.getAsBoolean();
    }

    private static List<Integer> thumbnailWidths(GridView grid) {
        // Reports -1 for any thumbnail view whose drawable is not a bitmap, so unloaded cells
        // never match a width.
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            Drawable d = ((ImageView) grid.getChildAt(i).findViewById(R.id.img_thumbnail)).getDrawable();
            widths.add(d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1);
        }
        return widths;
    }
}
