/*
 * Checks ChannelsServiceAdapter against a CloudStandIn server on port 8090 whose store supplies
 * the expected titles and date; one test reads the photo and video playlists, the other stops the
 * server first and expects a failed result.
 */
package com.torterex.cloud.adapter.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.torterex.cloud.adapter.CloudResponse;
import com.torterex.cloud.adapter.channels.model.ChannelsMedia;
import com.torterex.cloud.adapter.channels.model.ChannelsPlaylist;
import com.torterex.cloud.domain.ResultKind;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import standin.cloud.CloudStandIn;

/** The media-of-the-day playlists of the channels feed, as the MOD sync reads them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsServiceAdapterTest {
    private CloudStandIn mCloud;

    @Before
    public void setUp() throws Exception {
        mCloud = new CloudStandIn(false, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void playlistsGiveTheirMediumWithTheFourPreviewSizes() {
        ChannelsServiceAdapter adapter = new ChannelsServiceAdapter();
        CloudResponse<ChannelsPlaylist> pod = adapter.getPhotoOfTheDayPlaylist();
        assertEquals(ResultKind.Success, pod.getResult());
        assertEquals("Photo of the Day", pod.getData().get(0).getTitle());
        ChannelsMedia photo = pod.getData().get(0).getMedia().get(0);
        assertEquals(mCloud.store().podTitle, photo.getTitle());
        // The expected day is the store date in UTC, while the parsed date is formatted in the
        // default time zone, so both must name the same calendar day.
        SimpleDateFormat utcDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        utcDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(utcDay.format(mCloud.store().modDate),
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(photo.getPublishedDate()));
        Set<String> sizes = new HashSet<>();
        for (ChannelsMedia.PreviewImage image : photo.getPreviewImages()) {
            // The size is the URL text after "size=", which the + 5 skips; e.g. ...?size=xl gives
            // xl.
            String size = image.getUrl().substring(image.getUrl().indexOf("size=") + 5);
            sizes.add(size);
            // Only m is 160 by 120; every other size is 320 by 240.
            assertEquals(size.equals("m") ? 160 : 320, image.getWidth());
            assertEquals(size.equals("m") ? 120 : 240, image.getHeight());
        }
        // A set of names: repeated sizes would collapse, so this checks which sizes appear, not
        // how many images there are.
        assertEquals(new HashSet<>(Arrays.asList("full", "m", "l", "xl")), sizes);

        ChannelsMedia video = adapter.getVideoOfTheDayPlaylist().getData().get(0).getMedia().get(0);
        assertEquals(mCloud.store().vodTitle, video.getTitle());
    }

    @Test
    public void anUnreachableFeedGivesAFailedResponse() {
        // With the server down the call must still return a response, only not a Success one; no
        // particular failure kind is required.
        mCloud.stop();
        assertNotEquals(ResultKind.Success, new ChannelsServiceAdapter().getPhotoOfTheDayPlaylist().getResult());
    }
}
