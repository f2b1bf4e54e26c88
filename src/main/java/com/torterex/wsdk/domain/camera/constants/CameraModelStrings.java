/*
 * Holds string constants that identify camera models; each is a public static String, so callers
 * compare a model string against them directly.
 */
package com.torterex.wsdk.domain.camera.constants;

/**
 * A class containing the strings that identify HERO models
 */
@SuppressWarnings("unused")
public class CameraModelStrings
{
    public static final String HERO_2_PLUS_WIFI = "HD2.08";
    public static final String HERO_2 = "HD2.01";
    public static final String HERO_3_TODOS = "HD3.03";
    public static final String HERO_3_SHORES = "HD3.01";
    public static final String HERO_3_BLACKS = "HD3.02";
    public static final String HERO_4_PIPE = "HD4.02";
    public static final String HERO_4_BACKDOOR = "HD4.01";

    public static final String HERO_4_BOLINAS = "HD3.20";
    public static final String HERO_4_HALEIWA = "HD3.21";
    /**
     * HERO_PLUS_LCD has the same string as HERO_4_HALEIWA, "HD3.21", so a match on that string
     * cannot tell the two apart.
     */
    public static final String HERO_PLUS_LCD = "HD3.21";
    public static final String HERO_3_PLUS_BAWA = "HD3.11";
    public static final String HERO_3_PLUS_ULUWATU = "HD3.10";

    public static final String HERO_4_ROCKY_POINT  = "HX1.01";
}
