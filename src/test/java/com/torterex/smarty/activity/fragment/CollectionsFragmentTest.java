/*
 * Exercises the collection screens of the media library end to end against a local cloud server
 * loaded from the stubs/server/cloud-data folder. setUp signs the demo user in, takes one photo id
 * and one video id from the server store, and runs one sync so the phone holds the server's media
 * and collections before any screen opens. Tests drive activities, dialogs and grids through their
 * views, run requested syncs with PhoneHost, and then check the server's CloudStore directly.
 * synced() polls a condition while running the syncs the app keeps requesting, and the helpers
 * find rows by their visible text and dialogs by fragment tag.
 */
package com.torterex.smarty.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.AddToCollectionActivity;
import com.torterex.smarty.activity.MediaLibraryListActivity;
import com.torterex.smarty.activity.SelectMediaActivity;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.testing.CloudSession;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.smarty.view.MultiSelectionGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** Create with media, rename, add and remove media, delete, through the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CollectionsFragmentTest {
    private CloudStandIn mCloud;
    /**
     * The server's live state; objects read from it reflect later syncs, so a test can keep one
     * and check it again afterwards.
     */
    private CloudStore mStore;
    private String mUser;
    /**
     * When the store holds several media of a type, the last one iterated wins; every medium not
     * typed Photo counts as the video.
     */
    private String mPhotoId;
    private String mVideoId;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        // Port 8090 is where the app's cloud requests are served in these tests.
        mCloud.start(8090);
        mStore = mCloud.store();
        mAccount = CloudSession.signIn();
        mUser = mStore.accountByEmail(CloudSession.DEMO_EMAIL).id;
        for (CloudStore.Medium m : mStore.media.values()) {
            if ("Photo".equals(m.type))
                mPhotoId = m.id;
            else
                mVideoId = m.id;
        }
        // Reuses the extras of the account's first periodic sync, so this manual sync runs as the
        // periodic one would.
        ContentResolver.requestSync(mAccount, SyncAdapter.AUTHORITY,
                ContentResolver.getPeriodicSyncs(mAccount, SyncAdapter.AUTHORITY).get(0).extras);
        PhoneHost.runRequestedSyncs();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void createsACollectionWithPickedMediaRenamesAndDeletesIt() {
        ActivityController<MediaLibraryListActivity> opened = open("tag_fragment_collections");
        MediaLibraryListActivity first = opened.get();
        RecyclerView firstRows = (RecyclerView) first.findViewById(R.id.collectionsList);
        // Favourites comes from the server data, so its row appears only after a sync has stored
        // it on the phone.
        assertTrue(synced(() -> texts(firstRows).contains("Favourites")));
        assertTrue(texts(firstRows).contains(first.getString(R.string.collection_title_smart_collections)));

        CollectionsFragment fragment = (CollectionsFragment) first.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Invokes the add menu item on the fragment directly rather than through the toolbar.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_collection));
        answer(first, "AddCollection", "Trips");
        // Naming the collection starts media picking for a result; the intent is kept so the
        // result can be delivered after the activity is rebuilt.
        Intent pick = shadowOf(first).getNextStartedActivityForResult().intent;
        // the phone is turned while the media are picked
        MediaLibraryListActivity list = opened.recreate().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.collectionsList);
        SelectMediaActivity select = Robolectric.buildActivity(SelectMediaActivity.class, pick).setup().get();
        // The picker grid lives in the fragment tagged Selecting_Media and shows both media once
        // synced.
        GridView grid = ((MediaLibraryCloudMediaFragment) select.getSupportFragmentManager().findFragmentByTag("Selecting_Media")).getGridView();
        assertTrue(synced(() -> grid.getCount() == 2));
        // Item 0 here is the video, as the check on the new collection's media shows.
        shadowOf(grid).performItemClick(0);
        select.findViewById(R.id.btn_done).performClick();
        // Delivers the picker's result to the rebuilt activity, which must still create the
        // collection named before the rebuild.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        PhoneHost.runRequestedSyncs();
        // Read from the server after the sync the result requested.
        CloudStore.Collection trips = collection("Trips");
        assertEquals(Arrays.asList(mVideoId), trips.mediaIds);

        assertTrue(synced(() -> texts(rows).contains("Trips")));
        // The row's menu button shows the CollectionMenu dialog fragment once the main looper is
        // idle.
        menuOf(rows, "Trips").performClick();
        PhoneHost.idle();
        ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("CollectionMenu")).getDialog()
                .findViewById(R.id.collection_menu_edit).performClick();
        answer(list, "Edit_Collection", "Road trips");
        PhoneHost.runRequestedSyncs();
        // trips is the server's own object, so the rename is visible on it without another lookup.
        assertEquals("Road trips", trips.title);

        // A fresh activity shows the renamed title is read from stored data and not only from the
        // old screen.
        MediaLibraryListActivity again = open("tag_fragment_collections").get();
        RecyclerView shown = (RecyclerView) again.findViewById(R.id.collectionsList);
        assertTrue(synced(() -> texts(shown).contains("Road trips")));
        menuOf(shown, "Road trips").performClick();
        PhoneHost.idle();
        ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("CollectionMenu")).getDialog()
                .findViewById(R.id.collection_menu_delete).performClick();
        PhoneHost.idle();
        // The delete goes ahead only after the Collection_Delete dialog is confirmed.
        ok(again, "Collection_Delete");
        PhoneHost.runRequestedSyncs();
        assertEquals(null, collection("Road trips"));
        // The deleted row must vanish while Favourites stays, so the list was reloaded rather than
        // emptied.
        assertTrue(synced(() -> !texts(shown).contains("Road trips") && texts(shown).contains("Favourites")));
    }

    @Test
    public void addsSelectedMediaToACollectionAndRemovesThem() {
        // Selected items travel as numeric ids, so the video id string must parse as a long.
        Intent add = new Intent(PhoneHost.app(), AddToCollectionActivity.class)
                .putExtra("GOPRO_USER_ID", mUser).putExtra("SELECTED_ITEMS", new long[] {Long.parseLong(mVideoId)});
        AddToCollectionActivity chooser = Robolectric.buildActivity(AddToCollectionActivity.class, add).setup().get();
        RecyclerView rows = (RecyclerView) chooser.findViewById(R.id.collectionsList);
        assertTrue(synced(() -> texts(rows).contains("Favourites")));
        // Tapping a row adds the selected media to that collection.
        rowOf(rows, "Favourites").performClick();
        PhoneHost.runRequestedSyncs();
        CloudStore.Collection favourites = collection("Favourites");
        // Favourites already holds the photo, and the video is appended after it.
        assertEquals(Arrays.asList(mPhotoId, mVideoId), favourites.mediaIds);

        // After adding, the chooser starts a list of the collection's contents, which is built
        // from that intent.
        Intent opened = shadowOf(chooser).getNextStartedActivity();
        MediaLibraryListActivity inCollection = Robolectric.buildActivity(MediaLibraryListActivity.class, opened).setup().get();
        PhoneHost.runRequestedSyncs();
        MediaLibraryCloudMediaFragment library = (MediaLibraryCloudMediaFragment) inCollection.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertTrue(synced(() -> library.getGridView().getCount() == 2));
        // Enters select mode, picks item 0, then removes it through the multi-selection grid's
        // action mode; the cast needs the grid to be a MultiSelectionGridView.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_select));
        shadowOf(library.getGridView()).performItemClick(0);
        MultiSelectionGridView selecting = (MultiSelectionGridView) library.getGridView();
        selecting.onActionItemClicked(selecting.getActionMode(), new RoboMenuItem(R.id.menu_item_remove));
        PhoneHost.idle();
        ok(inCollection, "Remove_Media_Dialog");
        PhoneHost.runRequestedSyncs();
        // One of the two media is removed; which one depends on the grid order.
        assertEquals(1, favourites.mediaIds.size());
    }

    @Test
    public void aReloadAfterATurnKeepsTheItemsPickedSince() {
        // Opens the all-media view by the key of its collection type.
        ActivityController<MediaLibraryListActivity> opened = open(CloudMediaCollectionType.ALL_MEDIA.getKey());
        MediaLibraryCloudMediaFragment library = (MediaLibraryCloudMediaFragment) opened.get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertTrue(synced(() -> library.getGridView().getCount() == 2));
        library.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_select));
        shadowOf(library.getGridView()).performItemClick(0);
        // the phone is turned, then the other item is picked instead, and a sync reloads the grid
        GridView grid = ((MediaLibraryCloudMediaFragment) opened.recreate().get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getGridView();
        assertTrue(synced(() -> grid.getCount() == 2));
        // Tapping item 0 again clears it and tapping item 1 picks it, so only item 1 is picked
        // before the reload.
        shadowOf(grid).performItemClick(0);
        shadowOf(grid).performItemClick(1);
        ContentResolver.requestSync(mAccount, SyncAdapter.AUTHORITY,
                ContentResolver.getPeriodicSyncs(mAccount, SyncAdapter.AUTHORITY).get(0).extras);
        PhoneHost.runRequestedSyncs();
        PhoneHost.idle();
        // After the sync reloads the grid, the pick made since the rebuild must survive rather
        // than the one from before it.
        assertEquals(Arrays.asList(false, true), Arrays.asList(grid.isItemChecked(0), grid.isItemChecked(1)));
    }

    /** Waits for the condition while running the syncs the app requests meanwhile. */
    private static boolean synced(java.util.function.BooleanSupplier condition) {
        // Each poll runs pending syncs first, since screens request new syncs while loading;
        // returns false if the condition is not met within 5000 ms.
        return PhoneHost.waitFor(() -> {
            PhoneHost.runRequestedSyncs();
            return condition.getAsBoolean();
        }, 5000);
    }

    private static ActivityController<MediaLibraryListActivity> open(String tag) {
        // The extra names which fragment the list activity adds.
        Intent intent = new Intent(PhoneHost.app(), MediaLibraryListActivity.class).putExtra("extra_key_for_fragment_to_add", tag);
        ActivityController<MediaLibraryListActivity> list = Robolectric.buildActivity(MediaLibraryListActivity.class, intent).setup();
        // Runs the syncs the screen requested while starting, before the caller looks at it.
        PhoneHost.runRequestedSyncs();
        return list;
    }

    /**
     * Linear search for an exact title; returns the first match or null, which the delete check
     * relies on.
     */
    private CloudStore.Collection collection(String title) {
        for (CloudStore.Collection c : mStore.collections.values())
            if (c.title.equals(title))
                return c;
        return null;
    }

    /** Types the name into the add/edit dialog of that tag and presses its OK button. */
    private static void answer(FragmentActivity activity, String tag, String name) {
        // Idles first so the dialog fragment has been added and can be found by its tag.
        PhoneHost.idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((TextView) dialog.findViewById(R.id.item_added)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
    }

    private static void ok(FragmentActivity activity, String tag) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
    }

    /**
     * Collects the text of every TextView in the subtree depth first, each view before its
     * children.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static View rowOf(RecyclerView rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++)
            if (texts(rows.getChildAt(i)).contains(title))
                return rows.getChildAt(i);
        // Fails the test when no attached row shows the title.
        throw new AssertionError("no row " + title);
    }

    private static View menuOf(RecyclerView rows, String title) {
        // Goes through the ViewHolder to find the collectionMenu button inside that row's item
        // view.
        RecyclerView.ViewHolder holder = rows.getChildViewHolder(rowOf(rows, title));
        return holder.itemView.findViewById(R.id.collectionMenu);
    }
}
