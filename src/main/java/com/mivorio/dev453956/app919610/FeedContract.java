/*
 * Content URIs for the feed provider's channels and entries tables, both built on one authority
 * string; the provider must be registered under that authority for these URIs to reach it.
 */
package com.mivorio.dev453956.app919610;

import android.net.Uri;

// The URIs of RSSFeedProvider's tables.
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev453956.app919610.provider.RSSFeed";

    public static final class ChannelsContract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class ItemsContract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    }
}
