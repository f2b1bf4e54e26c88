/*
 * Checks GPTextUtil.getDurationString on counts of seconds, with the default layout and with a
 * fixed TimeFormat.
 */
package com.torterex.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Duration labels of camera media and the self-timer countdown. */
public class GPTextUtilTest {

    @Test
    public void durationSwitchesToHoursAtOneHour() {
        assertEquals("0:00", GPTextUtil.getDurationString(0));
        assertEquals("1:15", GPTextUtil.getDurationString(75));
        // 3599 s is the last m:ss value; 3600 s gives 1:00:00, and 3725 s is 1 h 2 min 5 s.
        assertEquals("59:59", GPTextUtil.getDurationString(3599));
        assertEquals("1:00:00", GPTextUtil.getDurationString(3600));
        assertEquals("1:02:05", GPTextUtil.getDurationString(3725));
    }

    @Test
    public void timeFormatFixesTheLayout() {
        // Fixed minutes may pass 59: 3725 s is 62 min 5 s; fixed hours pad 75 s to 0:01:15.
        assertEquals("62:05", GPTextUtil.getDurationString(3725, GPTextUtil.TimeFormat.ALWAYS_INCLUDE_MINUTES));
        assertEquals("0:01:15", GPTextUtil.getDurationString(75, GPTextUtil.TimeFormat.ALWAYS_INCLUDE_HOURS));
    }
}
