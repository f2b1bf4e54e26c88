/*
 * Feeds the media list parser JSON text as a UTF-8 stream and checks the CameraMedia items it
 * yields: one group entry expanded into a file per present number, and videos and photos with
 * their ids, types, low-res copies, dates and card id.
 */
package com.torterex.wsdk.domain.appRoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The camera's media list as the app reads it: groups expanded around their missing numbers, videos and their low-res copies. */
@RunWith(RobolectricTestRunner.class)
public class MediaListParserTest {

    /**
     * The mapper returns each item unchanged, so the response holds the CameraMedia objects
     * exactly as the parser built them.
     */
    private static MediaResponse<CameraMedia> parse(String json) {
        return new MediaListParser<CameraMedia>().parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                media -> media);
    }

    @Test
    public void expandsAGroupAroundItsMissingNumbers() {
        // Group 7 spans numbers 9 to 12, and 10 is listed under m. The value 40 lies outside that
        // span. The test expects files 9, 11 and 12, each sharing the entry's group, folder and
        // type.
        MediaResponse<CameraMedia> r = parse("{\"id\":\"card-1\",\"media\":[{\"d\":\"101GOPRO\",\"fs\":["
                + "{\"n\":\"G0070009.JPG\",\"g\":\"7\",\"b\":\"9\",\"l\":\"12\",\"m\":[\"10\",\"40\"],\"s\":\"900\",\"t\":\"t\"}]}]}");
        assertEquals("card-1", r.getSdCardGuid());
        List<String> paths = new ArrayList<>();
        for (CameraMedia m : r.getData()) {
            paths.add(m.getFilePathOnCamera());
            assertEquals(7, m.getGroupId());
            assertEquals(101, m.getFolderId());
            assertEquals(4, m.getType());
            // the low-res estimate covers the whole numbered range, missing numbers included
            assertEquals(4 * MediaListParserBase.SIZE_LOW_RES, m.getLowResFileSize());
        }
        assertEquals(List.of("/101GOPRO/G0070009.JPG", "/101GOPRO/G0070011.JPG", "/101GOPRO/G0070012.JPG"), paths);
        // Index 1 is the first file after the gap: 9 comes first, 10 is skipped, so the next is
        // 11.
        assertEquals(11, r.getData().get(1).getFileId());
    }

    @Test
    public void readsVideosAndWhetherTheyHaveALowResCopy() {
        // keys the app doesn't know, of any kind, are passed over
        MediaResponse<CameraMedia> r = parse("{\"media\":[{\"d\":\"100GOPRO\",\"x\":[1],\"fs\":["
                + "{\"n\":\"GOPR0002.MP4\",\"mod\":\"1450000000\",\"s\":\"9308\",\"ls\":\"3315\",\"x\":true},"
                + "{\"n\":\"GP010002.MP4\",\"s\":\"10918\",\"ls\":\"-1\"},"
                + "{\"n\":\"GOPR0003.JPG\",\"s\":\"20000\"}]}],\"x\":{\"y\":null}}");
        CameraMedia video = r.getData().get(0);
        assertTrue(video.isVideo());
        assertEquals(2, video.getType());
        assertEquals(2, video.getFileId());
        // The file id 2 comes from the number in GOPR0002. The lrv path keeps the folder but has
        // no leading slash, unlike getFilePathOnCamera.
        assertEquals("100GOPRO/GOPR0002.lrv", video.getLowResVideoPath());
        assertEquals(3315, video.getLowResFileSize());
        assertEquals(1450000000L, video.getCreated());
        // An ls of -1 reports the video as having no low-res copy.
        assertFalse(r.getData().get(1).hasLrv());
        CameraMedia photo = r.getData().get(2);
        assertFalse(photo.isVideo());
        assertEquals(1, photo.getType());
        // A photo with no ls gets one SIZE_LOW_RES as its estimate, the unit that the four-number
        // group multiplies by four.
        assertEquals(MediaListParserBase.SIZE_LOW_RES, photo.getLowResFileSize());
        // With no id key, the card guid comes back as an empty string.
        assertEquals("", r.getSdCardGuid());
    }
}
