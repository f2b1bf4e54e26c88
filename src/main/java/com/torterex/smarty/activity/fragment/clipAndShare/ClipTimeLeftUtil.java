package com.torterex.smarty.activity.fragment.clipAndShare;

import android.content.Context;

import com.torterex.common.GPTextUtil;
import com.torterex.smarty.R;

/**
 * Utility class for dealing with strings related to showing to the user how long a clip progress call will last.
 */
public class ClipTimeLeftUtil {
    /**
     * @param context
     * @param timeLeft time left in seconds
     * @return A formatted string split into minutes and secs or a number representing seconds.
     */
    public static String getTimeLeftString(final Context context, int timeLeft) {
        String progressText = "";
        // A negative value means no estimate and returns "", which the fragment treats as "keep
        // the previous text".
        if (timeLeft >= 0) {
            String timeLeftString;
            // Under a minute shows plain seconds, for example 45 plus the seconds suffix. From 60
            // on, the duration format is used.
            if (timeLeft < 60) {
                timeLeftString = timeLeft + context.getString(R.string.clip_progress_seconds);
            } else {
                timeLeftString = GPTextUtil.getDurationString(timeLeft);
            }
            progressText = context.getString(R.string.clip_progress_time_remaining, timeLeftString);
        }

        return progressText;
    }
}
