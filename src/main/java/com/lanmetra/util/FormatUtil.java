package com.lanmetra.util;

import android.text.format.DateUtils;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formatting of dates, durations and titles, and small helpers for comparing values and reading
 * HTTP header values.
 */
public class FormatUtil {
    /** One name=value pair of a header such as WWW-Authenticate; the value may be quoted. */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s,]*))");

    public static boolean equalsSafe(Object a, Object b) {
        // True when both are null. Otherwise a non-null a decides through its equals.
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * The value stored under the key, matched without regard to case as header names are.
     */
    public static String getValueIgnoreCase(String key, Map<String, String> values) {
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // Null keys are skipped. When keys differ only in case, the first one the map's
                // iteration reaches wins.
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(key))
                    return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The name=value attributes of a header such as 'Bearer realm="x", error="invalid_token"'.
     * Never null; a missing header gives an empty map.
     */
    public static Map<String, String> parseAttributes(String header) {
        Map<String, String> attributes = new HashMap<String, String>();
        if (header != null) {
            Matcher matcher = ATTRIBUTE_PATTERN.matcher(header);
            while (matcher.find()) {
                // Group 2 is a quoted value without its quotes, and group 3 is an unquoted one. A
                // repeated name keeps its last value.
                attributes.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
            }
        }
        return attributes;
    }

    /**
     * The date and time in the user's format; the year shows only when it is not this year.
     */
    public static String formatDateTime(Date date) {
        return format(date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * The date and time with the year; abbreviated ("Tue, Jan 2, 2018") when asked.
     */
    public static String formatDateTimeWithYear(Date date, boolean abbreviate) {
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME;
        return format(date, abbreviate ? flags | DateUtils.FORMAT_ABBREV_ALL : flags);
    }

    private static String format(Date date, int flags) {
        return date != null ? DateUtils.formatDateTime(TheChurchApp.getAppContext(), date.getTime(), flags) : null;
    }

    /**
     * Milliseconds as "h:mm:ss", e.g. 3723000 gives "1:02:03". With omitZeroHours a duration under
     * an hour is written "m:ss".
     */
    public static String formatDuration(int milliseconds, boolean omitZeroHours) {
        // Partial seconds are dropped, so 1999 ms gives "0:00:01", or "0:01" with omitZeroHours.
        int seconds = milliseconds / 1000;
        int hours = seconds / 3600;
        if (hours == 0 && omitZeroHours)
            return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);

        return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Breaks the text into two lines at the space nearest its middle; text without a space is
     * returned as it is.
     */
    public static String breakLineAtMiddle(String text) {
        // text must not be null.
        int middle = text.length() / 2;
        // For example, "Sunday Morning Service" (22 characters) has its middle at 11 and spaces at
        // 6 and 14. 14 is nearer, giving "Sunday Morning\nService".
        int before = text.lastIndexOf(' ', middle);
        int after = text.indexOf(' ', middle);

        int index = before;
        // A tie goes to the space before the middle. The space itself is replaced by the line
        // break.
        if (before < 0 || (after >= 0 && after - middle < middle - before))
            index = after;

        return index < 0 ? text : text.substring(0, index) + "\n" + text.substring(index + 1);
    }
}
