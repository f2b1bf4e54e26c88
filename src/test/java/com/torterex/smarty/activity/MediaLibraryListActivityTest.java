/*
 * Checks the app roll, which shows phone copies of camera media, by placing files through
 * PhoneHost and reading the grids the activities fill. The public static members also serve
 * LocalDetailActivityTest: session and burst metadata, camera file bytes, the four-file fixture,
 * and helpers that wait for a grid to reach a count and list its file names. One test goes from
 * home into the roll, filters it and drills into a burst group. The other adds a second album
 * directory and opens it from the album list.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.fragment.AppRollListFragment;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.testing.MediaScannerStandIn;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The app roll: the phone's copies of camera media, mirrored from MediaStore and shown by album. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class MediaLibraryListActivityTest {
    /**
     * Every copy's file name embeds this session string between the camera name and _high.
     */
    public static final String SESSION = "1500000000000";
    /**
     * Metadata given to each burst member. Both members share folder_id, group_id and session_id,
     * which is what lets the roll show them as one group.
     */
    public static final String BURST = "{\"folder_id\":100,\"group_id\":1,\"mtype\":3,\"session_id\":\"" + SESSION + "\"}";

    public static byte[] camera(String name) throws Exception {
        // Reads a camera file's bytes from the stub DCIM/100GOPRO directory.
        return Files.readAllBytes(Paths.get("stubs/server/camera-media/DCIM/100GOPRO", name));
    }

    /** A photo, a video and a two-photo burst, as copies from the camera leave them. */
    public static void putCameraCopies() throws Exception {
        // The single photo and the video get null metadata, so neither belongs to a group.
        PhoneHost.putMedia("GOPR0001_" + SESSION + "_high.JPG", camera("GOPR0001.JPG"), null);
        PhoneHost.putMedia("GOPR0002_" + SESSION + "_high.MP4", camera("GOPR0002.MP4"), null);
        PhoneHost.putMedia("G0010001_" + SESSION + "_high.JPG", camera("G0010001.JPG"), BURST);
        PhoneHost.putMedia("G0010002_" + SESSION + "_high.JPG", camera("G0010002.JPG"), BURST);
    }

    /** The app roll grid of a MediaLibraryListActivity, once its first load shows count items. */
    public static GridView grid(MediaLibraryListActivity activity, String tag, int count) {
        AppRollListFragment list = (AppRollListFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Waits until the grid reaches exactly the given count, so callers can rely on the first
        // load having finished before they read items.
        assertTrue(PhoneHost.waitFor(() -> list.getGridView().getCount() == count, 10000));
        return list.getGridView();
    }

    public static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++)
            names.add(((AppRollMedia) grid.getItemAtPosition(i)).getFileName());
        return names;
    }

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        putCameraCopies();
    }

    @Test
    public void appRollFromHomeFiltersAndOpensAGroup() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The wrapper_cloud_media view on home starts the roll list.
        home.findViewById(R.id.wrapper_cloud_media).performClick();
        MediaLibraryListActivity roll = Robolectric.buildActivity(MediaLibraryListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The roll must start at least one service command. Running it fills the roll before the
        // grid is read.
        assertTrue(PhoneHost.runStartedCommands() > 0);
        // The four copies show as three cells: the photo, the video and the two-photo burst in one
        // cell.
        GridView grid = grid(roll, MediaLibraryListActivity.TAG_FRAGMENT_GOPRO_ALBUM, 3);
        assertTrue(names(grid).containsAll(List.of("GOPR0001_" + SESSION + "_high.JPG",
                "GOPR0002_" + SESSION + "_high.MP4")));

        shadowOf(roll).clickMenuItem(R.id.menu_item_filter);
        // The filter menu is a popup. Its listener is called directly with the videos item, then
        // the all item.
        PopupMenu filter = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(filter).getOnMenuItemClickListener().onMenuItemClick(
                filter.getMenu().findItem(R.id.menu_item_filter_grid_videos));
        // The videos filter leaves only the MP4.
        assertTrue(PhoneHost.waitFor(() -> grid.getCount() == 1, 10000));
        assertEquals(List.of("GOPR0002_" + SESSION + "_high.MP4"), names(grid));

        shadowOf(filter).getOnMenuItemClickListener().onMenuItemClick(
                filter.getMenu().findItem(R.id.menu_item_filter_grid_all));
        assertTrue(PhoneHost.waitFor(() -> grid.getCount() == 3, 10000));
        int burst = names(grid).indexOf("G0010001_" + SESSION + "_high.JPG");
        shadowOf(grid).performItemClick(burst);
        LocalDetailActivity detail = Robolectric.buildActivity(LocalDetailActivity.class,
                shadowOf(roll).getNextStartedActivity()).setup().get();
        // Opening the burst cell gives a two-page detail titled by position within the group.
        assertTrue(PhoneHost.waitFor(() -> "1 of 2".contentEquals(detail.getTitle()), 10000));
        shadowOf(detail).clickMenuItem(R.id.menu_item_group);
        MediaLibraryGroupListActivity group = Robolectric.buildActivity(MediaLibraryGroupListActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // The group list shows both burst members in name order.
        assertEquals(List.of("G0010001_" + SESSION + "_high.JPG", "G0010002_" + SESSION + "_high.JPG"),
                names(grid(group, MediaLibraryGroupListActivity.TAG_FRAGMENT_GROUP_LIST, 2)));
    }

    @Test
    public void albumListOpensTheAlbumPicked() throws Exception {
        // an album holding a video only, as a saved clip's folder does
        File other = new File(PhoneHost.appAlbumDir().getParentFile(), "Trip/GP010002_" + SESSION + "_high.MP4");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), camera("GP010002.MP4"));
        // The scan records the file in MediaStore, and the sync service that follows carries it
        // into the app's tables.
        MediaScannerStandIn.scan(other, "video/mp4");
        PhoneHost.app().startService(new Intent(PhoneHost.app(), com.torterex.smarty.service.MediaStoreSyncService.class));
        PhoneHost.runStartedCommands();

        AlbumListActivity albums = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
        ListView list = (ListView) albums.findViewById(android.R.id.list);
        // Two albums are listed: the app album with the four copies, and Trip.
        assertTrue(PhoneHost.waitFor(() -> list.getCount() == 2, 10000));
        int trip = -1;
        for (int i = 0; i < list.getCount(); i++)
            if ("Trip".equals(list.getItemAtPosition(i)))
                trip = i;
        shadowOf(list).performItemClick(trip);
        MediaLibraryListActivity roll = Robolectric.buildActivity(MediaLibraryListActivity.class,
                shadowOf(albums).getNextStartedActivity()).setup().get();
        PhoneHost.runStartedCommands();
        GridView grid = grid(roll, MediaLibraryListActivity.TAG_FRAGMENT_GOPRO_ALBUM, 1);
        // The opened roll shows only Trip's video.
        assertEquals(List.of("GP010002_" + SESSION + "_high.MP4"), names(grid));
    }
}
