/*
 * Two fixed switches: sample image loading on, Google service check off.
 */
package com.torterex.smarty.util;

/**
 * Set of configuration flags.
 */
public class SmartyConfig
{
    
    public static final boolean SHOULD_LOAD_SAMPLE_IMAGE = true;
    public static final boolean CHECK_GOOGLE_SERVICE = false;
}
