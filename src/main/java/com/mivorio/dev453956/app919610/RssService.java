/*
 * Downloads and stores a feed on the IntentService worker thread, one intent at a time.
 * onHandleIntent announces the start and records the refresh date. It opens the URL with 15-second
 * timeouts and parses the whole response into a list before writing anything. It then inserts each
 * entry with its channel id, saves any thumbnail, and stamps the channel's last_update. onDestroy,
 * on the main thread, sets the shared cancelled flag and disconnects the shared connection: a
 * blocked read then fails with an IOException, and the insert loop stops at its next entry. The
 * finally block always sends FEED_PROCESSED.
 */
package com.mivorio.dev453956.app919610;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Loads the RSS 2.0 or Atom feed at the URL extra into RSSFeedProvider as entries of the channel
 * CHANNEL_ID. It broadcasts FEED_STARTING when it begins and FEED_PROCESSED when it ends, also after
 * a failure. Stopping the service ends a running load.
 */
public class RssService extends IntentService {
    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the request in flight so that onDestroy can disconnect it from another thread.
     */
    private volatile HttpURLConnection connection;

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = intent.getStringExtra("URL");
        // A missing CHANNEL_ID gives -1, which is still used as the preferences key and in the
        // channel update filter.
        final long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        final boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        // Sent before the try block, so FEED_STARTING always comes before the FEED_PROCESSED of
        // the finally block.
        broadcast("com.mivorio.dev453956.app919610.intent.action.FEED_STARTING", url);
        try {
            // RSSContentActivity shows only the entries written since this date when asked to.
            getSharedPreferences("com.mivorio.dev453956.app919610.RssRefreshDates", MODE_PRIVATE).edit()
                    .putString(Long.toString(channelId), DateParser.now()).apply();

            List<ContentValues> entries;
            // The connect timeout and the per-read timeout are 15000 ms each. A stalled server
            // ends in a SocketTimeoutException, an IOException caught below.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The feed is parsed in full before any insert, so a network or parse failure leaves
            // no entries from this load.
            try {
                entries = parse(connection.getInputStream(), mediaSupport);
            } finally {
                connection.disconnect();
            }

            for (ContentValues values : entries) {
                // A cancelled load returns without last_update, but the finally block still
                // broadcasts FEED_PROCESSED.
                if (cancelled) {
                    return;
                }
                values.put("channel_id", channelId);
                // The returned row URI is what saveImage queries for that row's _data path.
                Uri entryUri = getContentResolver().insert(FeedContract.ItemsContract.CONTENT_URI, values);
                if (values.containsKey("thumb")) {
                    saveImage(entryUri, values.getAsString("thumb"));
                }
            }

            // Set only after every entry is in, so a failed or cancelled load keeps the old
            // last_update.
            final ContentValues channelValues = new ContentValues();
            channelValues.put("last_update", DateParser.now());
            getContentResolver().update(FeedContract.ChannelsContract.CONTENT_URI, channelValues, "_id=?", new String[]{Long.toString(channelId)});
        } catch (IOException | XmlPullParserException e) {
            Log.w("RssService", "Could not load " + url, e);
        } finally {
            broadcast("com.mivorio.dev453956.app919610.intent.action.FEED_PROCESSED", url);
        }
    }

    @Override
    public void onDestroy() {
        // The flag is set first, so the insert loop stops even if the disconnect comes after the
        // parse.
        cancelled = true;
        if (connection != null) {
            connection.disconnect();
        }
        super.onDestroy();
    }

    // The list screens match the URL exactly; STARTING false tells them the load has ended.
    private void broadcast(String action, String url) {
        final Intent intent = new Intent(action);
        // Limiting the broadcast to this package keeps feed URLs away from other apps' receivers.
        intent.setPackage(getPackageName());
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", false);
        sendBroadcast(intent);
    }

    /**
     * The items of an RSS 2.0 feed or the entries of an Atom feed, as the provider's entry columns.
     * Dates are in DateParser's stored form; has_date is false for an entry without one.
     */
    private static List<ContentValues> parse(InputStream in, boolean mediaSupport) throws IOException, XmlPullParserException {
        final XmlPullParser parser = Xml.newPullParser();
        // Elements are matched by their usual prefixed names (content:encoded, media:thumbnail).
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        final List<ContentValues> entries = new ArrayList<>();
        ContentValues entry = null;
        // getName is null for text events, but name is only compared after the event has been
        // checked to be a start or end tag.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            final String name = parser.getName();
            // A closed item or entry gets has_date and is kept. Elements outside an entry, such as
            // the channel's own title, are skipped because entry is null there.
            if (event == XmlPullParser.END_TAG && entry != null && (name.equals("item") || name.equals("entry"))) {
                entry.put("has_date", entry.containsKey("pubdate"));
                entries.add(entry);
                entry = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            // A new item start replaces any unfinished entry, which is then dropped.
            if (name.equals("item") || name.equals("entry")) {
                entry = new ContentValues();
            } else if (entry == null) {
                continue;
            } else if (name.equals("link") && parser.getAttributeValue(null, "href") != null) {
                // Atom: the page is the link without rel or with rel="alternate".
                final String rel = parser.getAttributeValue(null, "rel");
                if (rel == null || rel.equals("alternate")) {
                    entry.put("link", parser.getAttributeValue(null, "href"));
                }
            } else if (name.equals("title") || name.equals("link") || name.equals("description")
                    || name.equals("summary") || name.equals("guid")) {
                // readText consumes the element up to its end tag, so that end tag never reaches
                // the item check above. A repeated element overwrites the earlier value.
                entry.put(name, readText(parser));
            } else if (name.equals("content:encoded") || name.equals("content")) {
                // RSS content:encoded and Atom content fill the same column.
                entry.put("content", readText(parser));
            } else if (name.equals("id")) {
                // The Atom id is stored as guid.
                entry.put("guid", readText(parser));
            } else if (name.equals("author") || name.equals("dc:creator")) {
                entry.put("author", readText(parser));
            } else if (name.equals("pubDate") || name.equals("dc:date") || name.equals("published")) {
                // RSS pubDate, Dublin Core dc:date and Atom published all fill pubdate; a later
                // one overwrites an earlier one.
                putDate(entry, "pubdate", readText(parser));
            } else if (name.equals("updated")) {
                putDate(entry, "updated", readText(parser));
                // updated stands in for a missing publication date. If published comes after
                // updated, it overwrites pubdate, and if published was unreadable, pubdate takes
                // the updated value.
                if (!entry.containsKey("pubdate") && entry.containsKey("updated")) {
                    entry.put("pubdate", entry.getAsString("updated"));
                }
            } else if (mediaSupport && (name.equals("media:thumbnail") || name.equals("media:content") || name.equals("enclosure"))) {
                final String mediaUrl = parser.getAttributeValue(null, "url");
                final String type = parser.getAttributeValue(null, "type");
                final boolean image = name.equals("media:thumbnail") || "image".equals(parser.getAttributeValue(null, "medium"))
                        || (type != null && type.startsWith("image/"));
                if (mediaUrl != null) {
                    entry.put(image ? "thumb" : "media_link", mediaUrl);
                }
            }
        }
        return entries;
    }

    // The text inside the current element, nested elements included (Atom's author/name).
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        final StringBuilder text = new StringBuilder();
        // Depth starts at 1 because the start tag has already been read. For
        // <author><name>A</name></author> it goes 2, then 1, then 0 and returns "A".
        for (int depth = 1; depth > 0; ) {
            final int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString().trim();
    }

    // A feed date in the stored form, so that the provider sorts by it; left out when unreadable.
    private static void putDate(ContentValues entry, String column, String text) {
        final Date date = DateParser.parse(text);
        if (date != null) {
            entry.put(column, DateParser.format(date));
        }
    }

    // Saves the entry's image at the path the provider gave it, unless it is there already.
    private void saveImage(Uri entryUri, String imageUrl) {
        // path stays empty for a null cursor, no row or a null _data, and then nothing is
        // downloaded.
        final Cursor c = getContentResolver().query(entryUri, new String[]{"_data"}, null, null, null);
        String path = "";
        if (c != null) {
            if (c.moveToFirst() && c.getString(0) != null) {
                path = c.getString(0);
            }
            c.close();
        }
        if (path.equals("") || new File(path).exists()) {
            return;
        }
        try {
            final InputStream in = new URL(imageUrl).openStream();
            final OutputStream out = new FileOutputStream(path);
            try {
                final byte[] buffer = new byte[8192];
                // The copy runs until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // The entry stays in the provider without its image, and the feed load goes on.
            Log.w("RssService", "Could not load " + imageUrl, e);
        }
    }
}
