/*
 * Lists the media kinds, each with a numeric value and a playable flag (true for Video, Burst,
 * TimeLapse and ExternalVideo), and turns names or numbers back into a kind, falling back to
 * Unknown when nothing matches.
 */
package com.torterex.cloud.adapter.mediaService.model;

import android.text.TextUtils;

import java.util.Locale;

public enum CloudMediaType {

    Unknown(0, false),
    Photo(1, false),
    Video(2, true),
    Burst(3, true),
    TimeLapse(4, true),
    ExternalVideo(5, true);

    private final int mValue;
    private final boolean mIsPlayable;

    private CloudMediaType(int value, boolean isPlayable) {
        mValue = value;
        mIsPlayable = isPlayable;
    }

    public int getValue() {
        return mValue;
    }

    public boolean isPlayable() {
        return mIsPlayable;
    }

    public static CloudMediaType getType(String type) {
        CloudMediaType result = Unknown;
        if (!TextUtils.isEmpty(type)) {
            // Trimmed and upper-cased with Locale.ENGLISH, then compared with each constant's
            // upper-cased name, so " timeLapse " matches TimeLapse; whitespace-only input trims to
            // empty and stays Unknown.
            String typeUpperCase = type.trim().toUpperCase(Locale.ENGLISH);
            CloudMediaType[] types = CloudMediaType.values();
            for (CloudMediaType t : types) {
                if (TextUtils.equals(t.name().toUpperCase(Locale.ENGLISH), typeUpperCase)) {
                    result = t;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Linear search by numeric value: 4 gives TimeLapse and 9 gives Unknown.
     */
    public static CloudMediaType getType(int value) {
        CloudMediaType result = Unknown;
        CloudMediaType[] types = CloudMediaType.values();
        for (CloudMediaType t : types) {
            if (t.getValue() == value) {
                result = t;
                break;
            }
        }
        return result;
    }
}
