/*
 * String constants naming the Bundle keys of a push message: two for the notification's title and
 * body, and the rest for the template dialog's title, body, button labels, URL and version.
 */
package com.torterex.smarty.domain.pushmessage;

/**
 * Contains list of keys
 */
public class PushMessageKeys {
    // Notification
    public static final String KEY_NOTIFICATION_TITLE = "key_notification_title";
    /**
     * Senders and readers must both use this constant, since the key is matched exactly as its
     * value is spelled.
     */
    public static final String KEY_NOTIFICATION_BODY = "key_notiifcation_body";

    // Templates
    public static final String KEY_TEMPLATE_TITLE = "key_dialog_title";
    /**
     * PushMessageNotificationHandler does not read these template keys; they stay in the Bundle it
     * forwards to PushMessageTemplateActivity.
     */
    public static final String KEY_TEMPLATE_BODY = "key_dialog_body";
    public static final String KEY_TEMPLATE_POSITIVE_BUTTON_TEXT = "key_positive_button_text";
    public static final String KEY_TEMPLATE_NEGATIVE_BUTTON_TEXT = "key_negative_button_text";
    public static final String KEY_TEMPLATE_URL = "key_url";
    public static final String KEY_TEMPLATE_VERSION = "key_version";
}
