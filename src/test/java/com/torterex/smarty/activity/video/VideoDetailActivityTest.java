/*
 * Tests playback of a video stored on the phone. openLocalVideo, which the clip tests also use,
 * stores a camera video in the album, opens the app roll, taps its first item, waits for the
 * detail screen's screennail, runs a hook, and then taps the screennail with a down and up pair.
 * It builds VideoDetailActivity from the intent that tap starts. The tests check that playback
 * closes the screen at its end, and that a file deleted in the hook leads to an error dialog whose
 * OK button closes the screen.
 */
package com.torterex.smarty.activity.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.LocalDetailActivity;
import com.torterex.smarty.activity.MediaLibraryListActivity;
import com.torterex.smarty.activity.MediaLibraryListActivityTest;
import com.torterex.smarty.testing.MediaScannerStandIn;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.smarty.testing.PhoneTextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Playing a local video: the app roll's video, tapped in its detail, plays in VideoDetailActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class VideoDetailActivityTest {
    /**
     * Stored name in the form GOPR0002_<SESSION>_high.MP4, the session taken from
     * MediaLibraryListActivityTest.
     */
    static final String VIDEO = "GOPR0002_" + MediaLibraryListActivityTest.SESSION + "_high.MP4";

    /** Puts a 1.5 s camera video on the phone; opens it from the app roll as a user does. */
    static VideoDetailActivity openLocalVideo(Runnable beforeTap) throws Exception {
        PhoneHost.putMedia(VIDEO, MediaLibraryListActivityTest.camera("GOPR0002.MP4"), null);
        // Opens the roll showing the GoPro album fragment.
        Intent intent = new Intent(PhoneHost.app(), MediaLibraryListActivity.class)
                .putExtra("extra_key_for_fragment_to_add", MediaLibraryListActivity.TAG_FRAGMENT_GOPRO_ALBUM);
        MediaLibraryListActivity roll = Robolectric.buildActivity(MediaLibraryListActivity.class, intent).setup().get();
        // Runs started service commands before the grid is read.
        PhoneHost.runStartedCommands();
        // Clicks the first item of the album grid.
        shadowOf(MediaLibraryListActivityTest.grid(roll, MediaLibraryListActivity.TAG_FRAGMENT_GOPRO_ALBUM, 1))
                .performItemClick(0);
        LocalDetailActivity detail = Robolectric.buildActivity(LocalDetailActivity.class,
                shadowOf(roll).getNextStartedActivity()).setup().get();
        // Waits up to 10000 ms for the detail screen's screennail view.
        assertTrue(PhoneHost.waitFor(() -> detail.findViewById(R.id.img_screennail) != null, 10000));
        // The hook runs after the detail screen is up but before playback is asked for; the error
        // test deletes the file here.
        beforeTap.run();
        View image = detail.findViewById(R.id.img_screennail);
        long t = SystemClock.uptimeMillis();
        // A tap is a down and an up at (5, 5), the up 50 ms after the down.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Moves the clock 400 ms on before the started intent is read.
        PhoneHost.advance(400);
        VideoDetailActivity video = Robolectric.buildActivity(VideoDetailActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // Gives the player's texture view a 640x360 size.
        PhoneTextureView.show(video.getWindow().getDecorView(), 640, 360);
        return video;
    }

    @Before
    public void setUp() {
        PhoneHost.boot();
    }

    @Test
    public void playsToTheEndAndCloses() throws Exception {
        VideoDetailActivity video = openLocalVideo(() -> { });
        // The video is 1.5 s long: after 700 ms it still plays, and after 1900 ms in all it has
        // ended and the screen is finishing.
        PhoneHost.advance(700);
        assertFalse(video.isFinishing());
        PhoneHost.advance(1200);
        assertTrue(video.isFinishing());
    }

    @Test
    public void aVideoThatCannotBeReadShowsTheErrorAndCloses() throws Exception {
        // Deleting the file before the tap leaves the player nothing to read.
        VideoDetailActivity video = openLocalVideo(() -> new File(PhoneHost.appAlbumDir(), VIDEO).delete());
        PhoneHost.advance(300);
        DialogFragment error = (DialogFragment) video.getSupportFragmentManager().findFragmentByTag("video_player_error");
        // The screen stays open while the error dialog shows, and only pressing OK closes it.
        assertFalse(video.isFinishing());
        ((AlertDialog) error.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
        assertTrue(video.isFinishing());
    }
}
