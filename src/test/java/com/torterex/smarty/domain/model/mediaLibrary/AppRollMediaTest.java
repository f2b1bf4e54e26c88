package com.torterex.smarty.domain.model.mediaLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The name a copy from the camera gets on the phone, which the app roll reads its session and resolution back from. */
@RunWith(RobolectricTestRunner.class)
public class AppRollMediaTest {

    @Test
    public void aCopyIsNamedByCameraFileSessionAndResolution() {
        // a low-resolution video copy is the camera's .lrv, kept as an .MP4
        assertEquals("GOPR0002_1797_low.MP4", AppRollMedia.createFileId("GOPR0002.lrv", "1797", Thumbnail.MODE_RESOLUTION_LOW, 2));
        assertEquals("GOPR0001_1797_high.JPG", AppRollMedia.createFileId("GOPR0001.JPG", "1797", Thumbnail.MODE_RESOLUTION_HIGH, 1));
        assertEquals("G0010002_1797_high.MP4", AppRollMedia.createFileId("G0010002", "1797", Thumbnail.MODE_RESOLUTION_HIGH, 2));
        assertEquals("G0010002_1797_low.JPG", AppRollMedia.createFileId("G0010002", "1797", Thumbnail.MODE_RESOLUTION_LOW, 3));
        assertArrayEquals(new String[] {"GOPR0002", "1797", "low", ".MP4"}, AppRollMedia.parseFileId("GOPR0002_1797_low.MP4"));
    }
}
