package com.torterex.smarty.activity;

import static com.torterex.smarty.activity.CameraContentListActivityTest.connect;
import static com.torterex.smarty.activity.CameraContentListActivityTest.grid;
import static com.torterex.smarty.activity.CameraContentListActivityTest.openGrid;
import static com.torterex.smarty.activity.CameraContentListActivityTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;
import com.torterex.smarty.domain.applogic.mediaLibrary.ThumbnailGateway;
import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.service.GoProMediaService;
import com.torterex.smarty.testing.MediaScannerStandIn;
import com.torterex.smarty.testing.MediaStoreStandIn;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.smarty.view.listeners.ProgressTracker;
import com.torterex.wsdk.domain.camera.GoProCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.CameraStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Copying camera media to the phone: the resolution choice, BatchDownloadActivity, its progress and cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class BatchDownloadActivityTest {
    private CameraStandIn mCamera;
    /**
     * Set by copy. It is the grid activity whose next started activity gives the download intent.
     */
    private CameraContentListActivity mList;

    @Before
    public void setUp() throws Exception {
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--protocol", "gpcontrol"));
        mCamera.start();
        PhoneHost.boot();
        PhoneHost.mountStorage();
        // Registers MediaStoreStandIn under the media store authority, so inMediaStore queries go
        // to that provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    /** Selects the items in the grid, picks Copy and the resolution button; returns the BatchDownloadActivity intent. */
    private Intent copy(GoProCamera cam, boolean highRes, String... paths) {
        PhoneHost.wifiSignal(-50);
        mList = openGrid(cam);
        GridView grid = grid(mList);
        // The edit item puts the grid into choice mode, so each tap below checks an item instead
        // of opening its detail screen.
        mList.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_edit));
        for (String path : paths)
            tap(grid, path);
        // The choice action mode lives in a private field of the grid; its menu supplies the Copy
        // item passed to the fragment.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        mList.getMediaListFragment().onActionItemClicked(mode, mode.getMenu().findItem(R.id.menu_item_copy));
        PhoneHost.idle();
        // Looks up the resolution dialog by its fragment tag. The positive button stands for high
        // resolution and the negative for the other choice, as the highRes argument picks.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) mList.getSupportFragmentManager().findFragmentByTag("dialog_multi_file")).getDialog();
        dialog.getButton(highRes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        PhoneHost.idle();
        // Returns the next activity started by the grid, or null if the copy started none.
        return shadowOf(mList).getNextStartedActivity();
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    /** The file of the app's album whose name starts with the camera file's base name. */
    private static File copied(String base) {
        // Copied files are named by the base name, an underscore and a suffix, for example
        // GOPR0002 becoming a name ending "_high.MP4". Exactly one match is required, with the
        // base as the failure message. A null listing counts as zero, so the assertion fails
        // before found[0] is read.
        File[] found = PhoneHost.appAlbumDir().listFiles((d, n) -> n.startsWith(base + "_"));
        assertEquals(base, 1, found == null ? 0 : found.length);
        return found[0];
    }

    private static boolean inMediaStore(File f, boolean video) {
        // Queries the video or image table for rows whose _data column equals the absolute path.
        // Only exactly one row counts as present.
        try (Cursor c = PhoneHost.app().getContentResolver().query(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[] {f.getAbsolutePath()}, null)) {
            return c.getCount() == 1;
        }
    }

    @Test
    public void copiesSelectedMediaAtHighResolution() throws Exception {
        GoProCamera cam = connect();
        BatchDownloadActivity a = Robolectric.buildActivity(BatchDownloadActivity.class,
                copy(cam, true, "100GOPRO/GOPR0001.JPG", "100GOPRO/GOPR0002.MP4")).setup().get();
        // Runs the services the activity started, so the whole copy finishes before the checks.
        PhoneHost.runStartedServices();

        File photo = copied("GOPR0001");
        File video = copied("GOPR0002");
        assertTrue(video.getName().endsWith("_high.MP4"));
        assertArrayEquals(bytes(mCamera.getMediaRoot().resolve("100GOPRO/GOPR0001.JPG").toFile()), bytes(photo));
        assertArrayEquals(bytes(mCamera.getMediaRoot().resolve("100GOPRO/GOPR0002.MP4").toFile()), bytes(video));
        assertTrue(inMediaStore(photo, false));
        assertTrue(inMediaStore(video, true));
        List<String> roll = new ArrayList<>();
        for (AppRollMedia m : new AppRollGateway().getMedia(PhoneHost.app()))
            roll.add(m.getSourceUri().toString());
        // Comparing as sets ignores the roll's order. Each roll entry's source URI must be the
        // plain absolute path of the copied file.
        assertEquals(new TreeSet<>(List.of(photo.getAbsolutePath(), video.getAbsolutePath())), new TreeSet<>(roll));
        // each row's progress reached the whole file, then done; the screen closes when all are done
        for (long id : new long[] {1, 2}) {
            ProgressTracker.Entry e = a.getTracker().getProgress(id);
            assertEquals(ProgressTracker.PASSED, e.Status);
            // The expected size treats id 1 as the photo and id 2 as the video.
            assertEquals(id == 1 ? photo.length() : video.length(), e.CurrentSize);
            assertEquals(e.TotalSize, e.CurrentSize);
        }
        assertTrue(a.isFinishing());
    }

    /** Hands the media service's started intents to the running instance, as Android does. */
    private static void deliver(GoProMediaService service) {
        // Drains every started service intent and hands only those for GoProMediaService to the
        // given instance, each with start id 1; intents for other services are dropped.
        Intent intent;
        while ((intent = shadowOf(PhoneHost.app()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(GoProMediaService.class.getName()))
                service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void cancelStopsTheCopy() throws Exception {
        GoProCamera cam = connect();
        // Holding downloads keeps the first file in flight until released, which leaves room for
        // the cancel.
        mCamera.holdDownloads(true);
        BatchDownloadActivity a = Robolectric.buildActivity(BatchDownloadActivity.class,
                copy(cam, false, "100GOPRO/GOPR0002.MP4", "100GOPRO/GOPR0003.JPG")).setup().get();
        // the media service runs its queue on its own thread, and gets the cancel while the first file is on its way
        GoProMediaService service = Robolectric.buildService(GoProMediaService.class).create().get();
        // Delivers the copy request that the activity started.
        deliver(service);
        // the user presses cancel once the list shows both rows (it loads them in the background)
        android.widget.ListView list = (android.widget.ListView) a.findViewById(android.R.id.list);
        // Waits up to 5 s for a request to a /DCIM/ path, showing a file transfer has begun, and
        // for both rows to be loaded.
        assertTrue(PhoneHost.waitFor(() -> mCamera.getRequests().stream().anyMatch(r -> r.contains("/DCIM/"))
                && list.getAdapter().getCount() == 2, 5000));
        ViewGroup root = (ViewGroup) a.findViewById(R.id.root);
        // The last child of the root view is clicked as the cancel control.
        root.getChildAt(root.getChildCount() - 1).performClick();
        // Passes the intent started by the cancel click to the same service instance that holds
        // the queue.
        deliver(service);
        // Releasing the hold after the cancel lets the in-flight transfer end, so the queue can
        // drain.
        mCamera.holdDownloads(false);
        // The copy is over once no thumbnails remain queued for copy; waits up to 10 s.
        assertTrue(PhoneHost.waitFor(() -> new ThumbnailGateway().getThumbnailsForCopy(PhoneHost.app()).isEmpty(), 10000));
        // the video stopped on its way, the photo was never asked for, nothing landed on the phone
        assertFalse(mCamera.getRequests().stream().anyMatch(r -> r.endsWith("GOPR0003.JPG&t=scr")));
        assertEquals(0, PhoneHost.appAlbumDir().list().length);
        // The row with id 3 must end CANCELLED, and the screen must close after the cancel.
        assertEquals(ProgressTracker.CANCELLED, a.getTracker().getProgress(3).Status);
        assertTrue(a.isFinishing());
    }
}
