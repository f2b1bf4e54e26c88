package com.torterex.wsdk.domain.camera.setting;

/**
 * Gives the client's label for a setting key, or null to keep the label from the definition.
 */
public interface ILabelLookup {
    String getLabel(String key);
}
