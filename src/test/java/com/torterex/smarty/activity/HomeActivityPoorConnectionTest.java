/*
 * Tests what the home screen's remote button does depending on the global avoid-poor-connections
 * setting. setUp registers a Wi-Fi settings activity with the package manager, so the fix-it
 * button's intent has an activity to resolve to. With the setting at 1, the first tap shows a
 * fix-it dialog that opens Wi-Fi settings and a second tap shows the support message instead; with
 * it at 0, the tap goes straight to device onboarding with no dialog.
 */
package com.torterex.smarty.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.TextView;

import com.torterex.common.GPCameraUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.activity.onboarding.DeviceOnboardingActivity;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's poor-connection advice: from its bundled data, fix-it once, then the support link. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityPoorConnectionTest {

    @Before
    public void setUp() {
        PhoneHost.boot();
        // The phone has the Wi-Fi settings screen.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.WifiIpSettings");
        shadowOf(PhoneHost.app().getPackageManager()).addActivityIfNotPresent(settings);
        // The filter needs CATEGORY_DEFAULT as well as the action, because implicit activity
        // intents only resolve against filters that carry that category.
        IntentFilter filter = new IntentFilter(Settings.ACTION_WIFI_IP_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(PhoneHost.app().getPackageManager()).addIntentFilterForActivity(settings, filter);
    }

    private static HomeActivity openHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(PhoneHost.app(), HomeActivity.class)).setup().get();
        // Tests tap the remote button only once the home screen has enabled it.
        assertTrue(PhoneHost.waitFor(() -> home.findViewById(R.id.btn_remote).isEnabled(), 5000));
        return home;
    }

    private static AlertDialog tapRemote(HomeActivity home) {
        home.findViewById(R.id.btn_remote).performClick();
        PhoneHost.idle();
        // Returns whichever dialog was shown last; the cast assumes the tap raised an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void avoidPoorConnectionsOnShowsFixItOnceThenTheSupportLink() {
        // Setting GPCameraUtil.AVOID_POOR to 1 before the home screen opens selects the dialog
        // path tested here.
        Settings.Global.putInt(PhoneHost.app().getContentResolver(), GPCameraUtil.AVOID_POOR, 1);
        HomeActivity home = openHome();

        AlertDialog fixIt = tapRemote(home);
        assertEquals("Turn off \"Avoid poor connections\" so your phone stays on the camera's Wi-Fi.", message(fixIt));
        fixIt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle();
        // getNextStartedActivity removes the intent it returns, so the later check sees only the
        // intent started from the support dialog.
        assertEquals(Settings.ACTION_WIFI_IP_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // A second tap on the same home screen gets the support dialog instead of the fix-it one,
        // although the setting is still 1.
        AlertDialog support = tapRemote(home);
        assertEquals(home.getString(R.string.alert_poor_connection_setting_msg), message(support));
        // The support dialog's negative button continues to the camera list.
        support.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        PhoneHost.idle();
        assertEquals(CameraListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void avoidPoorConnectionsOffGoesStraightOn() {
        Settings.Global.putInt(PhoneHost.app().getContentResolver(), GPCameraUtil.AVOID_POOR, 0);
        HomeActivity home = openHome();
        home.findViewById(R.id.btn_remote).performClick();
        PhoneHost.idle();
        // With the setting at 0 no fragment is added under this tag, and the tap starts onboarding
        // directly.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("samsung_auto_network_switch"));
        assertEquals(DeviceOnboardingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
