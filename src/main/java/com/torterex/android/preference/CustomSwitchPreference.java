package com.torterex.android.preference;

import android.content.Context;
import android.preference.SwitchPreference;

/**
 * A two-state switch preference created in code, without attributes.
 */
public class CustomSwitchPreference extends SwitchPreference {

    public CustomSwitchPreference(Context context) {
        super(context);
    }
}
