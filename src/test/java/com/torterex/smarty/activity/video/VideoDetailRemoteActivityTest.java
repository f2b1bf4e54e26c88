/*
 * Tests playback of a video kept on the camera, using a CameraStandIn that is started for each
 * test and stopped after it. tapCameraVideo, which ClipVideoRemoteActivityTest also uses, opens
 * the camera grid, taps a path, finds the pager's current page and taps its screennail. It returns
 * the play intent that tap starts. The test checks that the intent names the low-resolution URL,
 * that playback advances, and that duration and hilight tags reach the screen. It reads private
 * fields by reflection and counts the tag overlays shown in the frame strip.
 */
package com.torterex.smarty.activity.video;

import static com.torterex.smarty.activity.CameraContentListActivityTest.connect;
import static com.torterex.smarty.activity.CameraContentListActivityTest.grid;
import static com.torterex.smarty.activity.CameraContentListActivityTest.openGrid;
import static com.torterex.smarty.activity.CameraContentListActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.CameraContentDetailActivity;
import com.torterex.smarty.activity.CameraContentListActivity;
import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.smarty.testing.PhoneMediaFramework;
import com.torterex.smarty.testing.PhoneTextureView;
import com.torterex.wsdk.domain.camera.GoProCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.CameraStandIn;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Playing a video on the camera: tapped in the camera's detail screen, it plays from the camera with its hilight tags. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailRemoteActivityTest {
    private CameraStandIn mCamera;

    @Before
    public void setUp() throws Exception {
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--protocol", "gpcontrol"));
        mCamera.start();
        PhoneHost.boot();
        PhoneHost.mountStorage();
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    /** Opens the camera video's detail page from the grid and taps its picture; returns the intent it starts. */
    static Intent tapCameraVideo(GoProCamera cam, String path) {
        CameraContentListActivity list = openGrid(cam);
        tap(grid(list), path);
        CameraContentDetailActivity detail = Robolectric.buildActivity(CameraContentDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The pager keeps neighbouring pages as children; the current one is the child whose left
        // edge equals scrollX, for example left 640 when scrollX is 640.
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        View image = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                image = pager.getChildAt(i).findViewById(R.id.img_screennail);
        // A tap is a down and an up at (5, 5), 50 ms apart, followed by 400 ms of clock time.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        PhoneHost.advance(400);
        return shadowOf(detail).getNextStartedActivity();
    }

    @Test
    public void playsTheCameraVideoWithItsHilightTags() throws Exception {
        GoProCamera cam = connect();
        Intent play = tapCameraVideo(cam, "100GOPRO/GOPR0002.MP4");
        String lrv = "http://127.0.0.1:8080/videos/DCIM/100GOPRO/GOPR0002.lrv";
        // Playback is asked for on the camera's .lrv URL, not on the .MP4 that was tapped.
        assertEquals(lrv, play.getStringExtra(VideoDetailRemoteActivity.EXTRA_VIDEO_URI_STRING));
        // the phone's media framework streams the camera's 1.5 s low-resolution copy
        PhoneMediaFramework.learn(lrv, Files.readAllBytes(mCamera.getMediaRoot().resolve("100GOPRO/GOPR0002.LRV")));
        // The player screen is built only after the URL is mapped, so it reads the low-resolution
        // bytes.
        VideoDetailRemoteActivity video = Robolectric.buildActivity(VideoDetailRemoteActivity.class, play).setup().get();
        PhoneTextureView.show(video.getWindow().getDecorView(), 640, 360);
        PhoneHost.advance(500);

        // Walks mVideoDetailHolder, then getVideoDetail(), then mVideoDetailScreen to reach the
        // screen that holds the player.
        Object screen = ReflectionHelpers.getField(((VideoDetailHolder) ReflectionHelpers.getField(video, "mVideoDetailHolder"))
                .getVideoDetail(), "mVideoDetailScreen");
        IVideoPlayer player = ReflectionHelpers.getField(screen, "mPlayer");
        // Playback must move forward over 300 ms of clock time.
        long position = player.getCurrentPosition();
        PhoneHost.advance(300);
        assertTrue(player.getCurrentPosition() > position);
        // The screen reports the copy's length of 1500 ms.
        assertEquals(1500L, (long) ReflectionHelpers.getField(screen, "mDurationMs"));
        // the stand-in's tags of the video, at 0.4 s and 1.1 s, mark two frames of the strip
        List<Integer> tags = new ArrayList<>();
        // Collects each tag's time so the list can be compared with the camera's list.
        for (HilightTag tag : (List<? extends HilightTag>) ReflectionHelpers.getField(screen, "mHilightTags"))
            tags.add(tag.getTime());
        assertEquals(mCamera.getHilights("100GOPRO/GOPR0002.MP4"), tags);
        // Two visible overlays in the frame strip, one for each tag.
        assertEquals(2, visible(video.findViewById(R.id.media_bar_frame_strip), R.id.hilight_tag_overlay));
    }

    /**
     * Counts v and every view below it that has this id and is VISIBLE; each view's own visibility
     * is checked, so a visible child of a hidden parent still counts.
     */
    private static int visible(View v, int id) {
        int n = v.getId() == id && v.getVisibility() == View.VISIBLE ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                n += visible(((ViewGroup) v).getChildAt(i), id);
        return n;
    }
}
