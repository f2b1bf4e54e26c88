/*
 * Holds a section's key and label; equality and hashing use only the key, so two sections with the
 * same key but different labels are one entry in a set or map.
 */
package com.torterex.wsdk.domain.camera.setting.model;

/**
 * A titled section of settings; sections are equal when their keys are.
 */
public class SettingSection {
    private final String mKey;
    private final String mLabel;

    public SettingSection(String key, String label) {
        mKey = key;
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public int hashCode() {
        // A null key hashes to 0, and equals treats two null keys as equal, so the two methods
        // agree.
        return mKey == null ? 0 : mKey.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SettingSection && (mKey == null ? ((SettingSection) obj).mKey == null
                : mKey.equals(((SettingSection) obj).mKey));
    }
}
