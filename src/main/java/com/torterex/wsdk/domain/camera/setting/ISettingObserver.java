package com.torterex.wsdk.domain.camera.setting;

import com.torterex.wsdk.domain.camera.setting.model.SettingOption;

import java.util.List;

/**
 * Observer of one setting's selected value, enabled state and available options.
 */
public interface ISettingObserver {
    void onSelectedValueChanged(String settingKey, SettingOption newValue);

    void onEnabledChanged(String settingKey, boolean enabled);

    void onSettingOptionsChanged(String settingKey, List<SettingOption> newOptions);
}
