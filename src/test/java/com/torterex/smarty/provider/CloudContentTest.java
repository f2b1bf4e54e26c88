/*
 * Checks how CloudContent keeps scheduled gets and posts, and how local edits are held as
 * transaction data until a sync sends them. setUp signs in, runs the daily sync once so that the
 * cache holds the seed media, and takes the seeded photo and video from the store. mHelper then
 * reads the queues that the tests fill through the content resolver and CloudMediaGateway. The
 * final runRequestedSyncs call in each test is what turns queued items into cloud calls.
 */
package com.torterex.smarty.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;

import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.testing.CloudSession;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** CloudContent's scheduled gets and posts, and the transaction flags its edits carry to the sync. */
@RunWith(RobolectricTestRunner.class)
public class CloudContentTest {
    private CloudStandIn mCloud;
    private CloudStore mStore;
    private String mUser;
    private CloudStore.Medium mPhoto;
    private CloudStore.Medium mVideo;
    private CloudSyncHelper mHelper;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        mStore = mCloud.store();
        Account account = CloudSession.signIn();
        mUser = mStore.accountByEmail(CloudSession.DEMO_EMAIL).id;
        // The seed holds one photo and one other medium; anything that is not a photo is taken as
        // the video.
        for (CloudStore.Medium m : mStore.media.values()) {
            if ("Photo".equals(m.type))
                mPhoto = m;
            else
                mVideo = m;
        }
        // Runs the daily sync once at once, using its extras, so the cache is filled before each
        // test.
        ContentResolver.requestSync(account, SyncAdapter.AUTHORITY,
                ContentResolver.getPeriodicSyncs(account, SyncAdapter.AUTHORITY).get(0).extras);
        PhoneHost.runRequestedSyncs();
        mHelper = new CloudSyncHelper(PhoneHost.app());
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void aScheduledGetIsKeptOncePerUserAndEndpointWithTheNewestParams() {
        ContentResolver resolver = PhoneHost.app().getContentResolver();
        // Querying with the refresh parameter schedules a media get for the user; the second query
        // with "false" replaces the first instead of adding a second entry.
        resolver.query(CloudColumns.MediaColumns.getMediaForUserUri(mUser).buildUpon()
                .appendQueryParameter("refresh_all_media", "true").build(), null, null, null, null).close();
        resolver.query(CloudColumns.MediaColumns.getMediaForUserUri(mUser).buildUpon()
                .appendQueryParameter("refresh_all_media", "false").build(), null, null, null, null).close();
        // With false, collections are only read and no get is scheduled, while verticals are still
        // scheduled.
        new CloudMediaGateway(PhoneHost.app()).getCollections(mUser, false);
        new CloudMediaGateway(PhoneHost.app()).getVerticals(false);

        HashMap<SyncAdapter.CloudEndpointFlags, CloudSyncHelper.XactData<HashMap<String, String>>> gets = mHelper.getScheduledGets(mUser);
        assertEquals("false", gets.get(SyncAdapter.CloudEndpointFlags.GetMedia).getData().get("refresh_all_media"));
        assertFalse(gets.containsKey(SyncAdapter.CloudEndpointFlags.GetCollections));
        assertTrue(gets.containsKey(SyncAdapter.CloudEndpointFlags.GetVerticals));
        // Verticals are not tied to a user, so the scheduled get is also seen for another user id.
        assertTrue(mHelper.getScheduledGets("someone-else").containsKey(SyncAdapter.CloudEndpointFlags.GetVerticals));
        assertEquals(1, mHelper.getScheduledGet(mUser, SyncAdapter.CloudEndpointFlags.GetMedia).size());
    }

    @Test
    public void aPostGoesUpOnceAndIsDroppedWhenPublishedOrRefused() {
        CloudMediaGateway gateway = new CloudMediaGateway(PhoneHost.app());
        gateway.postMediaToProfile(mUser, Long.parseLong(mPhoto.id));
        // The queued post carries the media cloud id as its data.
        assertEquals(mPhoto.id, posts().get(0).getData().get("media_cloud_id"));
        PhoneHost.runRequestedSyncs();
        assertEquals(1, mStore.shares.size());
        // A sent post is taken off the queue.
        assertTrue(posts().isEmpty());

        gateway.postMediaToProfile(mUser, Long.parseLong(mPhoto.id));
        mVideo.available = false;
        // The photo is already published and the video is made unavailable; both posts are dropped
        // without a new share.
        gateway.postMediaToProfile(mUser, Long.parseLong(mVideo.id));
        PhoneHost.runRequestedSyncs();
        assertEquals(1, mStore.shares.size());
        assertTrue(posts().isEmpty());
    }

    @Test
    public void editsCollectTheirFieldsUntilTheSyncSendsThem() {
        // Built with false; these edits are queued here and sent later by the sync that
        // getCollections requests below.
        CloudMediaGateway quiet = new CloudMediaGateway(PhoneHost.app(), false);
        long photo = Long.parseLong(mPhoto.id);
        ContentValues title = new ContentValues();
        title.put("title", "Pier");
        quiet.updateMedia(mUser, photo, title);
        ContentValues description = new ContentValues();
        description.put("description", "Low tide");
        quiet.updateMedia(mUser, photo, description);
        // The two updates to one photo merge into one transaction whose fields are read back as
        // description then title.
        assertEquals(Arrays.asList("description", "title"), Arrays.asList(mHelper.getXactFieldsForMediaByCloudId(mUser, photo)));

        CloudMediaCollection created = quiet.createCollection(mUser, new CloudMediaCollection(0L, mUser, "Draft"));
        // A collection made locally gets a negative cloud id until the sync creates it on the
        // cloud.
        assertTrue(created.getCloudId() < 0);
        quiet.updateCollection(mUser, created.getCloudId(), "Summer");
        // Renaming the still-unsent collection leaves it with request state 1 as the helper
        // reports it.
        assertEquals(1, mHelper.getRequestStateOfCollection(mUser, created.getCloudId()));

        // Requesting collections with refresh starts the sync that also sends the pending media
        // edits and the new collection.
        new CloudMediaGateway(PhoneHost.app()).getCollections(mUser, true);
        PhoneHost.runRequestedSyncs();
        assertEquals("Pier", mPhoto.title);
        assertEquals("Low tide", mPhoto.description);
        // No media row for this user is left in request state 2 once the edits are sent.
        assertTrue(mHelper.getMediaByRequest(mUser, 2).isEmpty());
        assertEquals(1, mStore.collections.values().stream().filter(c -> c.title.equals("Summer")).count());
        // The local collection's negative id has been replaced by a positive cloud id, like every
        // other collection.
        assertTrue(new CloudMediaGateway(PhoneHost.app()).getCollections(mUser).stream().allMatch(c -> c.getCloudId() > 0));
    }

    private List<CloudSyncHelper.XactData<HashMap<String, String>>> posts() {
        return mHelper.getScheduledPosts(mUser, null, null);
    }
}
