package com.torterex.smarty.domain.cloud;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.CloudUtil;
import com.torterex.cloud.adapter.mediaService.MediaServiceAdapter;
import com.torterex.cloud.adapter.mediaService.model.CloudMedia;
import com.torterex.cloud.adapter.mediaService.model.CloudMediaType;
import com.torterex.cloud.adapter.mediaService.model.CloudPublishingState;
import com.torterex.smarty.domain.sync.cloud.CloudSyncHelper;
import com.torterex.smarty.testing.CloudSession;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudStore;

/** The media serializer: the cloud's media JSON and dates into CloudMedia, and CloudMedia through the cache. */
@RunWith(RobolectricTestRunner.class)
public class CloudMediaSerializerTest {

    @Test
    public void cloudDatesKeepTheirOffsetAndAMissingOrBadDateIsEpochZero() {
        CloudMedia media = new CloudMedia.Builder().setCaptureDate("2015-06-01 12:00:00 +0200")
                .setDeletedAt("yesterday").build();
        // 12:00 at +0200 is 10:00 UTC, which is 1433152800000 ms since the epoch; the offset is
        // applied rather than dropped.
        assertEquals(1433152800000L, media.getCaptureDate().getTime());
        // An unparsable date such as "yesterday" gives a Date at epoch zero, not null, and so does
        // a null string.
        assertEquals(0L, media.getDeletedAt().getTime());
        assertEquals(0L, new CloudMedia.Builder().setDeletedAt((String) null).build().getDeletedAt().getTime());
        // Written back, the same instant is shown in UTC with a +0000 suffix.
        assertEquals("2015-06-01 10:00:00 +0000", CloudUtil.toUTC(media.getCaptureDate()));
    }

    @Test
    public void aCloudVideoKeepsItsFieldsThroughTheCache() throws Exception {
        PhoneHost.boot();
        CloudStandIn cloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        cloud.start(8090);
        try {
            Account account = CloudSession.signIn();
            CloudStore.Medium video = cloud.store().media.values().stream().filter(m -> "Video".equals(m.type)).findFirst().get();
            // The cloud sends the location as one "latitude,longitude" string and the products as
            // comma-separated ids; the assertions below check that they are split.
            video.location = "37.75,-122.5";
            video.products = "1,3";
            AccountManager accounts = AccountManager.get(PhoneHost.app());
            CloudResponse<CloudMedia> fetched = new MediaServiceAdapter(accounts.peekAuthToken(account, "accessToken"))
                    .getMedia(accounts.getUserData(account, "profileUrlTemplate"));
            // Writes the fetched media into the local cache so the gateway below reads the stored
            // copy, not the network reply.
            new CloudSyncHelper(PhoneHost.app()).insertCloudMedia(fetched.getData());

            CloudMedia back = new CloudMediaGateway(PhoneHost.app()).getCloudMedia(video.userId, Long.parseLong(video.id));
            assertEquals(CloudMediaType.Video, back.getType());
            assertEquals("Ride", back.getTitle());
            assertEquals(12000, back.getDuration());
            assertEquals(video.capturedAt, back.getCaptureDate());
            assertEquals(0L, back.getDeletedAt().getTime());
            assertEquals(37.75f, back.getLatitude(), 0.001f);
            assertEquals(-122.5f, back.getLongitude(), 0.001f);
            assertEquals(2, back.getActivityId());
            assertEquals(Arrays.asList(1L, 3L), back.getGearIds());
            assertEquals(CloudPublishingState.UnPublished, back.getPublishingState());
            assertEquals("http://127.0.0.1:8090/pages/share/" + video.id + ".html?gumi=" + video.gumi, back.getShareUrl());
            assertEquals(2, back.getProxyVideos().size());
            assertEquals("http://127.0.0.1:8090/files/video.mp4", back.getProxyVideos().get(1).getUrl());
        } finally {
            cloud.stop();
        }
    }
}
