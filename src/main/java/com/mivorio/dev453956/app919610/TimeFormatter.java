/*
 * Formats playback times as clock strings and download sizes into format strings the caller
 * supplies. It also clamps longs into non-negative ints. formatMillis feeds formatSeconds, and the
 * download helpers size bytes with the platform's short file-size formatter.
 */
package com.mivorio.dev453956.app919610;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {
    // m:ss, or h:mm:ss from one hour on; 0 gives "0:00".
    public static String formatMillis(int millis) {
        // Negative input counts as 0, and the division truncates, so 59999 ms gives 59 s and
        // "0:59".
        return formatSeconds(Math.max(millis, 0) / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours take the rest: 3725 s gives 1 hour, 2 minutes and 5
        // seconds, shown as "1:02:05".
        int minutes = (seconds / 60) % 60;
        // Locale.US keeps ASCII digits whatever the device's locale.
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    // The format's two size arguments: the bytes downloaded and the total.
    public static String formatDownloadProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
    }

    public static String formatDownloadedBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    // The value clamped to 0 .. Integer.MAX_VALUE.
    public static int toInt(long value) {
        // A long above Integer.MAX_VALUE, such as a 3 GB size, becomes 2147483647 instead of
        // wrapping to a negative; negatives become 0.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, value));
    }
}
