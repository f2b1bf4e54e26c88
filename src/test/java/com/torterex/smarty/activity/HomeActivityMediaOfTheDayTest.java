/*
 * Checks that a home sync downloads the photo and video of the day from a CloudStandIn server on
 * port 8090 and shows them in the home screen's rows, and that the wallpaper preference sets the
 * photo as the phone's wallpaper. setUp boots the phone host, joins home Wi-Fi and marks external
 * storage mounted, because the first test reads the cached images from the app's external cache
 * directory. Both tests start work that runs as requested syncs, run those syncs through
 * PhoneHost, and poll with waitFor until the results appear.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.Preference;
import android.widget.ImageView;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.smarty.testing.PhoneWallpaperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;

import standin.cloud.CloudStandIn;

/** Media of the day: the home screen's photo and video of the day rows, and the wallpaper option. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityMediaOfTheDayTest {
    private CloudStandIn mCloud;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        // Marked mounted so the sync can cache images under the external cache directory that the
        // first test reads back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mCloud = new CloudStandIn(false, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void homeSyncFillsThePhotoAndVideoOfTheDayRows() throws Exception {
        // Built from the launcher intent, as when the app is opened from the phone's home screen.
        Intent launcher = PhoneHost.app().getPackageManager().getLaunchIntentForPackage(PhoneHost.app().getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        // Runs the syncs the home screen requested on creation; the rows are only filled after
        // these have run.
        PhoneHost.runRequestedSyncs();

        // The photo row's description must equal the pod date formatted with the default locale's
        // date format.
        String day = DateFormat.getDateInstance().format(SmartyApp.getInstance().getPodDate());
        assertTrue(PhoneHost.waitFor(() -> day.equals(text(home, R.id.wrapper_pod, R.id.txt_description))
                && loaded(home, R.id.wrapper_gopro_channel, R.drawable.default_vod_sample), 10000));
        SmartyApp app = SmartyApp.getInstance();
        // The cloud data serves the same photo.jpg for both the photo and the video of the day, so
        // both cache files must match it byte for byte.
        byte[] channelImage = Files.readAllBytes(new File("stubs/server/cloud-data/photo.jpg").toPath());
        assertArrayEquals(channelImage, Files.readAllBytes(new File(app.getExternalCacheDir(), app.getPodCacheFile()).toPath()));
        assertArrayEquals(channelImage, Files.readAllBytes(new File(app.getExternalCacheDir(), app.getVodCacheFile()).toPath()));
        assertEquals(mCloud.store().podTitle, app.getPodTitle());
        assertEquals(mCloud.store().vodTitle, app.getVodTitle());
        assertEquals("Photo of the Day", text(home, R.id.wrapper_pod, R.id.txt_header));
    }

    @Test
    public void wallpaperOptionSetsThePhotoOfTheDay() {
        SmartyPreferences settings = Robolectric.buildActivity(SmartyPreferences.class).setup().get();
        Preference wallpaper = settings.findPreference(settings.getString(R.string.prefs_key_wallpeper));
        wallpaper.performClick(settings.getPreferenceScreen());
        // The click only requests a sync; waitFor keeps running requested syncs until at least one
        // has been run.
        assertTrue(PhoneHost.waitFor(() -> !PhoneHost.runRequestedSyncs().isEmpty(), 5000));

        Bitmap set = PhoneWallpaperManager.wallpaper();
        // Only the size of the bitmap handed to the wallpaper manager is checked, not its pixels.
        assertEquals(320, set.getWidth());
        assertEquals(240, set.getHeight());
    }

    private static String text(HomeActivity home, int row, int id) {
        return ((TextView) home.findViewById(row).findViewById(id)).getText().toString();
    }

    /** Whether the row shows a picture loaded in place of its default one. */
    private static boolean loaded(HomeActivity home, int row, int defaultPicture) {
        ImageView view = home.findViewById(row).findViewById(R.id.img_thumbnail);
        // A BitmapDrawable not created from defaultPicture counts as loaded; the default resource,
        // or any drawable that is not a BitmapDrawable, does not.
        return view.getDrawable() instanceof BitmapDrawable && shadowOf(view.getDrawable()).getCreatedFromResId() != defaultPicture;
    }
}
