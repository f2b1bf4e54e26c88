/*
 * Tests push messaging from start to finish. On start the app registers an id with the
 * CloudStandIn server; a GCM message with collapse_key sync requests a sync; and a push message
 * posts a notification whose intent opens PushMessageTemplateActivity. Each test first runs the
 * services queued at app start, then feeds messages in through receive, which broadcasts the
 * RECEIVE intent and runs whatever services that broadcast started. pushNotification reads the
 * single notification slot the assertions check. The last test turns push off in SmartyPreferences
 * and expects incoming messages to post nothing.
 */
package com.torterex.smarty.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.PushMessageTemplateActivity;
import com.torterex.smarty.activity.SmartyPreferences;
import com.torterex.smarty.domain.pushmessage.PushMessageKeys;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.receiver.GcmMonitor;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

import standin.cloud.CloudStandIn;

/** Push: the app registers with the push app server; a GCM message requests a sync; a push message opens its template. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private CloudStandIn mCloud;
    private SmartyApp mApp;

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        PhoneHost.joinWifi("HomeNet", "00:11:22:33:44:55");
        mCloud = new CloudStandIn(true, new File("stubs/server/cloud-data"));
        mCloud.start(8090);
        // The cast requires PhoneHost.app() to be a SmartyApp; getRegistrationId is read from it.
        mApp = (SmartyApp) PhoneHost.app();
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    /** A message from the push service, as it reaches the app's GCM receiver. */
    private void receive(String... keyValues) {
        // setPackage limits the broadcast to the app's own receivers.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mApp.getPackageName());
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keyValues.length; i += 2)
            message.putExtra(keyValues[i], keyValues[i + 1]);
        // idle lets the receiver finish on the main looper before runStartedServices runs the
        // services it started.
        mApp.sendOrderedBroadcast(message, null);
        PhoneHost.idle();
        PhoneHost.runStartedServices();
    }

    private Notification pushNotification() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification by tag pushMessageNotification and id 1, and returns null when
        // nothing was posted there, which the negative tests assert.
        return shadowOf(nm).getNotification("pushMessageNotification", 1);
    }

    @Test
    public void appStartRegistersWithTheAppServer() {
        // Runs the services started when the app came up, so the registration checked below has
        // taken place.
        PhoneHost.runStartedServices();
        String id = mApp.getRegistrationId();
        assertTrue(id.length() > 0);
        // The server must hold exactly one push id, and it must equal the app's own.
        assertEquals(1, mCloud.store().pushIds.size());
        assertEquals(id, mCloud.store().pushIds.get(0));
        // After registration, GcmMonitor is left disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mApp.getPackageManager().getComponentEnabledSetting(new ComponentName(mApp, GcmMonitor.class)));
    }

    @Test
    public void gcmMessageRequestsTheWallpaperSyncAndNoNotification() {
        PhoneHost.runStartedServices();
        // A collapse_key of sync is handled as a sync request, not as a message to display.
        receive("collapse_key", "sync");
        // getStatus returns the sync requested for the app's account under SyncAdapter.AUTHORITY;
        // its extras must ask for the wallpaper sync.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(
                new com.torterex.cloud.domain.AccountManagerHelper(mApp).getAccountOrCreateDummy(), SyncAdapter.AUTHORITY);
        assertTrue(status.syncExtras.getBoolean(SyncAdapter.EXTRA_SYNC_ON_WALLPAPER_ENABLE));
        assertNull(pushNotification());
    }

    @Test
    public void pushMessageOpensItsTemplate() {
        PhoneHost.runStartedServices();
        // Each PushMessageKeys extra supplies one part of the notification or of the template
        // screen.
        receive(PushMessageKeys.KEY_NOTIFICATION_TITLE, "New firmware", PushMessageKeys.KEY_NOTIFICATION_BODY, "Update today",
                PushMessageKeys.KEY_TEMPLATE_TITLE, "Camera update", PushMessageKeys.KEY_TEMPLATE_BODY, "<b>Faster</b> Wi-Fi",
                PushMessageKeys.KEY_TEMPLATE_POSITIVE_BUTTON_TEXT, "Read more", PushMessageKeys.KEY_TEMPLATE_NEGATIVE_BUTTON_TEXT, "Later",
                PushMessageKeys.KEY_TEMPLATE_URL, "http://127.0.0.1:8090/pages/update.html");
        Notification n = pushNotification();
        assertNotNull(n);
        assertEquals("New firmware", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification's content intent is read back and must target
        // PushMessageTemplateActivity; the test then launches the screen with that same intent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PushMessageTemplateActivity.class.getName(), open.getComponent().getClassName());

        PushMessageTemplateActivity template = Robolectric.buildActivity(PushMessageTemplateActivity.class, open).setup().get();
        assertEquals("Camera update", ((TextView) template.findViewById(R.id.push_message_template_title_tv)).getText().toString());
        // The HTML body is shown without its tags, and the negative button text Later is expected
        // as LATER.
        assertEquals("Faster Wi-Fi", ((TextView) template.findViewById(R.id.push_message_template_message_tv)).getText().toString());
        assertEquals("LATER", ((TextView) template.findViewById(R.id.push_message_template_negative_button)).getText().toString());
        // Clicking the positive button starts an activity with the template URL as its data and
        // finishes the screen.
        template.findViewById(R.id.push_message_template_positive_button).performClick();
        PhoneHost.idle();
        assertEquals("http://127.0.0.1:8090/pages/update.html", shadowOf(template).getNextStartedActivity().getDataString());
        assertTrue(template.isFinishing());
    }

    @Test
    public void pushSettingOffDropsPushMessages() {
        PhoneHost.runStartedServices();
        // Builds the real settings screen so the toggle goes through the screen's own preference
        // handling.
        SmartyPreferences settings = Robolectric.buildActivity(SmartyPreferences.class).setup().get();
        CheckBoxPreference push = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.prefs_key_toggle_push_messaging));
        // A click flips the checkbox, so this turns push off only if it starts on, which the test
        // relies on.
        push.performClick(settings.getPreferenceScreen());
        PhoneHost.idle();
        // With push off, a message carrying notification keys posts nothing.
        receive(PushMessageKeys.KEY_NOTIFICATION_TITLE, "New firmware", PushMessageKeys.KEY_NOTIFICATION_BODY, "Update today");
        assertNull(pushNotification());
    }
}
