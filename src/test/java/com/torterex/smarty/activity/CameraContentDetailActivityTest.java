package com.torterex.smarty.activity;

import static com.torterex.smarty.activity.CameraContentListActivityTest.connect;
import static com.torterex.smarty.activity.CameraContentListActivityTest.grid;
import static com.torterex.smarty.activity.CameraContentListActivityTest.openGrid;
import static com.torterex.smarty.activity.CameraContentListActivityTest.tap;
import static com.torterex.smarty.activity.CameraContentListActivityTest.tablePaths;
import static com.torterex.smarty.activity.CameraContentListActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.wsdk.domain.camera.GoProCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.CameraStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** The detail pager of the camera's media, and deleting from it and from the grid. */
@RunWith(RobolectricTestRunner.class)
public class CameraContentDetailActivityTest {
    private CameraStandIn mCamera;
    private CameraContentListActivity mList;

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

    /** Confirms the multi-file dialog, with "all in the group" picked when asked. */
    private static void confirm(FragmentActivity a, boolean wholeGroup) {
        // Idling first lets the dialog fragment attach before it is looked up by tag; idling after
        // the click lets the work it posts run.
        PhoneHost.idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog_multi_file")).getDialog();
        // The radio group is touched only when the whole group is wanted; otherwise the dialog's
        // default choice stays selected.
        if (wholeGroup)
            ((RadioGroup) dialog.findViewById(R.id.radio_group_selection)).check(R.id.radio_group);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
    }

    private static TreeSet<String> filesWithout(String... gone) {
        TreeSet<String> left = new TreeSet<>(List.of("100GOPRO/G0010001.JPG", "100GOPRO/G0010002.JPG", "100GOPRO/G0010004.JPG",
                "100GOPRO/GOPR0001.JPG", "100GOPRO/GOPR0002.MP4", "100GOPRO/GOPR0003.JPG", "100GOPRO/GP010002.MP4"));
        left.removeAll(List.of(gone));
        return left;
    }

    @Test
    public void pagesScreennailsAndDeletesTheShownPhoto() throws Exception {
        GoProCamera cam = connect();
        mList = openGrid(cam);
        GridView grid = grid(mList);
        tap(grid, "100GOPRO/GOPR0001.JPG");
        // With the grid not in edit mode, a tap starts the detail activity; it is built from the
        // intent the grid started.
        CameraContentDetailActivity a = Robolectric.buildActivity(CameraContentDetailActivity.class,
                shadowOf(mList).getNextStartedActivity()).setup().get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        TextView title = (TextView) a.findViewById(R.id.title_tv);
        // The pager counts the grid's five entries, and the tapped photo is the first of them.
        assertEquals("1 of 5", a.getTitle().toString());
        assertEquals("GOPR0001.JPG", title.getText().toString());
        // the stand-in's screennail of the 320-pixel photo, not its 160-pixel thumbnail
        assertTrue(until(() -> screennailWidths(pager).contains(320), 10000));
        // Moving the pager to index 1 shows the second entry, GOPR0003.JPG.
        pager.setCurrentItem(1);
        PhoneHost.idle();
        assertEquals("2 of 5", a.getTitle().toString());
        assertEquals("GOPR0003.JPG", title.getText().toString());

        // Delete acts on the page now shown, so GOPR0003.JPG is removed from both the camera and
        // the table.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_delete));
        confirm(a, false);
        PhoneHost.runStartedServices();
        assertEquals(filesWithout("100GOPRO/GOPR0003.JPG"), new TreeSet<>(mCamera.getMediaFiles()));
        assertEquals(filesWithout("100GOPRO/GOPR0003.JPG"), tablePaths());
    }

    @Test
    public void deletesSelectedItemsAndAWholeGroup() throws Exception {
        GoProCamera cam = connect();
        mList = openGrid(cam);
        GridView grid = grid(mList);
        // multi-select in the grid: a photo and the second chapter of the video (its .MP4 and .LRV go through gpMediaOp)
        mList.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit));
        tap(grid, "100GOPRO/GOPR0001.JPG");
        tap(grid, "100GOPRO/GP010002.MP4");
        // The choice action mode is read from the grid's private field, as in the copy flow.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        assertEquals(2, grid.getCheckedItemCount());
        mList.getMediaListFragment().onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_item_delete));
        confirm(mList, false);
        PhoneHost.runStartedServices();
        assertEquals(filesWithout("100GOPRO/GOPR0001.JPG", "100GOPRO/GP010002.MP4"), new TreeSet<>(mCamera.getMediaFiles()));
        assertEquals(filesWithout("100GOPRO/GOPR0001.JPG", "100GOPRO/GP010002.MP4"), tablePaths());
        assertTrue(mCamera.getRequests().contains("GET /gp/gpMediaOp?p=del&f=100GOPRO/GP010002.LRV"));
        assertFalse(mCamera.getMediaRoot().resolve("100GOPRO/GP010002.LRV").toFile().exists());

        // the burst's detail screen, deleting all three pictures of the group
        PhoneHost.waitFor(() -> grid.getCount() == 3, 3000);
        tap(grid, "100GOPRO/G0010001.JPG");
        CameraContentDetailActivity a = Robolectric.buildActivity(CameraContentDetailActivity.class,
                shadowOf(mList).getNextStartedActivity()).setup().get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_delete));
        // Picking the whole group deletes all three burst files through one confirmation.
        confirm(a, true);
        PhoneHost.runStartedServices();
        assertEquals(filesWithout("100GOPRO/GOPR0001.JPG", "100GOPRO/GP010002.MP4", "100GOPRO/G0010001.JPG",
                "100GOPRO/G0010002.JPG", "100GOPRO/G0010004.JPG"), new TreeSet<>(mCamera.getMediaFiles()));
        // After all deletions only GOPRO0002.MP4 and GOPR0003.JPG stay on the camera, and the
        // table must list exactly the camera's remaining files.
        assertEquals(new TreeSet<>(mCamera.getMediaFiles()), tablePaths());
    }

    @Test
    public void deletesOnALegacyCamera() throws Exception {
        mCamera.stop();
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--protocol", "legacy"));
        mCamera.start();
        GoProCamera cam = connect();
        mList = openGrid(cam);
        tap(grid(mList), "100GOPRO/GOPR0003.JPG");
        CameraContentDetailActivity a = Robolectric.buildActivity(CameraContentDetailActivity.class,
                shadowOf(mList).getNextStartedActivity()).setup().get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_delete));
        confirm(a, false);
        PhoneHost.runStartedServices();
        assertEquals(filesWithout("100GOPRO/GOPR0003.JPG"), new TreeSet<>(mCamera.getMediaFiles()));
        assertEquals(filesWithout("100GOPRO/GOPR0003.JPG"), tablePaths());
    }

    /**
     * Reads the private bitmap of each pager page's screennail view. An unloaded page gives 0, so
     * 320 appears only once a full screennail has arrived.
     */
    private static List<Integer> screennailWidths(ViewPager pager) {
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            Bitmap b = ReflectionHelpers.getField(pager.getChildAt(i).findViewById(R.id.img_screennail), "mImage");
            widths.add(b == null ? 0 : b.getWidth());
        }
        return widths;
    }
}
