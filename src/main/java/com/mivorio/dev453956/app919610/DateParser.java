package com.mivorio.dev453956.app919610;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds: RFC 822 ("Tue, 15 Dec 2026 10:00:00 GMT") and ISO 8601.
 */
public final class DateParser {
    private static final String[] FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd"};

    // Null when the text is no date of a known form.
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // ISO 8601: "Z" and "+01:00" become "+0000" and "+0100", fractions of a second go.
        String date = text.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
                .replaceFirst("T(.*)([+-]\\d\\d):(\\d\\d)$", "T$1$2$3");
        for (String pattern : FORMATS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(date);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
