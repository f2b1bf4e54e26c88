package com.torterex.smarty.domain.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.PeriodicSync;

import com.torterex.cloud.adapter.mediaService.model.CloudMediaCollection;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.cloud.CloudMediaHilightTag;
import com.torterex.smarty.testing.CloudSession;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;
import java.util.List;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** The sync service's adapter fills CloudContent from the cloud and sends pending posts. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {
    private CloudStandIn mCloud;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void dailySyncFetchesEveryPageAndTheScheduledGetsThenSendsAPost() {
        CloudStore store = mCloud.store();
        String user = store.accountByEmail(CloudSession.DEMO_EMAIL).id;
        // Adds 35 available photos, one minute apart, so the sync has more than the seed media to
        // fetch.
        for (int i = 0; i < 35; i++) {
            CloudStore.Medium m = store.addMedium(user, "Photo", "GOPR1" + i + ".JPG");
            m.capturedAt = new Date(1420070400000L + i * 60000L);
            m.available = true;
        }
        CloudStore.Medium video = store.media.values().stream().filter(m -> "Video".equals(m.type)).findFirst().get();
        Account account = CloudSession.signIn();

        List<PeriodicSync> daily = ContentResolver.getPeriodicSyncs(account, SyncAdapter.AUTHORITY);
        // The periodic sync set up at sign-in runs every 86400 seconds, one day; its extras are
        // reused below to request the same daily sync at once.
        assertEquals(86400, daily.get(0).period);
        ContentResolver.requestSync(account, SyncAdapter.AUTHORITY, daily.get(0).extras);
        PhoneHost.runRequestedSyncs();
        CloudMediaGateway gateway = new CloudMediaGateway(PhoneHost.app());
        // 35 added plus the 2 seeded media gives 37 cached rows, so every page of the list was
        // fetched.
        assertEquals(37, gateway.getCloudMedia(user).size());

        // the cloud's tokens expire: the sync's threads refresh the token and bring the cloud's change
        store.expireAccessTokens();
        // One more medium, 38 in all, shows that the sync with a refreshed token still fetched
        // data.
        store.addMedium(user, "Photo", "GOPR2000.JPG").available = true;
        ContentResolver.requestSync(account, SyncAdapter.AUTHORITY, daily.get(0).extras);
        PhoneHost.runRequestedSyncs();
        assertEquals(38, gateway.getCloudMedia(user).size());
        // The token now held by the account is one that the cloud knows, which shows that the
        // refresh stored a new token.
        assertNotNull(store.userForAccess(AccountManager.get(PhoneHost.app()).peekAuthToken(account, "accessToken")));

        gateway.getCollections(user, true);
        gateway.getVerticals(true);
        gateway.getProducts(true);
        // Passing true schedules each get; none runs until the sync is run below, and passing
        // false then reads the cache only.
        gateway.getHilightTagsForMedia(user, Long.parseLong(video.id), true);
        PhoneHost.runRequestedSyncs();
        List<CloudMediaCollection> collections = gateway.getCollections(user);
        assertEquals("Favourites", collections.get(0).getTitle());
        assertEquals(1, collections.get(0).getMediaCloudIds().size());
        List<CloudMediaHilightTag> tags = gateway.getHilightTagsForMedia(user, Long.parseLong(video.id), false);
        // The first highlight tag of the seeded video is at 3000.
        assertEquals(3000, tags.get(0).getTime());
        assertEquals(6, gateway.getVerticals(false).size());
        assertEquals(4, gateway.getProducts(false).size());

        gateway.postMediaToProfile(user, Long.parseLong(video.id));
        PhoneHost.runRequestedSyncs();
        // After the sync sends the post, the cloud records a share for the video and marks it
        // published.
        assertEquals(video.id, store.shares.get(0).mediaId);
        assertEquals("published", video.publishState);
    }
}
