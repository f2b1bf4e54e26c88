/*
 * Drives CameraListActivity end to end against a CameraStandIn that is started for each test. The
 * hub is launched with a bare intent and then checked as the camera's battery, SD status, mode,
 * shutter and preview change. Every wait goes through pump, which runs started services, waits on
 * the main looper and moves the clock in 100 ms steps, so each assertion waits for a condition
 * rather than a fixed delay. tearDown stops whatever camera mCamera holds at the end, and the
 * first test also seeds a downloaded firmware row so that the install link is shown.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.smarty.testing.PhoneSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.camera.CameraStandIn;

/** The camera hub against the camera stand-in: status, mode, shutter, live preview and its links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSurfaceView.class)
public class CameraListActivityTest {
    /**
     * The legacy test reassigns this field, so tearDown stops the legacy camera that test started
     * rather than the gpcontrol one it had already stopped.
     */
    private CameraStandIn mCamera;
    /**
     * Assigned by each test after setup(); battery() reads through it, so it must be set before
     * that helper runs.
     */
    private CameraListActivity mHub;

    @Before
    public void setUp() throws Exception {
        // Each test starts with a gpcontrol camera; legacyHubChangesModeInThePopup stops it and
        // starts a legacy one in its place.
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--protocol", "gpcontrol"));
        mCamera.start();
        PhoneHost.boot();
    }

    @After
    public void tearDown() {
        mCamera.stop();
    }

    /** Runs the phone (started services, main looper, clock) until the condition holds. */
    static boolean pump(BooleanSupplier condition, long ms) {
        // Each pass consumes 100 ms of simulated time, so pump(c, 5000) makes 50 attempts.
        // Services run first on each pass so that intents the activity started since the last pass
        // are handled before the condition is checked.
        for (long t = 0; t < ms; t += 100) {
            PhoneHost.runStartedServices();
            // waitFor gets 50 ms to see the condition hold; if it does not, the clock is pushed
            // ahead 100 ms so that timers and polling scheduled by the app can fire.
            if (PhoneHost.waitFor(condition, 50))
                return true;
            PhoneHost.advance(100);
        }
        // One last check after the loop, so a condition made true by the final clock step still
        // counts.
        return condition.getAsBoolean();
    }

    /**
     * Collects the visible text of a view tree in depth-first order, so a test can look for a
     * string anywhere on screen without knowing which view shows it.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden parent hides its whole subtree, so returning here also skips the children; both
        // GONE and INVISIBLE views are left out.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Empty TextViews are skipped, so blank placeholders add no entries to the list.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    private int battery() {
        // The icon drawable's level carries the value given to mCamera.setBattery; for example,
        // setBattery(2) is expected to read back as level 2.
        return ((ImageView) mHub.findViewById(R.id.img_status_battery)).getDrawable().getLevel();
    }

    @Test
    public void hubShowsAndControlsTheCamera() throws Exception {
        // a newer firmware for this model has been downloaded
        ContentValues fw = new ContentValues();
        fw.put("name", "HERO4 Black");
        fw.put("model_string", "HD4.02");
        fw.put("version", "02.02.00");
        fw.put("flag_download", GoProColumns.Flags.Download.DONE);
        fw.put("remote_uri", "http://127.0.0.1:8090/fw/HD4.02.zip");
        // The row is flagged as already downloaded, so the hub has an installable update and shows
        // ota_install_view, which the link loop near the end clicks.
        PhoneHost.app().getContentResolver().insert(GoProColumns.Firmware.URI_FIRMWARE, fw);
        // The battery is set before the hub starts, so the hub's first status read already carries
        // this value.
        mCamera.setBattery(2);

        // the home screen's Remote button opens the hub without extras
        ActivityController<CameraListActivity> controller = Robolectric.buildActivity(CameraListActivity.class,
                new Intent(PhoneHost.app(), CameraListActivity.class)).setup();
        mHub = controller.get();
        // PhoneSurfaceView is the configured shadow; showing the decor view at 640 x 360 gives the
        // preview surface a real size to lay out in.
        PhoneSurfaceView.show(mHub.getWindow().getDecorView(), 640, 360);
        View shutter = mHub.findViewById(R.id.btn_shutter);
        // An enabled shutter together with a streaming camera means the hub has connected and
        // started the live view; this step gets 10 s because connecting and the first stream take
        // the longest.
        assertTrue(pump(() -> shutter.isEnabled() && mCamera.isPreviewStreaming(), 10000));
        assertEquals(2, battery());
        // the preview is sized from the stream's SPS (160 x 120)
        View surface = mHub.findViewById(R.id.surface_preview);
        assertTrue(pump(() -> surface.getLayoutParams().width > 0, 5000));
        // The aspect ratio is checked by cross-multiplying, which avoids integer division. For a
        // 160 x 120 stream, a 480-wide view must be 360 high, because 480*120 == 360*160.
        assertEquals(surface.getLayoutParams().width * 120, surface.getLayoutParams().height * 160);

        // status: battery and SD card follow the camera
        mCamera.setBattery(1);
        // SD status 2 is expected to bring up the no-SD-card text; status 0 is restored before the
        // captures that follow.
        mCamera.setSdStatus(2);
        assertTrue(pump(() -> battery() == 1, 5000));
        // The message is searched for across all visible text, so it passes whichever view
        // displays it.
        assertTrue(pump(() -> texts(mHub.getWindow().getDecorView()).contains(mHub.getString(R.string.no_sd_card)), 5000));
        mCamera.setSdStatus(0);

        // a photo in photo mode
        int files = mCamera.getMediaFiles().size();
        // files holds the count before any capture; the photo and then the video must each add
        // exactly one file, giving files + 1 and then files + 2.
        mHub.findViewById(R.id.btn_photo).performClick();
        // The condition needs both the camera's mode group and the toggle's checked state, so it
        // passes only after the command has reached the camera and the UI has caught up.
        assertTrue(pump(() -> mCamera.getModeGroup() == 1 && ((Checkable) mHub.findViewById(R.id.btn_photo)).isChecked(), 5000));
        shutter.performClick();
        // The empty suffix counts every file on the card, whatever its type.
        assertTrue(pump(() -> files("") == files + 1, 5000));

        // a video in video mode
        mHub.findViewById(R.id.btn_video).performClick();
        assertTrue(pump(() -> mCamera.getModeGroup() == 0 && ((Checkable) mHub.findViewById(R.id.btn_video)).isChecked(), 5000));
        shutter.performClick();
        // Both the camera's recording flag and the shutter's selected state must be true, so both
        // the camera and the UI have to show that recording started.
        assertTrue(pump(() -> mCamera.isRecording() && shutter.isSelected(), 5000));
        shutter.performClick();
        // The second shutter click must both stop recording and leave exactly one new file.
        assertTrue(pump(() -> !mCamera.isRecording() && files("") == files + 2, 5000));

        // the links: media, settings, firmware install, the other cameras
        assertEquals(View.VISIBLE, mHub.findViewById(R.id.ota_install_view).getVisibility());
        // links and opened are parallel arrays: clicking links[i] must start the activity class at
        // opened[i].
        int[] links = {R.id.btn_camera_media, R.id.btn_camera_settings, R.id.ota_install_view, R.id.btn_camera_selector};
        Class<?>[] opened = {CameraContentListActivity.class, CameraSettingsActivity.class, InstallWizardActivity.class,
                CameraSelectorActivity.class};
        for (int i = 0; i < links.length; i++) {
            // The record is cleared before each click, so getNextStartedActivity returns the
            // intent from this click and not one left over from the previous pass.
            shadowOf(mHub).clearNextStartedActivities();
            mHub.findViewById(links[i]).performClick();
            Intent next = shadowOf(mHub).getNextStartedActivity();
            assertEquals(opened[i].getName(), next.getComponent().getClassName());
            // Every link must pass the current camera along in camera_guid.
            assertNotNull(next.getStringExtra("camera_guid"));
        }
        controller.pause().stop().destroy();
        // Destroying the hub must end the camera's preview stream; this wait confirms the stream
        // was released.
        assertTrue(pump(() -> !mCamera.isPreviewStreaming(), 5000));
    }

    /** A legacy camera takes no mode group: the hub offers the mode popup, which sets the mode itself. */
    @Test
    public void legacyHubChangesModeInThePopup() throws Exception {
        mCamera.stop();
        mCamera = new CameraStandIn(CameraStandIn.Options.parse("--protocol", "legacy"));
        mCamera.start();
        ActivityController<CameraListActivity> controller = Robolectric.buildActivity(CameraListActivity.class,
                new Intent(PhoneHost.app(), CameraListActivity.class)).setup();
        mHub = controller.get();
        View shutter = mHub.findViewById(R.id.btn_shutter);
        View mode = mHub.findViewById(R.id.btn_camera_mode);
        assertTrue(pump(() -> shutter.isEnabled() && mode.getVisibility() == View.VISIBLE, 10000));
        // The legacy camera gets the single mode button instead of the mode_selector group, which
        // stays GONE.
        assertEquals(View.GONE, mHub.findViewById(R.id.mode_selector).getVisibility());

        // Only .JPG files are counted, so the final check proves that a photo was taken and not
        // just that some file appeared.
        long photos = files(".JPG");
        mode.performClick();
        // The popup opened by the mode button is fetched through the application shadow, which
        // tracks the most recent PopupWindow.
        PopupWindow popup = shadowOf(PhoneHost.app()).getLatestPopupWindow();
        ListView modes = popup.getContentView().findViewById(R.id.list_mode);
        // Idles the main looper so the popup's list lays out its rows before they are searched.
        PhoneHost.idle();
        // Each row is matched by its visible text, and any row containing the photo mode label is
        // clicked.
        for (int i = 0; i < modes.getChildCount(); i++)
            if (texts(modes.getChildAt(i)).contains(mHub.getString(R.string.mode_photo)))
                modes.getChildAt(i).performClick();
        // After the choice, the camera must report mode group 1 and the popup must have closed
        // itself.
        assertTrue(pump(() -> mCamera.getModeGroup() == 1 && !popup.isShowing(), 5000));
        shutter.performClick();
        assertTrue(pump(() -> files(".JPG") == photos + 1, 5000));
        controller.pause().stop().destroy();
    }

    /** How many of the card's files end with suffix ("" counts them all). */
    private long files(String suffix) {
        try {
            // IOException is rethrown unchecked so that this helper can be called inside pump
            // lambdas, which cannot throw checked exceptions.
            return mCamera.getMediaFiles().stream().filter(f -> f.endsWith(suffix)).count();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
