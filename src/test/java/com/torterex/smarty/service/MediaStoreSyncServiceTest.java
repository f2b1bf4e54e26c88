/*
 * Tests MediaStoreSyncService, which copies the app's MediaStore photos and videos into the
 * app-roll tables. setUp adds four files through PhoneHost.putMedia, one with burst metadata and
 * one holding an image under a video name. It also adds a photo in another folder, scanned into
 * MediaStore, which must stay out of the app roll. sync runs the service once and waits for it to
 * stop itself, and rows reads a table back keyed by file name. The later tests delete MediaStore
 * rows between two syncs and check that the app roll keeps those rows but sets xact_flag on them.
 */
package com.torterex.smarty.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.testing.MediaScannerStandIn;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/** The app roll's mirror of the app's MediaStore items. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreSyncServiceTest {
    /**
     * Metadata stored with the burst photo; the first test reads folder_id 100, group_id 1, mtype
     * 3 as media_type, and session_id 15 back from its app-roll row.
     */
    private static final String BURST = "{\"folder_id\":100,\"group_id\":1,\"mtype\":3,\"session_id\":\"15\"}";

    private static byte[] camera(String name) throws Exception {
        // Source files come from the camera's DCIM/100GOPRO folder under
        // stubs/server/camera-media.
        return Files.readAllBytes(Paths.get("stubs/server/camera-media/DCIM/100GOPRO", name));
    }

    private static void sync() {
        // onStartCommand is called directly on a created service with start id 1; the work
        // finishes asynchronously, so waiting up to 10 seconds for stopSelf marks the end of the
        // sync.
        MediaStoreSyncService service = Robolectric.buildService(MediaStoreSyncService.class).create().get();
        service.onStartCommand(new Intent(), 0, 1);
        assertTrue(PhoneHost.waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000));
    }

    /** The app roll rows of a table by file name, as column-to-value maps. */
    private static Map<String, ContentValues> rows(Uri table) {
        // Rows with the same file name overwrite each other, so the map keeps the last one read.
        Map<String, ContentValues> rows = new HashMap<>();
        try (Cursor c = PhoneHost.app().getContentResolver().query(table, null, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                // Copies every column and keeps null values, so getAsInteger on an unset xact_flag
                // returns null rather than 0.
                android.database.DatabaseUtils.cursorRowToContentValues(c, v);
                rows.put(new File(v.getAsString("_data")).getName(), v);
            }
        }
        return rows;
    }

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        PhoneHost.putMedia("G0010001_15_high.JPG", camera("G0010001.JPG"), BURST);
        PhoneHost.putMedia("GOPR0002_15_high.MP4", camera("GOPR0002.MP4"), null);
        PhoneHost.putMedia("GP010002_15_high.MP4", camera("GP010002.MP4"), null);
        // a file named as a video that the phone cannot decode
        PhoneHost.putMedia("GOPR0003_15_high.MP4", camera("GOPR0003.JPG"), null);
        // the phone's own camera app's photo, outside the app's folder
        File other = new File(PhoneHost.appAlbumDir().getParentFile().getParentFile(), "Camera/IMG_1.JPG");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), camera("GOPR0001.JPG"));
        // Scanned straight into MediaStore, so the sync sees an item the app did not place.
        MediaScannerStandIn.scan(other, "image/jpeg");
    }

    @Test
    public void mirrorsTheAppsItemsWithTheirAlbumMetadataAndPlayability() {
        sync();
        Map<String, ContentValues> images = rows(GoProColumns.AppRoll.Images.URI_APP_ROLL_IMAGES);
        // Only the burst photo counts; the camera app's IMG_1.JPG is left out.
        assertEquals(1, images.size());
        ContentValues burst = images.get("G0010001_15_high.JPG");
        // Each BURST field lands in its own column, and the row also carries the album name
        // Smarty.
        assertEquals("Smarty", burst.getAsString("album_name"));
        assertEquals(100, (int) burst.getAsInteger("folder_id"));
        assertEquals(1, (int) burst.getAsInteger("group_id"));
        assertEquals(3, (int) burst.getAsInteger("media_type"));
        assertEquals("15", burst.getAsString("session_id"));

        Map<String, ContentValues> videos = rows(GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO);
        // All three files named as videos get rows, including the one whose bytes are a JPEG.
        assertEquals(3, videos.size());
        // The GOPR0002 row gets a duration of 1500; playable_flag is 1 for the two real videos and
        // 0 for GOPR0003.
        assertEquals(1500, (long) videos.get("GOPR0002_15_high.MP4").getAsLong("duration"));
        assertEquals(1, (int) videos.get("GOPR0002_15_high.MP4").getAsInteger("playable_flag"));
        assertEquals(1, (int) videos.get("GP010002_15_high.MP4").getAsInteger("playable_flag"));
        assertEquals(0, (int) videos.get("GOPR0003_15_high.MP4").getAsInteger("playable_flag"));
    }

    @Test
    public void marksTheRowsWhoseMediaStoreItemIsGone() throws Exception {
        sync();
        // Removes only GP010002's video row from MediaStore before the second sync.
        PhoneHost.app().getContentResolver().delete(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "_data LIKE ?", new String[] {"%GP010002%"});
        sync();
        Map<String, ContentValues> videos = rows(GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO);
        // The second sync keeps the removed item's row and sets its xact_flag to 1, while rows
        // whose item remains keep it null.
        assertEquals(1, (int) videos.get("GP010002_15_high.MP4").getAsInteger("xact_flag"));
        assertEquals(null, videos.get("GOPR0002_15_high.MP4").getAsInteger("xact_flag"));
    }

    @Test
    public void aGoneItemBeforeATwoDigitIdLeavesTheLaterItemsAlone() throws Exception {
        // ids 1 to 5 are taken; these five videos get ids 6 to 10
        for (int i = 6; i <= 10; i++) {
            // Each new video reuses the GOPR0002 bytes under its own GOPR number.
            PhoneHost.putMedia(String.format("GOPR%04d_15_high.MP4", i), camera("GOPR0002.MP4"), null);
        }
        sync();
        PhoneHost.app().getContentResolver().delete(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "_data LIKE ?", new String[] {"%GOPR0009%"});
        sync();
        try (Cursor c = PhoneHost.app().getContentResolver().query(GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO, null, null, null, null)) {
            // Eight rows remain, three from setUp and five new ones, the removed one included.
            assertEquals(8, c.getCount());
        }
        Map<String, ContentValues> videos = rows(GoProColumns.AppRoll.Video.URI_APP_ROLL_VIDEO);
        // GOPR0010 has id 10, right after the removed id 9; as text "10" sorts before "9", so a
        // null flag here shows the mark fell on id 9 alone.
        assertEquals(1, (int) videos.get("GOPR0009_15_high.MP4").getAsInteger("xact_flag"));
        assertEquals(null, videos.get("GOPR0010_15_high.MP4").getAsInteger("xact_flag"));
    }
}
