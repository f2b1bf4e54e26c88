package com.torterex.smarty.domain.applogic.mediaLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torterex.smarty.domain.model.mediaLibrary.Thumbnail;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.wsdk.domain.appRoll.MediaGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.camera.CameraStandIn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Chaptered videos: which rows are chapters, their numbers, and the names of a chapter's files that gpMediaOp deletes. */
@RunWith(RobolectricTestRunner.class)
public class GoProMediaFacadeTest {
    private CameraStandIn mCamera;
    /**
     * Rows read back from the thumbnails table after the chaptered flags were set, keyed by each
     * row's delete path, such as "100GOPRO/GP010002.MP4".
     */
    private final Map<String, Thumbnail> mRows = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--protocol", "gpcontrol"));
        mCamera.start();
        // the stand-in's list into the thumbnails table, as CameraServiceProcessor fills it
        MediaGateway media = new MediaGateway(PhoneHost.app());
        List<Thumbnail> thumbs = media.fetchMediaList("127.0.0.1", m -> {
            Thumbnail t = Thumbnail.newInstance(m);
            t.setRemoteThumbnailUri(media.getThumbnailUri("127.0.0.1", m.getFilePathOnCamera()));
            t.setRemoteScreennailUri(media.getScreennailUri("127.0.0.1", m.getFilePathOnCamera(), m.isVideo()));
            return t;
        }).getData();
        ThumbnailGateway gateway = new ThumbnailGateway();
        gateway.insertThumbnails(PhoneHost.app(), thumbs);
        // Must follow insertThumbnails: the flags are worked out from rows already in the table,
        // so calling it earlier would leave every row unchaptered.
        gateway.setIsChapteredFlags(PhoneHost.app());
        // Re-reading from the table, rather than reusing thumbs, means the tests see the flags
        // that setIsChapteredFlags stored.
        for (Thumbnail t : gateway.getCameraThumbnails(PhoneHost.app()))
            mRows.put(t.getDeletePath(), t);
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    @Test
    public void chaptersAreTheVideosSharingAFileNumber() {
        // G0010002.JPG, the burst's second picture, shares the number 0002 but is no chapter
        assertTrue(mRows.get("100GOPRO/GOPR0002.MP4").isChaptered());
        assertTrue(mRows.get("100GOPRO/GP010002.MP4").isChaptered());
        assertFalse(mRows.get("100GOPRO/G0010002.JPG").isChaptered());
        assertFalse(mRows.get("100GOPRO/GOPR0001.JPG").isChaptered());
        // The first chapter, named GOPR, is chapter 0; GP01 gives 1; a row that is no chapter gets
        // -1.
        assertEquals(0, GoProMediaFacade.getChapterNumber(mRows.get("100GOPRO/GOPR0002.MP4")));
        assertEquals(1, GoProMediaFacade.getChapterNumber(mRows.get("100GOPRO/GP010002.MP4")));
        assertEquals(-1, GoProMediaFacade.getChapterNumber(mRows.get("100GOPRO/G0010002.JPG")));
    }

    @Test
    public void aChapterIsDeletedFileByFileThroughGpMediaOp() throws Exception {
        Thumbnail chapter = mRows.get("100GOPRO/GP010002.MP4");
        // A chapter's low-res and thumbnail paths keep its folder and name and swap only the
        // extension.
        assertEquals("100GOPRO/GP010002.LRV", GoProMediaFacade.getFilePath(chapter, GoProMediaFacade.VideoFileType.LowRes));
        assertEquals("100GOPRO/GP010002.THM", GoProMediaFacade.getFilePath(chapter, GoProMediaFacade.VideoFileType.Thumbnail));
        assertTrue(GoProMediaFacade.deleteChapter("127.0.0.1", chapter, GoProMediaFacade.VideoFileType.HighRes));
        assertTrue(GoProMediaFacade.deleteChapter("127.0.0.1", chapter, GoProMediaFacade.VideoFileType.LowRes));
        // a later chapter has no .THM of its own: the camera answers status 1
        assertFalse(GoProMediaFacade.deleteChapter("127.0.0.1", chapter, GoProMediaFacade.VideoFileType.Thumbnail));
        assertFalse(mCamera.getMediaFiles().contains("100GOPRO/GP010002.MP4"));
        assertFalse(mCamera.getMediaRoot().resolve("100GOPRO/GP010002.LRV").toFile().exists());
        // Traced: folder 100, file 7 padded to four digits as 0007, total count 3, and chapters 2
        // and 3 joined by a comma.
        assertEquals("/gp/gpMediaOp?p=delcv&fd=100&fn=0007&tc=3&c=2,3",
                GoProMediaFacade.getDeleteChaptersUrlPath(100, 7, 3, List.of(2, 3)));
    }
}
