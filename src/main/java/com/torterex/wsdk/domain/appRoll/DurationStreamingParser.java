/*
 * Reads one top-level JSON object and returns its "dur" number rounded through parseDuration, or
 * RESULT_FAIL when the key is absent or reading fails.
 */
package com.torterex.wsdk.domain.appRoll;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;

import com.torterex.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class DurationStreamingParser extends DurationParserBase {

    @Override
    public int parse(InputStream inputStream) {
        // Stays RESULT_FAIL when no "dur" key is present; if the key appears more than once, the
        // last value wins.
        int retval = RESULT_FAIL;

        JsonReader jsonReader = null;

        try {
            jsonReader = new JsonReader(new InputStreamReader(inputStream));
            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (KEY_DURATION.equals(name)) {
                    double duration = jsonReader.nextDouble();
                    retval = parseDuration(duration);
                    Log.i(TAG, "duration " + retval);
                } else {
                    // Values of other keys are skipped, so the reader moves on
                    // to the next name.
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();

        } catch (IOException e) {
            e.printStackTrace();
            // An IOException after "dur" was read still discards that value and reports failure.
            retval = RESULT_FAIL;
        } finally {
            // Closing the JsonReader also closes the wrapped reader and, through it, the caller's
            // input stream.
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        return retval;
    }
}
