/*
 * Pass-through hooks: prepareUri ignores linkType, and both methods return the same Uri instance
 * they receive.
 */
package com.mivorio.dev453956.app919610;

import android.net.Uri;

public final class UriIntents {
    // The link given to the intent that opens it; the codes name the kind of app (dialler, mail, video).
    public static Uri prepareUri(Uri uri, int linkType) {
        return uri;
    }

    // The link given to the browser.
    public static Uri prepareExternalUri(Uri uri) {
        return uri;
    }
}
