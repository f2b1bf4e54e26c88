/*
 * Drives the SmartyPreferences activity under Robolectric and checks what its entries show, which
 * screens they start and what toggling each key changes. Each test boots PhoneHost, builds the
 * activity through open(), finds entries by key string or by title, and clicks them with click(),
 * which runs posted work and returns the next started intent. page() then builds the web-view
 * screen named by such an intent to read the page it loads. Account, package-manager and broadcast
 * state is set up and read through the shared application held in mApp.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.webkit.WebView;

import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.onboarding.DeviceOnboardingActivity;
import com.torterex.smarty.domain.cameraanalytics.AnalyticsService;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.receiver.OtaReceiver;
import com.torterex.smarty.testing.PhoneHost;
import com.torterex.smarty.testing.PhoneWallpaperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** App settings: the entries SmartyPreferences shows, the screens they open and what each key does. */
@RunWith(RobolectricTestRunner.class)
public class SmartyPreferencesTest {
    /**
     * The application PhoneHost booted; tests use it as the Context for intents, for account setup
     * and for package-manager and broadcast checks.
     */
    private SmartyApp mApp;

    @Before
    public void setUp() {
        // Boot must come first, because app() returns the application of the booted host.
        PhoneHost.boot();
        mApp = (SmartyApp) PhoneHost.app();
    }

    private SmartyPreferences open() {
        // setup() runs the full start lifecycle, so the preference screen is inflated before any
        // findPreference call.
        return Robolectric.buildActivity(SmartyPreferences.class, new Intent(mApp, SmartyPreferences.class)).setup().get();
    }

    private static Preference pref(SmartyPreferences screen, int key) {
        // Keys are string resources; findPreference returns null for an entry that is not on the
        // screen, which the tests use to check that entries are hidden.
        return screen.findPreference(screen.getString(key));
    }

    private static Intent click(SmartyPreferences screen, Preference p) {
        // performClick needs the root screen to dispatch the click to the screen's handlers.
        p.performClick(screen.getPreferenceScreen());
        // Runs posted work so any activity the click starts is recorded before it is read.
        PhoneHost.idle();
        // Returns and consumes the next started intent, or null when the click started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Depth-first search of nested groups that returns the first entry whose title matches, in
     * screen order, or null.
     */
    private static Preference byTitle(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // contentEquals compares text with the CharSequence title, so a styled title still
            // matches its plain text.
            Preference found = title.contentEquals(p.getTitle()) ? p
                    : p instanceof PreferenceGroup ? byTitle((PreferenceGroup) p, title) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** Opens the screen the intent names and returns the page its web view loads. */
    private static String page(Intent intent) throws ClassNotFoundException {
        // The component's class name is loaded by reflection and narrowed to Activity, so one
        // helper serves both the about and the privacy screens; asSubclass throws
        // ClassCastException for a class that is not an activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The started layout must contain aboutWebView; the shadow reports the last URL loaded
        // into it.
        return shadowOf((WebView) Robolectric.buildActivity(cls, intent).setup().get()
                .findViewById(R.id.aboutWebView)).getLastLoadedUrl();
    }

    @Test
    public void entriesShowAndOpenTheirScreens() throws Exception {
        SmartyPreferences screen = open();
        assertEquals("2.0.27", pref(screen, R.string.prefs_key_version).getSummary());
        // With no account signed in, the user entry offers sign-in and the sign-in-another entry
        // is absent.
        assertEquals("Sign in", pref(screen, R.string.prefs_key_user).getTitle());
        assertNull(pref(screen, R.string.prefs_key_sign_in_another));
        assertEquals("Cloud environment: This machine", pref(screen, R.string.prefs_key_jakarta_environment).getTitle());
        assertTrue(pref(screen, R.string.prefs_key_dse_analytics_endpoint).getSummary().toString()
                .contains("This machine\nUrl: http://127.0.0.1:8090/dse-ep/MessageProxy"));

        // The About entry is looked up by its title instead of by a key.
        Intent about = click(screen, byTitle(screen.getPreferenceScreen(), "About this app"));
        assertEquals(AboutScreenActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("file:///android_asset/license.html", page(about));
        // The bundled license asset must be non-empty, so the loaded page has content.
        assertTrue(mApp.getAssets().open("license.html").available() > 0);

        // No browser on this phone: the URL is shown in a toast and the bundled page opens.
        Intent privacy = click(screen, pref(screen, R.string.prefs_key_privacy));
        assertEquals(PrivacyPolicyScreenActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("Visit http://127.0.0.1:8090/pages/privacy.html for more info", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/privacy_policy.html", page(privacy));

        Intent add = click(screen, pref(screen, R.string.prefs_key_add_a_new_camera));
        assertEquals(DeviceOnboardingActivity.class.getName(), add.getComponent().getClassName());
        // The add-camera entry limits onboarding to cameras through this extra and finishes the
        // settings screen behind it.
        assertTrue(add.getBooleanExtra("keyOnlyShowCameras", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void accountEntrySignsOutTheCurrentUser() {
        AccountManager am = AccountManager.get(mApp);
        // Uses the app's account type so the helper and the settings screen recognise this
        // account.
        Account rider = new Account("rider@example.com", mApp.getString(R.string.gopro_account_type));
        Bundle data = new Bundle();
        // The user id stored in the account data must equal the current user set below for the
        // screen to show this user as signed in.
        data.putString(AccountManagerHelper.ACCOUNT_DATA_KEY_GOPRO_USER_ID, "user-1");
        am.addAccountExplicitly(rider, "secret", data);
        mApp.setCurrentGoProUser("user-1");

        SmartyPreferences screen = open();
        Preference user = pref(screen, R.string.prefs_key_user);
        assertEquals("Sign out", user.getTitle());
        assertEquals("You are signed in as rider@example.com", user.getSummary());
        assertNotNull(pref(screen, R.string.prefs_key_sign_in_another));

        // Sign-out completes asynchronously, so the title is polled for up to 5000 ms.
        click(screen, user);
        assertTrue(PhoneHost.waitFor(() -> "Sign in".contentEquals(user.getTitle()), 5000));
        // After sign-out the account is gone and the current user id is an empty string.
        assertNull(new AccountManagerHelper(mApp).getAccount());
        assertEquals("", mApp.getCurrentGoProUser());
        // The sign-in-another entry is removed again from the screen that is still open.
        assertNull(pref(screen, R.string.prefs_key_sign_in_another));
    }

    @Test
    public void togglesAndPickersActOnTheirKeys() {
        PackageManager pm = mApp.getPackageManager();
        // Set before open(), so the screen sees a phone with telephony when it builds its entries.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SmartyPreferences screen = open();
        ComponentName otaReceiver = new ComponentName(mApp, OtaReceiver.class);

        CheckBoxPreference ota = (CheckBoxPreference) pref(screen, R.string.prefs_key_ota_download);
        // The update-download checkbox starts checked; each click flips OtaReceiver between
        // disabled and enabled.
        assertTrue(ota.isChecked());
        click(screen, ota);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(otaReceiver));
        click(screen, ota);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(otaReceiver));
        // The most recent broadcast, sent after re-enabling, must carry this action.
        assertEquals("gopro.wtf", shadowOf(mApp).getBroadcastIntents().get(shadowOf(mApp).getBroadcastIntents().size() - 1).getAction());

        // Mobile data for updates: switching it back on warns about charges, the first time only.
        Preference mobile = pref(screen, R.string.prefs_key_ota_mobile_enabled);
        // Two clicks turn mobile data off and on again, and turning it on raises the charges
        // warning.
        click(screen, mobile);
        click(screen, mobile);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mobile data", shadowOf(warning).getTitle());
        warning.dismiss();
        // After dismissing, another off and on pair must not raise a new dialog, so the latest
        // dialog is still the same instance.
        click(screen, mobile);
        click(screen, mobile);
        assertEquals(warning, ShadowDialog.getLatestDialog());

        click(screen, pref(screen, R.string.prefs_key_wallpeper));
        // With no user signed in, the helper supplies a dummy account, which is where the
        // wallpaper sync is requested.
        Account account = new AccountManagerHelper(mApp).getAccountOrCreateDummy();
        // Polls for up to 5000 ms for a sync on that account whose extras have the
        // wallpaper-enable flag set; only then is a wallpaper expected.
        assertTrue(PhoneHost.waitFor(() -> {
            ShadowContentResolver.Status s = ShadowContentResolver.getStatus(account, SyncAdapter.AUTHORITY);
            return s != null && s.syncExtras != null && s.syncExtras.getBoolean(SyncAdapter.EXTRA_SYNC_ON_WALLPAPER_ENABLE);
        }, 5000));
        assertNotNull(PhoneWallpaperManager.wallpaper());

        // Drains the services started so far, so the next one read is the one the collector change
        // starts.
        while (shadowOf(mApp).getNextStartedService() != null) {
        }
        ListPreference collector = (ListPreference) pref(screen, R.string.prefs_key_dse_analytics_endpoint);
        // Changing the value makes the screen start AnalyticsService with the set-endpoint command
        // for the new environment.
        collector.setValue("staging");
        Intent set = shadowOf(mApp).getNextStartedService();
        assertEquals(AnalyticsService.class.getName(), set.getComponent().getClassName());
        assertEquals(AnalyticsService.COMMAND_SET_ENDPOINT_URL, set.getIntExtra(AnalyticsService.EXTRA_COMMAND, 0));
        assertEquals("staging", set.getStringExtra(AnalyticsService.EXTRA_ENDPOINT_ENVIRONMENT));
        // The staging URL must differ from the local collector address shown when the screen
        // opened.
        assertFalse(set.getStringExtra(AnalyticsService.EXTRA_ENDPOINT_URL).contains("127.0.0.1"));
    }
}
