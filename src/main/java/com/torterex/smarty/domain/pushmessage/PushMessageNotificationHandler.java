/*
 * Turns a push message Bundle into a single system notification. handlePushMessageResults cancels
 * any previous notification, takes out the title and body, and posts a new notification. Tapping
 * it opens PushMessageTemplateActivity with the remaining Bundle entries as extras. A fixed tag
 * and id mean each new message replaces the last. On Android 5.0 and later, a title-only public
 * version is attached for the lock screen.
 */
package com.torterex.smarty.domain.pushmessage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.torterex.smarty.R;
import com.torterex.smarty.activity.PushMessageTemplateActivity;

/**
 * PushMessageNotificationHandler is the class responsible for displaying a Push Message notification
 */
public class PushMessageNotificationHandler implements IPushMessageHandler {

    /**
     * The application context is kept, so the handler never holds on to an Activity passed in.
     */
    private Context mContext;
    private final static String NOTIFICATION_TAG = "pushMessageNotification";
    /**
     * cancel and notify both target this tag/id pair, which identifies the one push notification.
     */
    private final static int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    public PushMessageNotificationHandler(Context context) {
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void handlePushMessageResults(Bundle results) {
        hideCurrentNotfication();

        String notificationTitle = results.getString(PushMessageKeys.KEY_NOTIFICATION_TITLE);
        // Removing the title and body changes the caller's Bundle, so only the template entries
        // reach the activity's extras.
        results.remove(PushMessageKeys.KEY_NOTIFICATION_TITLE);
        String notificationContent = results.getString(PushMessageKeys.KEY_NOTIFICATION_BODY);
        results.remove(PushMessageKeys.KEY_NOTIFICATION_BODY);

        // This path always plays sound and never shows a progress bar.
        showNotification(true, false, notificationTitle, notificationContent, results);
    }

    private void hideCurrentNotfication() {
        mNotificationManager.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
    }

    private void showNotification(boolean playSound, boolean showProgress, String notificationTitle,
                                  String notificationContent, Bundle templateDetails) {

        // Decoded on every call but used only below 5.0, where it becomes the large icon.
        Bitmap notiLargeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_notification);

        Notification.Builder builder = new Notification.Builder(mContext);

        // With sound the defaults are DEFAULT_SOUND | DEFAULT_LIGHTS; without sound, lights only.
        int defaults = playSound ? Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS : Notification.DEFAULT_LIGHTS;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5+

            // The public version is what is seen from the lock screen.
            Notification.Builder publicNotificationBuilder = new Notification.Builder(mContext);
            publicNotificationBuilder.setContentTitle(notificationTitle);
            publicNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);

            builder.setContentTitle(notificationTitle);
            builder.setContentText(notificationContent);
            builder.setSmallIcon(R.drawable.icon_notification);

            if (showProgress) {
                // Indeterminate progress: max 100 and current 0 are ignored because the third
                // argument is true.
                builder.setProgress(100, 0, true);
            }

            builder.setDefaults(defaults);
            builder.setPriority(Notification.PRIORITY_HIGH);

            // On a secure lock screen, VISIBILITY_PRIVATE shows the public version, which carries
            // only the title, instead of the body.
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            builder.setPublicVersion(publicNotificationBuilder.build());
        } else {
            // Less than 5

            builder.setSmallIcon(R.drawable.icon_notification);
            builder.setLargeIcon(notiLargeIcon);
            builder.setContentTitle(notificationTitle);
            builder.setContentText(notificationContent);

            if (showProgress) {
                builder.setProgress(100, 0, true);
            }

            builder.setDefaults(defaults);
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        // Clicking the notification starts off the Activity responsible for showing the information
        Intent templateIntent = new Intent (mContext, PushMessageTemplateActivity.class);
        // NEW_TASK is required to start an activity from a non-Activity context such as the
        // application context.
        templateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        templateIntent.putExtras(templateDetails);
        // With request code 0 and FLAG_UPDATE_CURRENT, each new message overwrites the extras of
        // the previous pending intent; FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(mContext, 0, templateIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentPendingIntent);

        // When clicked, the notification will auto-cancel automatically
        builder.setAutoCancel(true);

        // Uses the same tag and id as hideCurrentNotfication, so it replaces any push notification
        // still shown.
        mNotificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, builder.build());
    }
}
