package com.torterex.wsdk.domain.camera.setting;

/**
 * Builds the client's section, setting and option objects while a settings definition is parsed.
 */
public interface ISettingFactory<TSettingCategory, TSetting, TOption> {
    TSettingCategory createSettingCategory(String key, String label);

    TSetting createSetting(String key, String operation, String label);

    TOption createOption(TSetting setting, int value, String label);

    void setType(TSetting setting, String type);

    void setDisplayName(TSetting setting, String displayName);
}
