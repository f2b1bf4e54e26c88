/*
 * Base for parsers that turn a JSON stream into a whole-number duration; newInstance always
 * returns the streaming subclass.
 */
package com.torterex.wsdk.domain.appRoll;

import java.io.InputStream;

abstract class DurationParserBase {
    public static final String TAG = DurationParserBase.class.getSimpleName();

    public static final int RESULT_FAIL = -1;
    protected static final String KEY_DURATION = "dur";

    public static DurationParserBase newInstance() {
        return new DurationStreamingParser();
    }

    public abstract int parse(InputStream inputStream);

    protected final int parseDuration(double durationSeconds) {
        // Rounds to the nearest integer and clamps to at least 1, so 2.5 gives 3 and 0.4 gives 1,
        // and a parsed value never equals RESULT_FAIL.
        return Math.max((int) Math.round(durationSeconds), 1);
    }
}
