/*
 * Robolectric tests of the clip screen for a video stored on the phone. clipFromTheVideo opens the
 * local video through VideoDetailActivityTest.openLocalVideo, asks its detail screen for a clip of
 * a range, and builds ClipVideoMediaLibraryActivity from the intent that screen starts. Service
 * work only moves forward when PhoneHost.runStartedCommands is called, so the tests call it and
 * poll with PhoneHost.waitFor. previewFrames finds the job's frame folder from the request_id of
 * the MediaClipService start request. shareWhenSaved is also used by ClipVideoRemoteActivityTest.
 */
package com.torterex.smarty.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.torterex.internal.service.FrameExtractorService;
import com.torterex.internal.service.ImageOutputFormat;
import com.torterex.internal.service.MediaClipService;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.MediaLibraryListActivityTest;
import com.torterex.smarty.testing.MediaScannerStandIn;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** Clip & share: a range of a local video is clipped through MediaClipService and offered to share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class ClipVideoMediaLibraryActivityTest {

    @Before
    public void setUp() {
        // Boots the host first, then keeps MediaClipService running, since every test here starts
        // a clip job through that service.
        PhoneHost.boot();
        PhoneHost.keepRunning(MediaClipService.class);
    }

    /** The clip screen for lengthMs from 0.5 s of the local video (1 ms is a still), as its detail screen starts it. */
    private static ActivityController<ClipVideoMediaLibraryActivity> clipFromTheVideo(long lengthMs) throws Exception {
        // The empty runnable leaves the stored video untouched before the tap that starts
        // playback.
        VideoDetailActivity video = VideoDetailActivityTest.openLocalVideo(() -> { });
        // Moves the host clock 300 ms on before the clip is asked for.
        PhoneHost.advance(300);
        // Start and length are in milliseconds: a start of 500 and a length of 1000 give a file
        // name ending in _clip_500_1000.mp4, as the first test checks.
        video.onStartClipService(500, lengthMs);
        // The clip screen is built from the intent the detail screen actually started, so it reads
        // the extras the app itself sends.
        return Robolectric.buildActivity(ClipVideoMediaLibraryActivity.class, shadowOf(video).getNextStartedActivity())
                .setup();
    }

    /** The folder of the preview frames of the clip job the app asked MediaClipService for. */
    private static File previewFrames() {
        // Returns the folder for the first started service intent whose action is
        // ACTION_START_REQUEST; for example request_id 42 gives <cache>/gpframeext/42, and a
        // missing extra gives the folder named 0.
        for (Intent i : shadowOf(PhoneHost.app()).getAllStartedServices())
            if (MediaClipService.ACTION_START_REQUEST.equals(i.getAction()))
                return new File(PhoneHost.app().getCacheDir(), "gpframeext/" + i.getLongExtra("request_id", 0));
        // Reached only when no intent started so far asks MediaClipService for a job.
        throw new AssertionError("no clip job");
    }

    /** Runs the app's service commands until the clip screen shows Share, presses it and returns what it starts. */
    static Intent shareWhenSaved(Activity clip) {
        View share = clip.findViewById(R.id.share_button);
        // Polls for up to 10000 ms; each round first runs the service commands started so far, so
        // the clip job can advance between checks.
        assertTrue(PhoneHost.waitFor(() -> {
            PhoneHost.runStartedCommands();
            return share.getVisibility() == View.VISIBLE;
        }, 10000));
        // Pressing Share starts an activity, which the next line reads back from the clip screen's
        // shadow.
        share.performClick();
        return shadowOf(clip).getNextStartedActivity();
    }

    @Test
    public void clipsARangeWithPreviewFramesAndSharesTheClip() throws Exception {
        // A 1000 ms clip from 0.5 s, with its frame folder read right after the request is made.
        ClipVideoMediaLibraryActivity clip = clipFromTheVideo(1000).get();
        File frames = previewFrames();
        // Runs the start request, then waits until the folder exists and holds at least one frame;
        // list() is null while the folder is missing.
        PhoneHost.runStartedCommands();
        assertTrue(PhoneHost.waitFor(() -> frames.list() != null && frames.list().length > 0, 10000));

        Intent send = shareWhenSaved(clip);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // Resolves the shared content Uri to a file path through its _data column, closing the
        // cursor when done.
        try (Cursor c = PhoneHost.app().getContentResolver().query(send.getParcelableExtra(Intent.EXTRA_STREAM),
                new String[] {"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File clipFile = new File(c.getString(0));
            // in a folder of its own next to the app's album, so the app roll lists it
            assertEquals(PhoneHost.appAlbumDir().getParentFile(), clipFile.getParentFile().getParentFile());
            // Checks that the name carries start and length in milliseconds and that the file is
            // not empty.
            assertTrue(clipFile.getName().endsWith("_clip_500_1000.mp4") && clipFile.length() > 0);
        }
    }

    @Test
    public void takesAStillWhileAnotherClientsFramesAreExtractedFirst() throws Exception {
        // A length of 1 ms makes a still, which is shared as image/jpg on the last line.
        ClipVideoMediaLibraryActivity clip = clipFromTheVideo(1).get();
        // the frame strip's next frames, asked for just before the still's job runs, so they end while it waits
        PhoneHost.bound(FrameExtractorService.class).startJob(Uri.fromFile(new File(PhoneHost.appAlbumDir(),
                VideoDetailActivityTest.VIDEO)), 0, -1, 30, 160, -1, 7, ImageOutputFormat.JPEG, 50);
        // Runs both queued commands, the frame strip's job and the still's job.
        PhoneHost.runStartedCommands();
        assertEquals("image/jpg", shareWhenSaved(clip).getType());
    }

    @Test
    public void leavingBeforeTheClipIsSavedDropsItsPreviewFrames() throws Exception {
        // Keeps the controller rather than the activity so the test can drive the screen's
        // lifecycle.
        ActivityController<ClipVideoMediaLibraryActivity> clip = clipFromTheVideo(1000);
        File frames = previewFrames();
        PhoneHost.runStartedCommands();
        // Frames must already exist so that their removal below is observable.
        assertTrue(PhoneHost.waitFor(() -> frames.list() != null && frames.list().length > 0, 10000));
        // Leaves the screen before Share appears; the folder must then disappear within 10000 ms.
        clip.pause().stop().destroy();
        assertTrue(PhoneHost.waitFor(() -> !frames.exists(), 10000));
    }

    @Test
    public void aClipThatFailsOffersToTryAgain() throws Exception {
        // An .MP4 name whose content is a camera JPEG, so clipping it cannot succeed.
        File notAVideo = new File(PhoneHost.appAlbumDir(), "GOPR0003_15_high.MP4");
        PhoneHost.putMedia(notAVideo.getName(), MediaLibraryListActivityTest.camera("GOPR0003.JPG"), null);
        // Turns the file path into a file: Uri for the intent.
        Uri source = Uri.parse(notAVideo.getPath()).buildUpon().scheme("file").build();
        // Builds by hand the intent a detail screen would send: start 0, length 1000, with the
        // same file as the progress source.
        Intent intent = new Intent(PhoneHost.app(), ClipVideoMediaLibraryActivity.class)
                .putExtra(Intent.EXTRA_STREAM, source).putExtra("EXTRA_CLIP_START_POSITION", 0L)
                .putExtra("EXTRA_CLIP_LENGTH", 1000L).putExtra("EXTRA_PROGRESS_SOURCE_URI", source);
        ClipVideoMediaLibraryActivity clip = Robolectric.buildActivity(ClipVideoMediaLibraryActivity.class, intent)
                .setup().get();
        // Polls, running started commands each round, until the failure dialog fragment is
        // present.
        assertTrue(PhoneHost.waitFor(() -> {
            PhoneHost.runStartedCommands();
            return clip.getSupportFragmentManager().findFragmentByTag("clip_and_share_failed") != null;
        }, 10000));
        AlertDialog failed = (AlertDialog) ((DialogFragment) clip.getSupportFragmentManager()
                .findFragmentByTag("clip_and_share_failed")).getDialog();
        // The positive button retries; PhoneHost.idle lets the retry start its service.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
        // Drains started service intents until a clip start request appears; again is null if none
        // is left.
        Intent again = shadowOf(PhoneHost.app()).getNextStartedService();
        while (again != null && !MediaClipService.ACTION_START_REQUEST.equals(again.getAction()))
            again = shadowOf(PhoneHost.app()).getNextStartedService();
        assertNotNull(again);
        // The retried request must name the same source Uri.
        assertEquals(source, again.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
