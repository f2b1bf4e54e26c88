/*
 * Sentinels: 0 width or height keeps the source size; -1 marks end of stream or matched aspect
 * ratio.
 */
package com.torterex.internal.service;

public class FrameExtractorConstants
{
    public static final int HEIGHT_SAME_AS_SOURCE = 0;
    public static final int WIDTH_SAME_AS_SOURCE = 0;
    public static final long POSITION_END_OF_STREAM = -1L;
    public static final int MATCH_ASPECT_RATIO = -1;
}
