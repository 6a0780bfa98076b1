/*
 * Models a playlist as a list of AudioItems with a current index, which previous() and advance()
 * move according to the shuffle, repeat and advance modes without ever storing an index out of
 * range. PlaylistExpander builds a Playlist from string arrays, fetching .pls, .m3u and RSS
 * entries over the network and replacing each with the tracks it lists; build() copies its fields
 * into a new Playlist. PlaylistLoader saves one Playlist as JSON in private storage and reads it
 * back through open() then read(). Both helpers keep a volatile state that another thread can
 * poll.
 */
package com.mivorio.dev453956.app919610;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, its play modes and its owner. The id is the class
 * name of the screen that owns the playlist; the owner's names and its asset folder follow from it.
 */
public final class Playlist {

    /**
     * OFF stops at either end, ONE_TRACK replays a track only when it finishes, and ALL_TRACKS
     * wraps from last to first and back.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * SHUFFLE makes both previous() and advance() pick a random track instead of a neighbour.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    // AUTOMATIC goes on to the next track when one ends; MANUAL stops after each track.
    public enum AdvanceMode {
        AUTOMATIC, MANUAL
    }

    // MANUAL: the user asked for the next track; COMPLETED: the track ended.
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * One generator is shared by every playlist.
     */
    private static final Random random = new Random();

    /**
     * Never null: the constructor turns a null id into an empty string.
     */
    public final String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public String displaySetId;
    public String baseAddress;
    public String imageAddress;
    public int imageWidth;
    public int imageHeight;
    // The asset folder that the playlist's asset items are in.
    public final String folder;
    // The owning screen: its class name and its simple name.
    public final String activityClassName;
    public final String activityName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as given, not copied; build() and read() each pass in a fresh list.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex and moveTo only ever store an index that is valid
     * at that moment.
     */
    private int currentIndex = -1;

    Playlist(String id, String playlistKey, List<AudioItem> items) {
        this.id = id != null ? id : "";
        this.items = items;
        activityClassName = this.id;
        // Takes the text after the last dot: "com.mivorio.dev453956.app919610.Radio253425" gives
        // "Radio253425"; an id without a dot is taken whole, since lastIndexOf returns -1.
        activityName = this.id.substring(this.id.lastIndexOf('.') + 1);
        // A key such as "Radio253425/radio_playlist" names the folder; without one it is the owner's name.
        folder = playlistKey != null && playlistKey.contains("/")
                ? playlistKey.substring(0, playlistKey.indexOf('/')) : activityName;
    }

    public int size() {
        return items.size();
    }

    // The item at the index, null when there is none.
    public AudioItem getItem(int index) {
        // An index outside 0 to size-1, including -1, gives null rather than an exception.
        return isSelectable(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // An index outside the list is ignored.
    public void setCurrentIndex(int index) {
        if (isSelectable(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrent(int index) {
        // Before any selection both values are -1, so isCurrent(-1) is then true.
        return index == currentIndex;
    }

    public boolean isSelectable(int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item for which AudioItem.matches holds, or -1 when none does.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Uses exact string equality on the address; the first hit wins, and a null argument
            // never matches.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    // True for the same playlist: the same id. An expanded playlist matches its base.
    public boolean matches(Playlist other) {
        // Only the ids are compared, so two playlists with different tracks still match.
        return other != null && id.equals(other.id);
    }

    // True for the same object, or the same playlist with the same tracks.
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        // Sizes are checked first, so other.getItem(i) below is always in range and never null.
        if (!(other instanceof Playlist) || !matches((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(((Playlist) other).getItem(i))) {
                return false;
            }
        }
        return true;
    }

    // The playlists keep no state shared between them, so there is nothing to check.
    public static void checkConsistency() {
    }

    /**
     * Moves to the previous track; before the first one only with repeat ALL_TRACKS. Returns the
     * new index, or -1 when there is none and the index stays.
     */
    public int previous() {
        // Examples with five tracks in sequential mode: from 3 it moves to 2; from 0 it gives -1
        // unless repeat is ALL_TRACKS, which wraps to 4; with no current track (-1) the same rule
        // applies.
        return moveTo(shuffleMode == ShuffleMode.SHUFFLE ? randomIndex()
                : currentIndex > 0 ? currentIndex - 1
                : repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : -1);
    }

    /**
     * Moves to the next track: the same one again when a track ended with repeat ONE_TRACK, a
     * random one when shuffled, and past the last one only with repeat ALL_TRACKS. Returns the new
     * index, or -1 when there is none and the index stays.
     */
    public int advance(AdvanceReason reason) {
        // A manual skip under ONE_TRACK still moves on; only a finished track is replayed. With no
        // current track, moveTo(-1) gives -1.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return moveTo(currentIndex);
        }
        // With three tracks in sequential mode: from 1 it moves to 2; from 2 it gives -1 unless
        // repeat is ALL_TRACKS, which wraps to 0; from -1 it starts at 0.
        return moveTo(shuffleMode == ShuffleMode.SHUFFLE ? randomIndex()
                : currentIndex + 1 < items.size() ? currentIndex + 1
                : repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1);
    }

    /**
     * The shared exit of previous and advance: an invalid target leaves the current index
     * untouched and returns -1.
     */
    private int moveTo(int index) {
        if (!isSelectable(index)) {
            return -1;
        }
        currentIndex = index;
        return index;
    }

    private int randomIndex() {
        // An empty list has nothing to pick; with one track, index 0 is returned even when it is
        // already current.
        if (items.size() < 2) {
            return items.isEmpty() ? -1 : 0;
        }
        // Draws from size-1 slots and shifts draws at or above the current index up by one, so a
        // valid current track is never drawn: with four tracks and current 2, draws 0, 1 and 2 map
        // to 0, 1 and 3.
        int index = random.nextInt(items.size() - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    // True when an entry of the arrays must be expanded over the network by the playlist manager.
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Only the track types decide; the files array just bounds the loop to the shorter length.
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Kind.fromType(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from the four track arrays. Entries of kind playlist (.pls or .m3u) and
     * feed (RSS) are fetched and replaced by the tracks they list; this runs on a worker thread.
     */
    public static final class PlaylistExpander {
        private enum State {
            /**
             * PENDING until expand starts, RUNNING while it loops, then DONE, FAILED after a fetch
             * error, or CANCELLED by cancel().
             */
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        public String playlistKey;
        public String playlistId;
        public String title;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public String baseAddress;
        public String imageAddress;
        public int imageWidth;
        public int imageHeight;

        /**
         * Collects the tracks of every entry in array order; build() copies the list, so later
         * changes do not reach a built playlist.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel() from another thread stops the loops in expand and readFeed
         * at their next check.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel: entry i of each describes the same track or source.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            return expand(context.getResources().getStringArray(filesResId), context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId), context.getResources().getStringArray(typesResId));
        }

        /**
         * titles, descriptions and trackTypes must each be at least as long as files, since all of
         * them are indexed by the positions of files.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // The loop stops after the first failure or a cancel, leaving later entries unread.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.Kind kind = AudioItem.Kind.fromType(trackTypes[i]);
                try {
                    if (kind == AudioItem.Kind.PLAYLIST) {
                        readStreams(files[i], titles[i], descriptions[i]);
                    } else if (kind == AudioItem.Kind.FEED) {
                        readFeed(files[i]);
                    } else {
                        // Other kinds are kept as single items with no album, artist, year, date
                        // or duration.
                        items.add(new AudioItem(kind, files[i], titles[i], descriptions[i], null, null, null, null, 0));
                    }
                } catch (IOException | XmlPullParserException e) {
                    // An entry that cannot be fetched fails the whole expansion.
                    e.printStackTrace();
                    state = State.FAILED;
                }
            }
            // A FAILED or CANCELLED state is kept, not overwritten by DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        // The stream addresses of a .pls or .m3u playlist, titled by the playlist or by the entry.
        private void readStreams(String url, String entryTitle, String entryDescription) throws IOException {
            // Handles both formats line by line: .pls FileN= and TitleN= lines, and .m3u address
            // lines, each named by the #EXTINF line before it.
            BufferedReader reader = new BufferedReader(new InputStreamReader(open(url), "UTF-8"));
            List<String> uris = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            String name = null;
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    // (?i) makes the key case-insensitive, so file1= and FILE1= count too.
                    if (line.matches("(?i)File\\d+=.*")) {
                        uris.add(line.substring(line.indexOf('=') + 1));
                    } else if (line.matches("(?i)Title\\d+=.*")) {
                        names.add(line.substring(line.indexOf('=') + 1));
                    } else if (line.startsWith("#EXTINF")) {
                        // The name is whatever follows the first comma: "#EXTINF:123,Artist -
                        // Title" gives "Artist - Title".
                        name = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
                        // Lines containing '=' were left out above, so .pls header keys such as
                        // NumberOfEntries=2 are not taken as tracks; each bare address takes the
                        // pending #EXTINF name, which is then cleared.
                        uris.add(line);
                        names.add(name);
                        name = null;
                    }
                }
            } finally {
                reader.close();
            }
            for (int i = 0; i < uris.size(); i++) {
                // The n-th name goes with the n-th address by order of appearance; a missing, null
                // or empty name falls back to the entry's title.
                String streamTitle = i < names.size() && names.get(i) != null && names.get(i).length() > 0
                        ? names.get(i) : entryTitle;
                // Every address becomes a STREAM item that shares the entry's description.
                items.add(new AudioItem(AudioItem.Kind.STREAM, uris.get(i), streamTitle, entryDescription, null, null, null, null, 0));
            }
        }

        // The episodes of an RSS feed: title, enclosure address, description, date and duration.
        private void readFeed(String url) throws IOException, XmlPullParserException {
            InputStream in = open(url);
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the XML declaration.
                parser.setInput(in, null);
                String itemTitle = null;
                String enclosure = null;
                String itemDescription = null;
                String pubDate = null;
                String author = null;
                int duration = 0;
                boolean inItem = false;
                // Also checks the state, so a cancel stops a long feed between events.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING;
                        event = parser.next()) {
                    // getName is null for text events, which then match none of the branches.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        // Clears the values left from the previous item, so one item's fields
                        // never carry over to the next.
                        itemTitle = enclosure = itemDescription = pubDate = author = null;
                        duration = 0;
                    } else if (event == XmlPullParser.START_TAG && inItem) {
                        if ("enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            // nextText reads up to the matching end tag, so the loop resumes after
                            // it.
                            itemTitle = parser.nextText();
                        } else if ("description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if ("pubDate".equals(tag)) {
                            pubDate = parser.nextText();
                        } else if ("author".equals(tag)) {
                            author = parser.nextText();
                        } else if ("duration".equals(tag)) {
                            duration = parseDuration(parser.nextText());
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // Items with no enclosure address are dropped.
                        if (enclosure != null) {
                            items.add(new AudioItem(AudioItem.Kind.FILE, enclosure, itemTitle, itemDescription, null, author,
                                    null, pubDate, duration));
                        }
                    }
                }
            } finally {
                in.close();
            }
        }

        // Seconds of a duration given as seconds, m:ss or h:mm:ss.
        private static int parseDuration(String text) {
            // Each colon-separated part multiplies the total so far by 60: "1:02:03" gives
            // (1*60+2)*60+3 = 3723 and "90" gives 90; any part that is not a number, including
            // empty text, gives 0.
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /**
         * Both timeouts are 15 s. A status other than 200 disconnects and throws an IOException
         * carrying the address and status, which fails the expansion. The caller closes the
         * returned stream.
         */
        private static InputStream open(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            return connection.getInputStream();
        }

        // Null after a failed expansion, so the saved list is kept.
        public Playlist build() {
            // Only FAILED gives null; a cancelled expansion still builds from the tracks collected
            // before the cancel.
            if (state == State.FAILED) {
                return null;
            }
            // Copies the items and settings; the new playlist's current index starts at -1 and its
            // displaySetId is not set.
            Playlist playlist = new Playlist(playlistId, playlistKey, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.baseAddress = baseAddress;
            playlist.imageAddress = imageAddress;
            playlist.imageWidth = imageWidth;
            playlist.imageHeight = imageHeight;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // Stops an expansion in progress; safe from any thread.
        public void cancel() {
            // The loops check the state only between entries and between feed events, so a fetch
            // already in progress finishes first.
            state = State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private storage.
     */
    public static final class PlaylistLoader {
        /**
         * No method here sets CANCELLED; it is written directly to the public state field, which
         * open() then leaves in place.
         */
        public enum LoadState {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        // When the opened file was last written, in ms since the epoch.
        public long lastModified;

        /**
         * Given to the constructor for save(), and replaced by the playlist that read() builds.
         */
        private Playlist playlist;
        private File file;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // Opens a saved playlist; FileNotFoundException when there is none.
        public void open(Context context, String filename) throws IOException {
            // getFileStreamPath resolves the name in the app's private files folder, the same
            // place openFileOutput in save() writes to, so one filename round-trips.
            file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            // A cancel made before open survives; an unreadable file sets ERROR, so read() returns
            // null.
            if (state != LoadState.CANCELLED) {
                state = file.canRead() ? LoadState.RUNNING : LoadState.ERROR;
            }
        }

        // Reads the opened file; null when cancelled.
        public Playlist read(Context context) throws IOException {
            // Needs a prior open(): in any state other than RUNNING, including ERROR and
            // CANCELLED, it returns null.
            if (state != LoadState.RUNNING) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(readText(file));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // kind and uri are required and throw when missing; the other fields are
                    // optional, and absent ones read as null or 0.
                    items.add(new AudioItem(AudioItem.Kind.valueOf(item.getString("kind")), item.getString("uri"),
                            item.optString("title", null), item.optString("description", null), item.optString("album", null),
                            item.optString("artist", null), item.optString("year", null), item.optString("pubDate", null),
                            item.optInt("duration")));
                }
                playlist = new Playlist(json.getString("id"), json.optString("playlistKey", null), items);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.displaySetId = json.optString("displaySetId", null);
                playlist.baseAddress = json.optString("baseAddress", null);
                playlist.imageAddress = json.optString("imageAddress", null);
                playlist.imageWidth = json.optInt("imageWidth");
                playlist.imageHeight = json.optInt("imageHeight");
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                // An index out of range for the loaded items is ignored and leaves -1.
                playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            } catch (IllegalArgumentException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
            state = LoadState.DONE;
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // Needs a playlist, either from the constructor or from a previous read().
            state = LoadState.RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    // org.json's put drops a key whose value is null, so null fields are absent
                    // from the file and read back as null.
                    array.put(new JSONObject().put("kind", item.kind.name()).put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album).put("artist", item.artist)
                            .put("year", item.year).put("pubDate", item.pubDate).put("duration", item.duration));
                }
                // The folder is written with a trailing slash as playlistKey, so the constructor
                // splits the same folder back out when the file is read.
                JSONObject json = new JSONObject().put("id", playlist.id).put("playlistKey", playlist.folder + "/")
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("author", playlist.author).put("category", playlist.category)
                        .put("displaySetId", playlist.displaySetId).put("baseAddress", playlist.baseAddress)
                        .put("imageAddress", playlist.imageAddress).put("imageWidth", playlist.imageWidth)
                        .put("imageHeight", playlist.imageHeight).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("advanceMode", playlist.advanceMode.name())
                        .put("currentIndex", playlist.getCurrentIndex()).put("items", array);
                // MODE_PRIVATE replaces any earlier file with this name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
            state = LoadState.DONE;
        }

        private static String readText(File file) throws IOException {
            // Lines are joined with newlines, which the JSON parser ignores.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(file), "UTF-8"));
            try {
                StringBuilder text = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line).append('\n');
                }
                return text.toString();
            } finally {
                reader.close();
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }
    }
}
