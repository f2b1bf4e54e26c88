package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's GoogleCloudMessaging: registration makes a random id on
 * this device and keeps it in the app's preferences, one per set of sender ids; no messages
 * arrive from a server. Not the real library.
 */
public final class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    /** The intent extra that carries a message's type. */
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFERENCES = "gcm_registration";

    private static GoogleCloudMessaging sInstance;
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Returns the id kept for these sender ids, making one on first use. */
    public synchronized String register(String... senderIds) throws IOException {
        SharedPreferences preferences =
                mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String key = TextUtils.join(",", senderIds);
        String registrationId = preferences.getString(key, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            if (!preferences.edit().putString(key, registrationId).commit()) {
                throw new IOException("cannot store the registration id");
            }
        }
        return registrationId;
    }

    /** A message without a type is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
