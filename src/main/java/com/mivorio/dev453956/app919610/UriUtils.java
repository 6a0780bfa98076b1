/*
 * Static checks and rewrites on Uri values, used when deciding where a link opens and how it
 * appears in messages.
 */
package com.mivorio.dev453956.app919610;

import android.net.Uri;

public final class UriUtils {
    // True for the app's own mivorio: links, which another screen or app opens.
    public static boolean opensInExternalApp(Uri uri) {
        // The scheme comparison is case-sensitive, so "Mivorio:" doesn't match; a link with no
        // scheme gives false.
        return "mivorio".equals(uri.getScheme());
    }

    // The link as shown in messages.
    public static String getDisplayString(Uri uri) {
        return uri.toString();
    }

    // Shortens a long link for a message.
    public static String formatDisplayString(String text) {
        // 57 characters plus "..." keep the result at 60, so a 61-character link becomes its first
        // 57 characters and the dots.
        return text.length() > 60 ? text.substring(0, 57) + "..." : text;
    }

    // A tel: link with the number alone, as the dialler takes it: tel://0123 456 becomes tel:0123456.
    public static Uri getPhoneUri(Uri uri) {
        // replaceFirst strips only a leading "//", and only spaces are removed; other separators
        // stay in the number.
        String number = uri.getSchemeSpecificPart().replaceFirst("^//", "").replace(" ", "");
        return Uri.parse("tel:" + number);
    }

    // True for the pages that stay in the WebView when links open in the browser.
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme) || "javascript".equals(scheme);
    }
}
