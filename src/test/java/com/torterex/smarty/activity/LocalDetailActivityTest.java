/*
 * Exercises the local detail screen opened from the app roll grid, using five phone copies: a
 * photo, a video, a two-photo burst, and a one-photo copy of the same session's burst filed under
 * folder 101. Each test starts from the grid that setUp builds, opens the burst's first photo
 * through open, and then drives the pager, the share menu, the delete dialog or the media bar. The
 * delete helper and paths read back the file system and two content tables. A delete is therefore
 * judged by its combined effect on MediaStore, the app roll table and the app album directory.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.testing.MediaScannerStandIn;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.smarty.view.MediaBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Local detail: paging the app roll's items, sharing one, deleting one or a whole group. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class LocalDetailActivityTest {
    /**
     * Shares the session number with the list test, so every file name built here matches one that
     * putCameraCopies wrote.
     */
    private static final String SESSION = MediaLibraryListActivityTest.SESSION;
    private MediaLibraryListActivity mRoll;
    private GridView mGrid;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        // Writes the photo, the video and both folder-100 burst members.
        MediaLibraryListActivityTest.putCameraCopies();
        // Another burst of the same session numbered 1 too, in the camera's next folder.
        PhoneHost.putMedia("G0020001_" + SESSION + "_high.JPG", MediaLibraryListActivityTest.camera("G0010004.JPG"),
                MediaLibraryListActivityTest.BURST.replace("100", "101"));
        // The intent names the GoPro album fragment, which is the same tag that grid later uses to
        // find the AppRollListFragment.
        Intent intent = new Intent(PhoneHost.app(), MediaLibraryListActivity.class)
                .putExtra("extra_key_for_fragment_to_add", MediaLibraryListActivity.TAG_FRAGMENT_GOPRO_ALBUM);
        mRoll = Robolectric.buildActivity(MediaLibraryListActivity.class, intent).setup().get();
        PhoneHost.runStartedCommands();
        // Five files give four cells. The folder-100 burst collapses into one cell holding two
        // photos, while the extra copy stands alone. BURST.replace turns only folder_id 100 into
        // 101, because the session string contains no "100", so that copy belongs to a different
        // group.
        mGrid = MediaLibraryListActivityTest.grid(mRoll, MediaLibraryListActivity.TAG_FRAGMENT_GOPRO_ALBUM, 4);
    }

    /**
     * Clicks the cell whose file name matches and builds the detail activity from the intent the
     * roll started, so the grid must already list that name.
     */
    private LocalDetailActivity open(String name) {
        shadowOf(mGrid).performItemClick(MediaLibraryListActivityTest.names(mGrid).indexOf(name));
        return Robolectric.buildActivity(LocalDetailActivity.class, shadowOf(mRoll).getNextStartedActivity())
                .setup().get();
    }

    /**
     * Keeps only the base name of each _data path, so rows can be compared with plain file names
     * whatever directory they point at; try-with-resources closes the cursor.
     */
    private static List<String> paths(Uri table) {
        List<String> paths = new ArrayList<>();
        try (Cursor c = PhoneHost.app().getContentResolver().query(table, new String[] {"_data"}, null, null, null)) {
            while (c.moveToNext())
                paths.add(new File(c.getString(0)).getName());
        }
        return paths;
    }

    /** Deletes the current item through the menu and its dialog, the whole group if asked. */
    private static void delete(LocalDetailActivity detail, boolean wholeGroup) {
        // The delete menu shows a dialog fragment tagged dialog_multi_file. Idling lets that
        // fragment transaction run before findFragmentByTag looks it up.
        shadowOf(detail).clickMenuItem(R.id.menu_item_delete);
        PhoneHost.idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) detail.getSupportFragmentManager()
                .findFragmentByTag("dialog_multi_file")).getDialog();
        ((RadioButton) dialog.findViewById(wholeGroup ? R.id.radio_group : R.id.radio_single)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
        // Expects the confirmed delete to start exactly one service command, and runs it so the
        // removal happens before the caller's asserts.
        assertEquals(1, PhoneHost.runStartedCommands());
    }

    @Test
    public void pagesAGroupSharesAnItemAndDeletesIt() throws Exception {
        LocalDetailActivity detail = open("G0010001_" + SESSION + "_high.JPG");
        // The burst has two members, so the title counts positions within that group rather than
        // the whole roll.
        assertTrue(PhoneHost.waitFor(() -> "1 of 2".contentEquals(detail.getTitle()), 10000));
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
        PhoneHost.idle();
        assertEquals("2 of 2", detail.getTitle().toString());

        shadowOf(detail).clickMenuItem(R.id.menu_item_media_share_modal);
        // The share menu starts a chooser, and the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // Page two of the group is the burst's second photo, which is the item being shared and
        // then deleted.
        File file = new File(PhoneHost.appAlbumDir(), "G0010002_" + SESSION + "_high.JPG");
        // Read without close: closing a descriptor stream needs java.io opened to Robolectric.
        assertArrayEquals(Files.readAllBytes(file.toPath()), PhoneHost.app().getContentResolver()
                .openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes());

        // A single-item delete must remove the file, its MediaStore row and its app roll row. The
        // pager then shrinks from two pages to one.
        delete(detail, false);
        assertFalse(file.exists());
        assertFalse(paths(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).contains(file.getName()));
        assertFalse(paths(GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES).contains(file.getName()));
        assertTrue(PhoneHost.waitFor(() -> "1 of 1".contentEquals(detail.getTitle()), 10000));
    }

    @Test
    public void deletingAWholeGroupLeavesTheScreen() throws Exception {
        LocalDetailActivity detail = open("G0010001_" + SESSION + "_high.JPG");
        assertTrue(PhoneHost.waitFor(() -> "1 of 2".contentEquals(detail.getTitle()), 10000));
        delete(detail, true);
        // A whole-group delete takes both folder-100 burst photos, leaving the lone photo and the
        // folder-101 copy. The video does not appear because only the Images tables are read.
        Set<String> left = Set.of("GOPR0001_" + SESSION + "_high.JPG", "G0020001_" + SESSION + "_high.JPG");
        assertEquals(left, new HashSet<>(paths(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
        assertEquals(left, new HashSet<>(paths(GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES)));
        assertFalse(new File(PhoneHost.appAlbumDir(), "G0010002_" + SESSION + "_high.JPG").exists());
        // Once its group is gone the screen finishes and starts the roll list again.
        assertTrue(detail.isFinishing());
        assertEquals(MediaLibraryListActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGroupsMediaBarStaysShownWhenGivenHilightTags() throws Exception {
        LocalDetailActivity detail = open("G0010001_" + SESSION + "_high.JPG");
        assertTrue(PhoneHost.waitFor(() -> "1 of 2".contentEquals(detail.getTitle()), 10000));
        MediaBar bar = (MediaBar) detail.findViewById(R.id.mediabar_layout);
        bar.setHilightTags(new ArrayList<>(List.of(new HilightTag())));
        // A group's bar must remain visible once it is given a highlight tag.
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
