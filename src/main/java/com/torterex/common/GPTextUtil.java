package com.torterex.common;

import android.net.Uri;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String helpers: camera parameter encoding, duration labels, joining and small comparisons.
 */
public class GPTextUtil {

    /**
     * Duration layouts: minutes and seconds ("m:ss", minutes not wrapped into hours), or hours,
     * minutes and seconds ("h:mm:ss").
     */
    public enum TimeFormat {
        ALWAYS_INCLUDE_MINUTES,
        ALWAYS_INCLUDE_HOURS
    }

    /**
     * Percent-encodes a value for a camera command's query string; a space becomes %20.
     */
    public static String encodeValue(String value) {
        return Uri.encode(value);
    }

    /**
     * Appends each value as "%", its length as two lowercase hex digits, then the encoded value;
     * "abc" gives "%03abc".
     */
    public static void appendLengthEncodedString(StringBuilder sb, String... values) {
        for (String value : values) {
            sb.append('%').append(String.format(Locale.ENGLISH, "%02x", value.length())).append(encodeValue(value));
        }
    }

    /**
     * "m:ss" under an hour, "h:mm:ss" from an hour on; 75 gives "1:15", 3725 gives "1:02:05".
     */
    public static String getDurationString(int seconds) {
        return getDurationString(seconds, seconds < 3600 ? TimeFormat.ALWAYS_INCLUDE_MINUTES : TimeFormat.ALWAYS_INCLUDE_HOURS);
    }

    public static String getDurationString(int seconds, TimeFormat format) {
        if (format == TimeFormat.ALWAYS_INCLUDE_HOURS) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Joins the String.valueOf of each item with the separator between them.
     */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = items.iterator(); it.hasNext(); ) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static boolean endsWithIgnoreCase(String text, String suffix) {
        return text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
     * Strips one pair of surrounding double quotes, as WifiInfo.getSSID adds them; other text is
     * returned as it is.
     */
    public static String unquote(String text) {
        if (text != null && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /**
     * Two uppercase hex digits per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.ENGLISH, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Pads with leading spaces to the given length; longer text is returned unchanged.
     */
    public static String padLeft(String text, int length) {
        return String.format(Locale.US, "%" + length + "s", text);
    }

    public static String replaceAllIgnoreCase(String text, String regex, String replacement) {
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(replacement);
    }
}
