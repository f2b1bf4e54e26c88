/*
 * Handles two kinds of work on the IntentService worker thread, chosen by an op-code extra:
 * registering the device with Google Cloud Messaging and processing an incoming message.
 * Registration obtains a registration id, reports it to the app server and stores it only when the
 * server answers with success, keeping the GcmMonitor receiver enabled while it runs. Message
 * processing posts a notification for send errors and deleted messages, and for data messages
 * requests an expedited sync and passes the extras on for push handling.
 */
package com.torterex.smarty.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torterex.cloud.domain.AccountManagerHelper;
import com.torterex.common.GPHttpUtil;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.HomeActivity;
import com.torterex.smarty.domain.analytics.KahunaWrapper;
import com.torterex.smarty.domain.sync.SyncAdapter;
import com.torterex.smarty.receiver.GcmBroadcastReceiver;
import com.torterex.smarty.receiver.GcmMonitor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GcmIntentService extends IntentService {

    public static final String TAG = GcmIntentService.class.getSimpleName();

    public static final String EXTRA_OP_CODE = "extra_op_code";
    /**
     * Private, so registration intents are built only through newRegisterRequest; OP_GCM_PROCESS
     * is public for callers that build process intents themselves.
     */
    private static final int OP_REGISTER = 1;
    public static final int OP_GCM_PROCESS = 2;

    private NotificationManager mNotificationManager;
    /**
     * Obtained at construction from the application context and used by register;
     * processGcmMessage fetches its own local instance instead.
     */
    private GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(SmartyApp.getInstance());

    public static Intent newRegisterRequest(Context context) {
        Intent result = new Intent(context, GcmIntentService.class);
        result.putExtra(EXTRA_OP_CODE, OP_REGISTER);
        return result;
    }

    public GcmIntentService() {
        super("GoPro GCM Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing op code reads as 0, which matches neither case, so such an intent is ignored.
        int opCode = intent.getIntExtra(EXTRA_OP_CODE, 0);
        switch (opCode) {
            case OP_REGISTER:
                register();
                break;
            case OP_GCM_PROCESS:
                processGcmMessage(intent);
                break;
        }
    }

    private void processGcmMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with empty extras skips all handling but still reaches completeWakefulIntent
        // at the end, which runs once per processed intent.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // The send-error and deleted-message cases only post a notification and request no
                // sync.
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " +
                        extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Every data message triggers an expedited manual sync; KahunaWrapper shows those
                // that carry a push notification.
                Bundle settingsBundle = new Bundle();
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                // Custom extra passed through to the sync alongside the standard manual and
                // expedited flags.
                settingsBundle.putBoolean("wallpaper_enabled", true);

                AccountManagerHelper accountManagerHelper = new AccountManagerHelper(this);
                ContentResolver.requestSync(accountManagerHelper.getAccountOrCreateDummy(), SyncAdapter.AUTHORITY, settingsBundle);
                Log.i(TAG, "Received: " + extras.toString());
                KahunaWrapper.getInstance().onPushMessageReceived(extras);
            }
        }

        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    protected void register() {

        // GcmMonitor is enabled before registering and disabled only after gcm.register returns;
        // if an IOException is thrown it stays enabled.
        SmartyApp.getInstance().setReceiverEnabled(GcmMonitor.class, true);
        try {

            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(SmartyApp.getInstance());
            }

            String regid = gcm.register(getString(R.string.gcm_app_id));
            Log.d(TAG, "Device registered");

            // Send the registration ID to the app server
            if (sendRegistrationIdToBackend(regid)) {
                Log.d(TAG, "Device registration saved to app server");
                // The id is stored only after the server confirms it; a failed upload still
                // disables the monitor receiver below, leaving no id stored.
                SmartyApp.getInstance().setRegistrationId(regid);
            }

            SmartyApp.getInstance().setReceiverEnabled(GcmMonitor.class, false);
        } catch (IOException ex) {
            // An IOException anywhere in the try ends registration with only a log line; nothing
            // here retries.
            Log.d(TAG, "Error :" + ex.getMessage());
        }
    }

    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and no flags: tapping the notification opens HomeActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, HomeActivity.class), 0);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon_notification)
                        .setContentTitle("GCM Notification")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);

        builder.setContentIntent(contentIntent);
        // Fixed id 1, so each new error notification replaces the previous one instead of
        // stacking.
        mNotificationManager.notify(1, builder.build());
    }

    /**
     * Sends regId as a query parameter on the server's register path; getResponseCode performs the
     * request, and only a code GPHttpUtil.isSuccess accepts gives true. A malformed URL or I/O
     * failure returns false, and the connection is disconnected in every case.
     */
    private boolean sendRegistrationIdToBackend(String regId) {
        HttpURLConnection conn = null;
        try {
           conn = (HttpURLConnection) getAppServerUrl("register?regId=" + regId).openConnection();
            return GPHttpUtil.isSuccess(conn.getResponseCode());
        } catch (MalformedURLException e) {
            Log.d(TAG, "bad url to app server", e);
        } catch (IOException e) {
            Log.d(TAG, "error saving registration to app server", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return false;
    }

    private URL getAppServerUrl(String path) throws MalformedURLException {
        // Joins the gcm_app_server resource and the path with a single slash, so the path
        // register?regId=abc becomes the server address followed by /register?regId=abc.
        return new URL(getString(R.string.gcm_app_server) + "/" + path);
    }
}
