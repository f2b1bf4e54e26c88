/*
 * Static numeric helpers: an int comparison, parsing with a fallback value for four number types,
 * splitting a count of seconds into hours, minutes and seconds, and rounding to a number of
 * decimal places. The nested TimeDuration class times repeated operations with
 * System.currentTimeMillis and keeps a moving average of the elapsed times, stored scaled by 1000.
 */
package com.torterex.common;

import java.util.Locale;

public class GPNumberUtil {

    /**
     * Positions in the array returned by getHhMmSs.
     */
    public static final int TIME_IDX_HOURS = 0;
    public static final int TIME_IDX_MINUTES = 1;
    public static final int TIME_IDX_SECONDS = 2;

    public static int compare(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);

    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for bad text, so a null
     * string also yields valueOnFail.
     */
    public static int tryParseInt(String numberString, int valueOnFail) {
        try {
            valueOnFail = Integer.parseInt(numberString);
        } catch (NumberFormatException ex) {}
        return valueOnFail;
    }

    public static long tryParseLong(String numberString, long valueOnFail) {
        try {
            valueOnFail = Long.parseLong(numberString);
        } catch (NumberFormatException ex) {}
        return valueOnFail;
    }

    /**
     * Double.parseDouble throws NullPointerException on null, unlike the int and long parsers, so
     * that exception is caught too.
     */
    public static double tryParseDouble(String numberString, double valueOnFail) {
        try {
            valueOnFail = Double.parseDouble(numberString);
        } catch (NumberFormatException | NullPointerException ex) {}
        return valueOnFail;
    }

    public static float tryParseFloat(String numberString, float valueOnFail) {
        try {
            valueOnFail = Float.parseFloat(numberString);
        } catch (NumberFormatException | NullPointerException ex) {}
        return valueOnFail;
    }

    /**
     * Example: 3725 gives minutes 62 and secs 5, then hours 1 and minutes 2, so the result is {1,
     * 2, 5}. Negative input skips both branches and comes back as seconds only.
     */
    public static int[] getHhMmSs(int duration) {
        int[] ret = new int[3];
        int hours = 0;
        int minutes = 0;
        int secs = duration;
        if (secs >= 60) {
            minutes = secs / 60;
            secs = secs % 60;
        }
        if (minutes >= 60) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }
        ret[TIME_IDX_HOURS] = hours;
        ret[TIME_IDX_MINUTES] = minutes;
        ret[TIME_IDX_SECONDS] = secs;
        return ret;
    }

    /**
     * Math.round rounds halves upward, so 3.14159 with 2 places becomes round(314.159) / 100 =
     * 3.14.
     */
    public static double roundDecimal(double num, int decimalPlace) {
        double m = Math.pow(10, decimalPlace);
        return ((double) Math.round(num * m)) / m;
    }

    public static class TimeDuration {
        final static public int DEFAULT_WINDOW = 8;

        long mStart;
        long mAvg;
        long mMinAvg;
        long mMaxAvg;
        int mWindow;
        int counter;
        String mPrefix;

        public TimeDuration() {
            this("");
        }

        public TimeDuration(String prefix) {
            this(prefix, DEFAULT_WINDOW);
        }

        public TimeDuration(String prefix, int window) {
            mPrefix = prefix;
            mWindow = window;
            start();
            // Averages are milliseconds times 1000, so this seed is 1.000 ms.
            mAvg = 1000;
            mMinAvg = Long.MAX_VALUE;
            mMaxAvg = 0;
            counter = 0;
        }

        public void start() {
            mStart = System.currentTimeMillis();
        }

        public long getStartTime() {
            return mStart;
        }

        public long getDuration() {
            return (System.currentTimeMillis() - mStart);
        }

        public long updateAverage() {
            return updateAverage(0);
        }

        /**
         * Moving average avg = (avg * (window - 1) + 1000 * dur) / window, using integer division.
         * With window 8, avg 1000 and dur 9 ms: (7000 + 9000) / 8 = 2000, which is 2.000 ms. A
         * duration of 0 measures the time since start(), which is not restarted here.
         */
        public long updateAverage(long duration) {
            long dur = (duration == 0) ? getDuration() : duration;
            mAvg *= (mWindow - 1);
            mAvg += (1000 * dur);
            mAvg /= mWindow;
            counter++;
            // Min and max are recorded only after more than mWindow updates, so the early
            // averages, still pulled toward the seed, are not counted.
            if (counter > mWindow) {
                if (mAvg < mMinAvg) mMinAvg = mAvg;
                if (mAvg > mMaxAvg) mMaxAvg = mAvg;
            }
            return mAvg;
        }

        public long getAverageDuration() {
            return mAvg;
        }

        @Override
        public String toString() {
            long dur = getDuration();
            // The scaled average is printed as whole and fractional milliseconds, so 2345 prints
            // as "2.345".
            String s = String.format(Locale.US, "%s duration %d avg %d.%03d", mPrefix, dur, mAvg / 1000, mAvg % 1000);
            // mMaxAvg stays 0 until tracking begins, so min/max is omitted until then.
            if (mMaxAvg > 0) {
                s += String.format(Locale.US, " min/max %d.%03d/%d.%03d", mMinAvg / 1000, mMinAvg % 1000, mMaxAvg / 1000, mMaxAvg % 1000);
            }
            return s;
        }
    }
}
