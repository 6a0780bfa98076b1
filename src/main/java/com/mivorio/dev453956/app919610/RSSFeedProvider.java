/*
 * Content provider that keeps RSS channels and their entries in two SQLite tables and routes each
 * call by URI pattern. Inserts avoid duplicates: channels are matched by title and link, and
 * entries by guid or else by title, thumbnail and optionally publication date. A matched entry is
 * rewritten only when its fields differ, and observers hear only of changes to fields shown in
 * lists. Queries pick a table, a projection map and a newest-first default order per route, and
 * register the request URI for change notices. The nested DatabaseHelper, built lazily, creates or
 * upgrades the schema, sets the static cacheDir that entry inserts use for thumbnail paths, and
 * trims old entries of large channels when it is built.
 */
package com.mivorio.dev453956.app919610;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {
    /**
     * Shared by all instances; assigned from the context's external cache directory each time a
     * DatabaseHelper is built, then used for thumbnail paths on insert and emptied when the schema
     * is rebuilt.
     */
    private static File cacheDir;

    /**
     * With NO_MATCH, unknown URIs reach the "Unknown URI" branches below.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Match codes returned by uriMatcher; each public method switches on them to pick a table and
     * to decide whether a row id from the path narrows the selection.
     */
    private static final int BASE_URI_CHANNEL_ID = 1;
    private static final int INSTANCE_URI_CHANNEL_ID = 2;
    private static final int BASE_URI_ENTRY_ID = 3;
    private static final int INSTANCE_URI_ENTRY_ID = 4;
    private static final int ENTRY_LIST_URI_CHANNEL_ID = 5;
    static {
        uriMatcher.addURI("com.mivorio.dev453956.app919610.provider.RSSFeed", "channels", BASE_URI_CHANNEL_ID);
        uriMatcher.addURI("com.mivorio.dev453956.app919610.provider.RSSFeed", "channels/#", INSTANCE_URI_CHANNEL_ID);
        // Code 7 is registered for icon URIs, but no switch below lists it, so every method treats
        // such a URI as unknown.
        uriMatcher.addURI("com.mivorio.dev453956.app919610.provider.RSSFeed", "channels/#/icon", 7);
        uriMatcher.addURI("com.mivorio.dev453956.app919610.provider.RSSFeed", "entries", BASE_URI_ENTRY_ID);
        uriMatcher.addURI("com.mivorio.dev453956.app919610.provider.RSSFeed", "entries/#", INSTANCE_URI_ENTRY_ID);
        // Here the number is a channel id, not an entry id; query uses it to list that channel's
        // entries.
        uriMatcher.addURI("com.mivorio.dev453956.app919610.provider.RSSFeed", "entrieslist/#", ENTRY_LIST_URI_CHANNEL_ID);
    }

    /**
     * Identity maps from requested column to table column. SQLiteQueryBuilder rejects projection
     * columns missing from the map, so the maps also limit what the list routes can return; the
     * instance routes set no map.
     */
    private static HashMap<String, String> channelProjectionMap = new HashMap<>();
    private static HashMap<String, String> entryProjectionMap = new HashMap<>();

    static {
        channelProjectionMap.put("_id", "_id");
        channelProjectionMap.put("title", "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link", "link");

        entryProjectionMap.put("_id", "_id");
        entryProjectionMap.put("channel_id", "channel_id");
        entryProjectionMap.put("title", "title");
        entryProjectionMap.put("description", "description");
        entryProjectionMap.put("summary", "summary");
        entryProjectionMap.put("content", "content");
        entryProjectionMap.put("guid", "guid");
        entryProjectionMap.put("link", "link");
        entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("updated", "updated");
        entryProjectionMap.put("author", "author");
        entryProjectionMap.put("thumb", "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update", "last_update");
        entryProjectionMap.put("media_link", "media_link");
        entryProjectionMap.put("_data", "_data");
    }

    private DatabaseHelper databaseHelper;

    public RSSFeedProvider() {
    }

    /**
     * Builds the helper on the first call and returns the same one afterwards, so the
     * constructor's side effects (setting cacheDir, trimming) run once per provider instance.
     */
    @Override
    public final SQLiteOpenHelper getDatabaseHelper(Context context) {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(context);
        }
        return databaseHelper;
    }

    /**
     * Handles only the two base routes. Channels and entries are upserted rather than blindly
     * inserted, and the returned URI names either the new row or the matched one.
     */
    @Override
    public final Uri insertInTransaction(Uri uri, ContentValues initialValues) {
        // has_date is a control flag, not a column: it defaults to true, and false makes the title
        // lookup ignore pubdate. It is stripped from a copy, so the caller's values keep it.
        Boolean rawHasDate = (initialValues != null) ? initialValues.getAsBoolean("has_date") : null;
        boolean hasDate = true;
        if (rawHasDate != null) {
            hasDate = rawHasDate.booleanValue();
        }
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        if (values.containsKey("has_date")) {
            values.remove("has_date");
        }

        int match = uriMatcher.match(uri);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        boolean changed = false;
        ArrayList<String> listFields;
        Uri result;
        // Missing channel fields get defaults before the lookup, so a channel sent with no link is
        // matched against rows whose link is the empty string.
        if (match == BASE_URI_CHANNEL_ID) {
            if (!values.containsKey("title")) {
                values.put("title", Resources.getSystem().getString(android.R.string.untitled));
            }

            if (!values.containsKey("link")) {
                values.put("link", "");
            }

            if (!values.containsKey("last_update")) {
                values.put("last_update", "");
            }

            // Title and link are each UNIQUE in the schema, so a channel that shares only one of
            // them with a stored row is not found here; its insert then returns -1, which throws
            // below.
            Long existingChannelId = findChannelId(db, (String) values.get("title"), (String) values.get("link"));
            if (existingChannelId == null) {
                long insertedId = db.insert("rssfeed_channel", "title", values);
                if (insertedId < 0L) {
                    throw new IllegalStateException("could not insert content values: " + values);
                }

                result = ContentUris.withAppendedId(FeedContract.ChannelsContract.CONTENT_URI, insertedId);
                assert result != null;

                // Only a newly inserted channel notifies observers; a matched one returns its
                // existing URI silently.
                this.notifyChange(result);
            } else {
                result = ContentUris.withAppendedId(FeedContract.ChannelsContract.CONTENT_URI, existingChannelId);
            }

            return result;
        } else if (match != BASE_URI_ENTRY_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        } else {
            // Absent entry fields get defaults, so the lookups and comparisons below see strings
            // rather than missing keys. An entry with no channel_id lands under channel 0.
            if (!values.containsKey("channel_id")) {
                values.put("channel_id", Integer.valueOf(0));
            }

            if (!values.containsKey("title")) {
                values.put("title", Resources.getSystem().getString(android.R.string.untitled));
            }

            if (!values.containsKey("description")) {
                values.put("description", "");
            }

            if (!values.containsKey("summary")) {
                values.put("summary", "");
            }

            if (!values.containsKey("content")) {
                values.put("content", "");
            }

            if (!values.containsKey("link")) {
                values.put("link", "");
            }

            if (!values.containsKey("pubdate")) {
                values.put("pubdate", DateParser.now());
            }

            if (!values.containsKey("updated")) {
                values.put("updated", "");
            }

            if (!values.containsKey("thumb")) {
                values.put("thumb", "");
            }

            // Only a new row takes this default; a rewrite of a matched row keeps its read state.
            boolean readStateGiven = values.containsKey("has_been_read");
            if (!readStateGiven) {
                values.put("has_been_read", Boolean.valueOf(false));
            }

            // Computed after the default is applied, so an entry sent without updated counts as
            // having none.
            boolean hasUpdated = !values.get("updated").equals("");
            if (!values.containsKey("media_link")) {
                values.put("media_link", "");
            }

            if (!values.containsKey("guid")) {
                values.put("guid", "");
            }

            // Unlike the other fields, an empty string here counts as missing and is replaced by
            // the current time.
            if (!values.containsKey("last_update") || values.get("last_update").equals("")) {
                values.put("last_update", DateParser.now());
            }

            long channelId = values.getAsLong("channel_id");
            String title = (String) values.get("title");
            String guid = (String) values.get("guid");
            String thumb = (String) values.get("thumb");
            // Look the entry up by guid first, then by title, thumbnail and (optionally) date
            Map<String, String> found = findEntryByGuid(db, channelId, guid, title);
            Long entryId = null;
            if (found == null) {
                String pubDate = null;
                // With has_date false, pubDate stays null and findEntryByTitle drops its pubdate
                // condition, so an entry whose date changes between fetches still matches.
                if (hasDate) {
                    pubDate = (String) values.get("pubdate");
                }

                found = findEntryByTitle(db, channelId, title, pubDate, thumb);
            }

            if (found == null) {
                try {
                    // The row is inserted first because the thumbnail path embeds the generated
                    // id. For id 42, _data becomes thumb_42.bmp under cacheDir, and the update
                    // that follows writes it.
                    long insertedId = db.insert("rssfeed_entry", "title", values);
                    if (insertedId < 0L) {
                        throw new IllegalStateException("could not insert content values: " + values);
                    }

                    Uri entryUri = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, insertedId);
                    if (thumb != null && !thumb.equals("")) {
                        if (!cacheDir.exists()) {
                            cacheDir.mkdirs();
                        }

                        values.put("_data", new File(cacheDir, "thumb_" + insertedId + ".bmp").getPath());
                    } else {
                        values.put("_data", "");
                    }

                    // Second write of the full values, now including _data; an entry with no thumb
                    // stores an empty _data.
                    db.update("rssfeed_entry", values, "_id=?", new String[] {String.valueOf(insertedId)});
                    assert entryUri != null;

                    this.notifyChange(entryUri);
                    return entryUri;
                } catch (Exception e) {
                    throw e;
                }
            } else {
                if (!readStateGiven) {
                    values.remove("has_been_read");
                }
                // The lookup maps hold every column as a string, so the id is parsed back to a
                // long.
                String idString = found.get("_id");
                if (idString != null) {
                    entryId = Long.parseLong(idString);
                }

                // When the feed supplies updated, a matched row is rewritten without comparing any
                // other field. Observers are notified only if the stored updated text differs:
                // with stored "A" and new "A", the row is still written but no notice goes out.
                if (hasUpdated && entryId != null) {
                    String oldUpdated = found.get("updated");
                    String newUpdated = (String) values.get("updated");
                    Uri entryUri = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, entryId);
                    db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(entryId)});
                    assert entryUri != null;

                    if (oldUpdated != null) {
                        oldUpdated.equals(newUpdated);
                    }

                    if (oldUpdated == null || !oldUpdated.equals(newUpdated)) {
                        this.notifyChange(entryUri);
                    }

                    return entryUri;
                }

                // Changes to these fields are shown in the list, so observers get notified
                listFields = new ArrayList<>();
                listFields.add("title");
                listFields.add("pubdate");
                listFields.add("updated");
                listFields.add("thumb");
                listFields.add("media_link");
                boolean listFieldsChanged = hasChangedFields(found, values, listFields);
                // A change in these fields alone still rewrites the row but sends no notice.
                ArrayList<String> otherFields = new ArrayList<>();
                otherFields.add("description");
                otherFields.add("summary");
                otherFields.add("content");
                otherFields.add("link");
                otherFields.add("author");
                otherFields.add("last_update");
                boolean otherFieldsChanged = hasChangedFields(found, values, otherFields);
                if (listFieldsChanged || otherFieldsChanged) {
                    changed = true;
                }

                if (changed) {
                    Uri entryUri = ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, entryId);
                    db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(entryId)});
                    assert entryUri != null;

                    if (listFieldsChanged) {
                        this.notifyChange(entryUri);
                    }

                    return entryUri;
                }
            }

            // Reached when nothing changed: no write and no notice, and the URI of the matched row
            // is returned.
            return ContentUris.withAppendedId(FeedContract.ItemsContract.CONTENT_URI, entryId);
        }
    }

    /**
     * Both entry-list routes share the directory type; single rows get the item type.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case BASE_URI_CHANNEL_ID:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
            case BASE_URI_ENTRY_ID:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
            case INSTANCE_URI_CHANNEL_ID:
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
            case INSTANCE_URI_ENTRY_ID:
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
            case ENTRY_LIST_URI_CHANNEL_ID:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Only entries/# is served. openFileHelper opens the file named in the row's _data column,
     * which insertInTransaction fills with the thumbnail path. The catch replaces the original
     * exception with one that has no message.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if(uriMatcher.match(uri) != INSTANCE_URI_ENTRY_ID) {
            throw new IllegalArgumentException("openFile only supported for entry id");
        } else {
            try {
                return openFileHelper(uri, mode);
            } catch (FileNotFoundException e) {
                throw new FileNotFoundException();
            }
        }
    }

    /**
     * Each route sets the table and filter: instance routes match one _id, the list route filters
     * by channel_id, and the entry routes default to newest pubdate first. The cursor is tied to
     * the request URI, so change notices for that URI reach its observers.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String defaultOrderBy = null;
        switch (uriMatcher.match(uri)) {
            case BASE_URI_CHANNEL_ID:
                qb.setTables("rssfeed_channel");
                qb.setProjectionMap(channelProjectionMap);
                break;
            case BASE_URI_ENTRY_ID:
                qb.setTables("rssfeed_entry");
                qb.setProjectionMap(entryProjectionMap);
                defaultOrderBy = "pubdate DESC";
                break;
            case INSTANCE_URI_CHANNEL_ID:
                qb.setTables("rssfeed_channel");
                // "#" in the matcher accepts only digits, so the concatenated segment is a bare
                // number.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case INSTANCE_URI_ENTRY_ID:
                qb.setTables("rssfeed_entry");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case ENTRY_LIST_URI_CHANNEL_ID:
                qb.setTables("rssfeed_entry");
                qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
                qb.setProjectionMap(entryProjectionMap);
                defaultOrderBy = "pubdate DESC";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        // A non-empty caller order wins. Otherwise the channel and instance routes leave ordering
        // to SQLite.
        if(TextUtils.isEmpty(sortOrder)) {
            orderBy = defaultOrderBy;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        c.setNotificationUri(this.getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Returns the _id (column 0 in the schema) of the first channel with exactly this title and
     * link, or null when there is none.
     */
    private static Long findChannelId(SQLiteDatabase db, String title, String link) {
        Long channelId = null;
        Cursor c = null;

        try {
            c = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?", new String[] {title, link});
            if (c.moveToFirst()) {
                channelId = Long.valueOf(c.getLong(0));
            }

            return channelId;
        } finally {
            if (c != null) {
                c.close();
            }

        }
    }

    /**
     * Returns null without querying when guid is null or empty. Otherwise it matches guid within
     * the channel, plus title when one is given, and copies the first row into a map from column
     * name to string.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title) {
        Long itemId = null;
        Cursor c = null;
        if(guid != null && guid.length() > 0) {
            try {
                Map<String, String> e = null;
                ArrayList<String> qa = new ArrayList<>();
                qa.add(guid);
                qa.add(Long.toString(channelId));
                String q = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
                if (title != null) {
                    qa.add(title);
                    q = q + " AND title=?";
                }

                c = db.rawQuery(q, qa.toArray(new String[qa.size()]));
                if (c.moveToFirst()) {
                    itemId = Long.valueOf(c.getLong(0));
                    e = new HashMap<>();
                    e.put("_id", Long.toString(itemId.longValue()));
                    e.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));

                    // Column 0 is _id, stored above, so copying starts at 1; updated is copied a
                    // second time here.
                    for (int i = 1; i < c.getColumnCount(); ++i) {
                        e.put(c.getColumnName(i), c.getString(i));
                    }
                }

                return e;
            } finally {
                if (c != null) {
                    c.close();
                }

            }
        } else {
            return null;
        }
    }

    /**
     * thumb is always part of the match, so the same title with a new thumbnail counts as a new
     * entry, while pubdate is matched only when pubDate is non-null. Returns the first row as a
     * string map, or null.
     */
    private static Map<String, String> findEntryByTitle(SQLiteDatabase db, long channelId, String title, String pubDate, String thumb) {
        Long itemId = null;
        Cursor c = null;

        try {
            Map<String, String> e = null;
            ArrayList<String> qa = new ArrayList<>();
            qa.add(title);
            qa.add(Long.toString(channelId));
            qa.add(thumb);
            String q = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
            if (pubDate != null) {
                qa.add(pubDate);
                q = q + " AND pubdate=?";
            }

            c = db.rawQuery(q, qa.toArray(new String[qa.size()]));
            if (c.moveToFirst()) {
                itemId = Long.valueOf(c.getLong(0));
                e = new HashMap<>();
                e.put("_id", Long.toString(itemId.longValue()));
                e.put("updated", c.getString(c.getColumnIndexOrThrow("updated")));

                for (int i = 1; i < c.getColumnCount(); ++i) {
                    e.put(c.getColumnName(i), c.getString(i));
                }
            }

            return e;
        } finally {
            if (c != null) {
                c.close();
            }

        }
    }

    /**
     * Reports whether any listed field differs between the stored row and the new values, treating
     * two nulls as equal and one null as a change. Stored values are strings, so a new value that
     * is not a String differs even when its text is the same. For example, stored title "News" and
     * new "News" give no change, while stored author "Ann" with no author in the new values gives
     * a change.
     */
    private static boolean hasChangedFields(Map<String, String> existingItemValues, ContentValues newItemValues, List<String> fields) {
        boolean mod = false;

        for (String s : fields) {
            Object ev = existingItemValues.get(s);
            Object nv = newItemValues.get(s);
            if (ev != null && nv != null ? !ev.equals(nv) : ev != nv) {
                mod = true;
            }
        }

        return mod;
    }

    /**
     * On instance routes the id from the path is ANDed with the caller's selection, so channels/7
     * with "title=?" becomes "_id=7 AND (title=?)". Observers of the URI are notified even when no
     * row matched.
     */
    @Override
    public final int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = null;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case INSTANCE_URI_CHANNEL_ID:
                selection = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                table = "rssfeed_channel";
                break;
            case BASE_URI_CHANNEL_ID:
                table = "rssfeed_channel";
                break;
            case INSTANCE_URI_ENTRY_ID:
                selection = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                table = "rssfeed_entry";
                break;
            case BASE_URI_ENTRY_ID:
                table = "rssfeed_entry";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int result = db.update(table, values, selection, selectionArgs);
        this.notifyChange(uri);
        return result;
    }

    /**
     * Routes exactly as updateInTransaction does; deleting a channel leaves its rows in
     * rssfeed_entry in place.
     */
    @Override
    public final int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        String table = null;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case INSTANCE_URI_CHANNEL_ID:
                selection = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                table = "rssfeed_channel";
                break;
            case BASE_URI_CHANNEL_ID:
                table = "rssfeed_channel";
                break;
            case INSTANCE_URI_ENTRY_ID:
                selection = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
                table = "rssfeed_entry";
                break;
            case BASE_URI_ENTRY_ID:
                table = "rssfeed_entry";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int result = db.delete(table, selection, selectionArgs);
        this.notifyChange(uri);
        return result;
    }

    /**
     * Opens rssfeed.db at schema version 4.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * cacheDir must be set before trimming, because the writable open inside trimOldEntries
         * can run onUpgrade, whose rebuild path deletes files in cacheDir.
         */
        DatabaseHelper(Context context) {
            super(context, "rssfeed.db", null, 4);
            cacheDir = context.getExternalCacheDir();
            trimOldEntries();
        }

        private static void deleteCachedFiles() {
            if (cacheDir.isDirectory()) {
                String[] tmpFiles = cacheDir.list();

                for (int i = 0; i < tmpFiles.length; ++i) {
                    (new File(cacheDir, tmpFiles[i])).delete();
                }
            }

        }

        // Keeps only the newest 100 entries of every channel that holds more than 200
        private void trimOldEntries() {
            SQLiteDatabase db = null;
            db = this.getWritableDatabase();
            Cursor entries = null;
            Cursor channels = db.rawQuery("SELECT * FROM rssfeed_channel", null);

            if (channels != null && channels.moveToFirst()) {
                do {
                    long channelId = channels.getLong(0);
                    SQLiteStatement countStatement = db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channelId);
                    long entryCount = countStatement.simpleQueryForLong();
                    countStatement.close();
                    // A channel is trimmed only once it holds more than 200 entries, and is then
                    // cut back to 100: with 250 entries, 150 are removed; with 180, none are.
                    if (entryCount > 200L) {
                        if (entries != null) {
                            entries.close();
                        }
                        // LIMIT -1 OFFSET 100 selects every row after the newest 100 by pubdate.
                        // Because pubdate is TEXT, that order is a string comparison. The same
                        // subquery drives the delete below.
                        entries = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)", null);
                        if (entries.moveToFirst()) {
                            do {
                                // Thumbnail files are deleted before the rows, because their paths
                                // live only in the rows' _data column; an empty path names no
                                // existing file.
                                int thumbNdx = entries.getColumnIndex("_data");
                                if (thumbNdx != -1) {
                                    String thumbPath = entries.getString(thumbNdx);
                                    File thumbFile = new File(thumbPath);
                                    if (thumbFile.exists()) {
                                        thumbFile.delete();
                                    }
                                }
                            } while (entries.moveToNext());
                        }

                        db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
                    }
                } while (channels.moveToNext());
            }

            if (channels != null) {
                channels.close();
            }

            if (entries != null) {
                entries.close();
            }

        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // Channel title and link are each UNIQUE on their own. The entry table has no key
            // besides _id, so only the lookups in insertInTransaction keep duplicate entries out.
            db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");
            db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,author TEXT,thumb TEXT,has_been_read boolean,media_link TEXT,guid TEXT,last_update TEXT,_data TEXT);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            assert newVersion == 4;
            // Versions 1 to 3 replay each later column step in order, so upgrading from 2 adds
            // both guid and last_update; version 4 needs nothing. Any other version pair drops
            // both tables, clears the cached files and recreates the schema, losing all stored
            // data.
            if (newVersion == 4 && oldVersion > 0 && oldVersion <= 4) {
                switch (oldVersion) {
                    case 1:
                        this.updateVersion1(db);
                        this.updateVersion2(db);
                        this.updateVersion3(db);
                        return;
                    case 2:
                        this.updateVersion2(db);
                        this.updateVersion3(db);
                        return;
                    case 3:
                        this.updateVersion3(db);
                        return;
                    case 4:
                        return;
                    default:
                        return;
                }
            } else {
                db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
                db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
                deleteCachedFiles();
                this.onCreate(db);
            }
        }

        /**
         * Each step adds one column and swallows the SQLException raised when that column already
         * exists, so replaying a step does no harm.
         */
        private void updateVersion1(SQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
            } catch (SQLException e) {
                // column already exists
            }

        }

        private void updateVersion2(SQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
            } catch (SQLException e) {
                // column already exists
            }

        }

        private void updateVersion3(SQLiteDatabase db) {
            try {
                db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
            } catch (SQLException e) {
                // column already exists
            }

        }
    }
}
