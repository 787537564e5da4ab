package com.lanmetra.util;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String checks and the parse helpers the feed parsers use. The parse helpers take the caller's
 * log tag, trim the text, and give null (or 0 for numbers) for text that is empty or does not
 * parse.
 */
public class StringUtils {
    /** A trailing zone offset such as "Z", "-05:00" or "+0100". */
    private static final Pattern OFFSET_PATTERN = Pattern.compile("(Z|[+-]\\d{2}:?\\d{2})$");

    /** Tried in order; offsets are rewritten to the RFC 822 form ("-0500") before parsing. */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd"
    };

    public static boolean isEmpty(CharSequence text) {
        // Whitespace-only text is not empty here; hasText treats it as empty.
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isNotEmpty(Collection<?> items) {
        return items != null && !items.isEmpty();
    }

    /**
     * True when the text holds anything besides whitespace.
     */
    public static boolean hasText(CharSequence text) {
        return text != null && text.toString().trim().length() > 0;
    }

    /**
     * True for a value that is set and whose string form is not empty, such as a non-empty Uri.
     */
    public static boolean isPresent(Object value) {
        // Decided by toString, so an object whose string form is empty counts as absent.
        return value != null && isNotEmpty(value.toString());
    }

    public static boolean isXml(String text) {
        // Only the first non-blank character is checked, so any text starting with "<" passes.
        return text != null && text.trim().startsWith("<");
    }

    /**
     * The value of a primitive member, or null when the member is missing, null or an object.
     */
    public static String getString(JsonObject json, String key) {
        JsonElement element = json != null ? json.get(key) : null;
        // JSON null, arrays and objects give null; numbers and booleans come back as their text.
        return (element != null && element.isJsonPrimitive()) ? element.getAsString() : null;
    }

    /**
     * Gives "theme" for a reference written as "{{colors:theme}}" with the prefix "colors", and
     * null for anything else.
     */
    public static String extractTemplateKey(String value, String prefix) {
        if (value == null)
            return null;

        // The prefix is quoted so regex characters in it match literally; "{{colors: theme }}"
        // also gives "theme".
        Matcher matcher = Pattern.compile("^\\{\\{" + Pattern.quote(prefix) + ":(.*)\\}\\}$").matcher(value.trim());
        return matcher.matches() ? matcher.group(1).trim() : null;
    }

    public static String parseText(String tag, String text) {
        // The tag is not used here.
        return hasText(text) ? text.trim() : null;
    }

    public static URL parseUrl(String tag, String text) {
        URL url = null;
        text = parseText(tag, text);
        if (text != null) {
            // A null from NetUtil.parseUrl is logged under the caller's tag and returned as null.
            url = NetUtil.parseUrl(text);
            if (url == null)
                Log.w(tag, "Not a URL: " + text);
        }
        return url;
    }

    public static Uri toUri(String tag, String text) {
        text = parseText(tag, text);
        return text != null ? Uri.parse(text) : null;
    }

    public static double parseNumber(String tag, String text) {
        double result = 0;
        text = parseText(tag, text);
        if (text != null) {
            try {
                // 0 is returned both for "0" and for text that is not a number, so callers cannot
                // tell them apart.
                result = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                Log.w(tag, "Not a number: " + text);
            }
        }
        return result;
    }

    public static int parseInt(String tag, String text) {
        int result = 0;
        text = parseText(tag, text);
        if (text != null) {
            try {
                // Decimals such as "1.5" and values outside the int range fail here and give 0.
                result = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                Log.w(tag, "Not an integer: " + text);
            }
        }
        return result;
    }

    /**
     * Reads ISO 8601 dates and times (with "Z", "+hh:mm" or "+hhmm" offsets, or none for local
     * time), RFC 822 dates as RSS uses them, and plain "yyyy-MM-dd" dates.
     */
    public static Date parseDate(String tag, String text) {
        text = parseText(tag, text);
        if (text == null)
            return null;

        Matcher matcher = OFFSET_PATTERN.matcher(text);
        if (matcher.find()) {
            String offset = matcher.group(1);
            // E.g. "2015-03-01T10:00:00-05:00" becomes "...-0500" and a trailing "Z" becomes
            // "+0000", the form the Z pattern letter reads.
            text = text.substring(0, matcher.start()) + ("Z".equals(offset) ? "+0000" : offset.replace(":", ""));
        }

        // parse(String) ignores trailing text, so the longest formats must come first;
        // "yyyy-MM-dd" is last because it would match any ISO string and drop its time.
        for (String format : DATE_FORMATS) {
            try {
                // A new formatter per try, since SimpleDateFormat keeps state; Locale.US reads
                // English day and month names on any device, and strict mode rejects e.g. month
                // 13.
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                dateFormat.setLenient(false);
                return dateFormat.parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }

        Log.w(tag, "Not a date: " + text);
        return null;
    }

    /**
     * The zone offset in milliseconds that a date string ends with, e.g. -18000000 for "-05:00".
     * A string without one is local time, so the local offset at that date is returned.
     */
    public static int parseOffset(String text) {
        Matcher matcher = text != null ? OFFSET_PATTERN.matcher(text.trim()) : null;
        if (matcher != null && matcher.find()) {
            String offset = matcher.group(1).replace(":", "");
            if ("Z".equals(offset))
                return 0;

            // E.g. "+0530" is 330 minutes, 19800000 ms; "-05:00" is -300 minutes, -18000000 ms.
            int minutes = Integer.parseInt(offset.substring(1, 3)) * 60 + Integer.parseInt(offset.substring(3, 5));
            return (offset.charAt(0) == '-' ? -minutes : minutes) * 60000;
        }

        Date date = parseDate("StringUtils", text);
        // The local zone's offset at that date follows daylight saving; null or unparseable text
        // uses the offset now.
        return TimeZone.getDefault().getOffset(date != null ? date.getTime() : System.currentTimeMillis());
    }
}
