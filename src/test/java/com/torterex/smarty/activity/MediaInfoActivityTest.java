/*
 * Drives the cloud info screen and the cloud detail screen against a CloudStandIn server on port
 * 8090, then checks each change in two places. The first is the server's own store, reached
 * through the CloudStore.Medium record. The second is the gateway, which reads the media back over
 * the server API. setUp signs in, picks the store's first Photo, and runs one sync so the phone's
 * tables hold the cloud media before any screen opens. detail builds a detail screen for that
 * photo in a chosen collection. pick follows a picker activity that the info screen started for a
 * result and delivers that result back.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudPublishingState;
import com.torterex.smarty.R;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.cloud.CloudMediaCollectionType;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.testing.CloudSession;
import com.torterex.smarty.testing.PhoneGeocoder;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** The info screen and its pickers, delete, undelete and publish, through the cloud and back. */
@RunWith(RobolectricTestRunner.class)
public class MediaInfoActivityTest {
    private CloudStandIn mCloud;
    /**
     * The store record of the first Photo medium; the tests read its fields directly to see what
     * reached the server.
     */
    private CloudStore.Medium mPhoto;
    /**
     * The signed-in account's server-side id, which the gateway needs to look media up.
     */
    private String mUser;
    private CloudMediaGateway mGateway;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        Account account = CloudSession.signIn();
        mUser = mCloud.store().accountByEmail(CloudSession.DEMO_EMAIL).id;
        mPhoto = mCloud.store().media.values().stream().filter(m -> "Photo".equals(m.type)).findFirst().get();
        // Requests a sync with the extras of the account's first periodic sync, then runs it, so
        // the detail screens have synced rows to page through.
        ContentResolver.requestSync(account, SyncAdapter.AUTHORITY,
                ContentResolver.getPeriodicSyncs(account, SyncAdapter.AUTHORITY).get(0).extras);
        PhoneHost.runRequestedSyncs();
        mGateway = new CloudMediaGateway(PhoneHost.app());
    }

    @After
    public void tearDown() {
        // Stops the server so the next test can start another one on the same port.
        mCloud.stop();
    }

    @Test
    public void infoScreenSavesTitleDescriptionDatePlaceActivityAndGear() {
        CloudMediaDetailActivity detail = detail(CloudMediaCollectionType.ALL_MEDIA);
        shadowOf(detail).clickMenuItem(R.id.menu_item_info);
        Intent infoIntent = shadowOf(detail).getNextStartedActivity();
        // The controller is kept rather than just its activity, because the test later pauses the
        // screen through it.
        ActivityController<MediaInfoActivity> info = Robolectric.buildActivity(MediaInfoActivity.class, infoIntent).setup();
        MediaInfoActivity screen = info.get();
        assertEquals("Harbour", ((TextView) screen.findViewById(R.id.title_name_entry)).getText().toString());
        ((TextView) screen.findViewById(R.id.title_name_entry)).setText("Harbour at dawn");
        ((TextView) screen.findViewById(R.id.caption_name_entry)).setText("Fog over the water");
        screen.findViewById(R.id.date_taken_entry).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from zero, so JUNE here is month index 5.
        date.updateDate(2015, Calendar.JUNE, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever sync the date change requested, before the place is edited.
        PhoneHost.runRequestedSyncs();

        PhoneGeocoder.knowPlaces("Half Moon Bay, CA, USA", "Moss Landing, CA, USA");
        AutoCompleteTextView place = (AutoCompleteTextView) screen.findViewById(R.id.location_name_entry);
        place.setText("Half Moon");
        // Of the two known places only one contains "Half Moon", so the adapter offering exactly
        // one suggestion shows the geocoder was queried.
        assertTrue(PhoneHost.waitFor(() -> place.getAdapter().getCount() == 1, 5000));
        place.showDropDown();
        PhoneHost.idle();
        ((ListPopupWindow) ReflectionHelpers.getField(place, "mPopup")).performItemClick(0);

        screen.findViewById(R.id.activity_name_entry).performClick();
        PhoneHost.runRequestedSyncs();
        // The activity picker is expected under request code 100. The row with item id 2 is Surf,
        // and the loop searches for it because it may not sit at position 2.
        pick(screen, RecreationPickerActivity.class, 100, picker -> {
            ListView list = picker.findViewById(R.id.activity_list);
            assertTrue(PhoneHost.waitFor(() -> list.getCount() == 6, 5000));
            int surf = -1;
            for (int i = 0; i < list.getCount(); i++)
                if (list.getItemIdAtPosition(i) == 2)
                    surf = i;
            shadowOf(list).performItemClick(surf);
        });
        assertEquals("Surf", ((TextView) screen.findViewById(R.id.activity_name_entry)).getText().toString());

        screen.findViewById(R.id.gear_used_entry).performClick();
        // The gear picker uses request code 200. Checking grid positions 0 and 2 selects two
        // products, and Done returns them.
        pick(screen, ProductPickerActivity.class, 200, picker -> {
            GridView grid = picker.findViewById(R.id.gear_grid);
            assertTrue(PhoneHost.waitFor(() -> grid.getCount() == 4, 5000));
            grid.setItemChecked(0, true);
            grid.setItemChecked(2, true);
            picker.findViewById(R.id.btn_done).performClick();
        });
        info.pause();
        // The server checks below follow this pause and sync, so this order is what makes the
        // edits visible remotely.
        PhoneHost.runRequestedSyncs();

        assertEquals("Harbour at dawn", mPhoto.title);
        assertEquals("Fog over the water", mPhoto.description);
        // The picked activity id 2 is stored on the server as the verticals string "2".
        assertEquals("2", mPhoto.verticals);
        assertEquals("Half Moon Bay, CA, USA", mPhoto.locationName);
        CloudMedia back = mGateway.getCloudMedia(mUser, Long.parseLong(mPhoto.id));
        assertEquals("Harbour at dawn", back.getTitle());
        assertEquals(2, back.getActivityId());
        assertEquals(2, back.getGearIds().size());
        // The server keeps gear as a comma-joined string, so the two ids read back must join to
        // exactly that text in the same order.
        assertEquals(mPhoto.products, back.getGearIds().get(0) + "," + back.getGearIds().get(1));
        Calendar captured = Calendar.getInstance();
        captured.setTime(mPhoto.capturedAt);
        // Packs year, zero-based month and day into one number so a single assert covers all
        // three. For 20 June 2015 that is 20150000 + 500 + 20 = 20150520. Time of day is ignored.
        assertEquals(2015 * 10000 + Calendar.JUNE * 100 + 20,
                captured.get(Calendar.YEAR) * 10000 + captured.get(Calendar.MONTH) * 100 + captured.get(Calendar.DAY_OF_MONTH));
        assertEquals(mPhoto.capturedAt, back.getCaptureDate());
        // A fresh info screen built from the same intent must show the saved date, formatted with
        // the default date format.
        MediaInfoActivity again = Robolectric.buildActivity(MediaInfoActivity.class, infoIntent).setup().get();
        assertEquals(DateFormat.getDateInstance().format(mPhoto.capturedAt),
                ((TextView) again.findViewById(R.id.date_taken_entry)).getText().toString());
    }

    @Test
    public void detailDeletesUndeletesAndPublishes() {
        CloudMediaDetailActivity detail = detail(CloudMediaCollectionType.ALL_MEDIA);
        shadowOf(detail).clickMenuItem(R.id.menu_item_publish);
        // Right after the menu click the server reports Publishing; only the sync that follows
        // moves it to Published.
        assertTrue(PhoneHost.waitFor(() -> mGateway.getCloudMedia(mUser, Long.parseLong(mPhoto.id))
                .getPublishingState() == CloudPublishingState.Publishing, 5000));
        PhoneHost.runRequestedSyncs();
        assertEquals("published", mPhoto.publishState);
        assertEquals(CloudPublishingState.Published,
                mGateway.getCloudMedia(mUser, Long.parseLong(mPhoto.id)).getPublishingState());

        shadowOf(detail).clickMenuItem(R.id.menu_item_delete);
        PhoneHost.idle();
        // The delete confirmation is a dialog fragment tagged Media_Delete. The idle before this
        // line lets it attach.
        DialogFragment confirm = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("Media_Delete");
        ((android.app.AlertDialog) confirm.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
        PhoneHost.runRequestedSyncs();
        assertNotNull(mPhoto.deletedAt);
        // On the server a deleted item carries a deletedAt time. The gateway reports it as a date
        // after the epoch.
        assertTrue(mGateway.getCloudMedia(mUser, Long.parseLong(mPhoto.id)).getDeletedAt().getTime() > 0);

        // Undelete is offered on a detail screen opened in the deleted-media collection.
        CloudMediaDetailActivity deleted = detail(CloudMediaCollectionType.DELETED_MEDIA);
        shadowOf(deleted).clickMenuItem(R.id.menu_item_undelete);
        PhoneHost.runRequestedSyncs();
        assertNull(mPhoto.deletedAt);
        // After undelete the store clears deletedAt, and the gateway reads that back as a zero
        // epoch date rather than null.
        assertEquals(0, mGateway.getCloudMedia(mUser, Long.parseLong(mPhoto.id)).getDeletedAt().getTime());
    }

    private CloudMediaDetailActivity detail(CloudMediaCollectionType type) {
        // Opens the detail pager for the test's photo. The screennail id is the store's id parsed
        // to a long, and the collection type chooses which media set the pager loads.
        Intent intent = new Intent(PhoneHost.app(), CloudMediaDetailActivity.class)
                .putExtra("screennail_id", Long.parseLong(mPhoto.id))
                .putExtra("media_type", 1)
                .putExtra("extra_loader_selection", "")
                .putExtra("extra_media_detail_type", type);
        CloudMediaDetailActivity detail = Robolectric.buildActivity(CloudMediaDetailActivity.class, intent).setup().get();
        // Waits until the pager exists and its adapter has at least one page. The wait result is
        // not asserted, so a page that never loads shows up in the caller's later steps.
        PhoneHost.waitFor(() -> detail.findViewById(R.id.pager) != null
                && ((android.support.v4.view.ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount() > 0, 5000);
        return detail;
    }

    /**
     * The step a test performs inside a picker before the picker returns its result.
     */
    private interface Pick {
        void on(Activity picker);
    }

    /** Follows the picker the screen started for that request, picks, and hands its result back. */
    private static void pick(Activity screen, Class<? extends Activity> cls, int request, Pick pick) {
        // Takes the next activity the screen started for a result, checks that it is the expected
        // picker class and request code, and builds that picker from the same intent.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        Activity picker = Robolectric.buildActivity(cls, started.intent).setup().get();
        pick.on(picker);
        // A picker that returned properly is finishing with RESULT_OK. Its result intent is then
        // passed to the screen as the answer to the original request.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }
}
