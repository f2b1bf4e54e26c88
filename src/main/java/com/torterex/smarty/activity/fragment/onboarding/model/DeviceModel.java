/*
 * Enumerates the device model values available to the onboarding code.
 */
package com.torterex.smarty.activity.fragment.onboarding.model;

public enum DeviceModel {HERO4, HERO4SESSION, HERO3_PLUS_OR_OLDER, HERO_PLUS_LCD, SUPERTUBES}
