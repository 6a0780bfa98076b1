/*
 * Converts between Dates and the provider's UTC text form, and turns feed date strings into Dates
 * by normalising them and then trying a fixed list of patterns in order.
 */
package com.mivorio.dev453956.app919610;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the feed provider stores them: UTC "yyyy-MM-dd HH:mm:ss", which sorts as text in time
 * order. parse also reads the dates of feeds (RFC 822 and ISO 8601).
 */
public final class DateParser {
    private static final String STORED = "yyyy-MM-dd HH:mm:ss";
    private static final String[] FORMATS = {STORED, "EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd"};

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads; patterns without a zone are read as UTC.
     */
    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    // The current time in the stored form.
    public static String now() {
        return format(new Date());
    }

    // A date in the stored form.
    public static String format(Date date) {
        return format(STORED).format(date);
    }

    // Null when the text is no date of a known form.
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // ISO 8601: "Z" and "+01:00" become "+0000" and "+0100", fractions of a second go.
        String date = text.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // Order matters: parse(String) accepts a matching prefix and ignores the rest, so
        // "yyyy-MM-dd" comes last; earlier, it would drop the time from the longer forms.
        for (String pattern : FORMATS) {
            try {
                return format(pattern).parse(date);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    // Relative text such as "5 min. ago".
    public static String formatTimeAgo(Date date, Date now) {
        // With minute resolution, differences are counted in whole minutes or larger units.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }
}
