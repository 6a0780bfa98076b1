/*
 * An immutable track description with a kind, an address and tag texts. It travels between
 * components as a Parcelable. Two items count as the same track only when they have the same
 * non-empty address. The Kind enum names the track types and tells live streams and expandable
 * entries apart from the rest.
 */
package com.mivorio.dev453956.app919610;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, an audio file on a server, a bundled asset or a file on
 * the device. Items are compared by their address.
 */
public final class AudioItem implements Parcelable {

    /**
     * The kind of an entry, named in the playlists' track-type arrays by its lower-case name
     * ("stream", "file", "asset", "local"). "playlist" (a .pls or .m3u file of streams) and "feed"
     * (a podcast's RSS feed) are expanded into the entries they list.
     */
    public enum Kind {
        STREAM, FILE, ASSET, LOCAL, PLAYLIST, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // True for the kinds that the playlist manager expands over the network.
        public boolean isExpandable() {
            return this == PLAYLIST || this == FEED;
        }

        // The kind a track-type string names; FILE for an unknown one.
        public static Kind fromType(String type) {
            // The comparison ignores case, so "Stream" and "STREAM" both give STREAM. A null or
            // unknown type matches no kind and gives FILE.
            for (Kind kind : values()) {
                if (kind.name().equalsIgnoreCase(type)) {
                    return kind;
                }
            }
            return FILE;
        }
    }

    /**
     * Its address is "", so the empty item is never playable and never matches any item, not even
     * itself.
     */
    private static final AudioItem EMPTY = new AudioItem(Kind.FILE, "", "", "", null, null, null, null, 0);

    public final Kind kind;
    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    // The date as the feed gives it.
    public final String pubDate;
    // Length in seconds, 0 when unknown.
    public final int duration;

    public AudioItem(Kind kind, String uri, String title, String description, String album, String artist,
            String year, String pubDate, int duration) {
        this.kind = kind;
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.pubDate = pubDate;
        this.duration = duration;
    }

    // The shared item that stands for no track.
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    public boolean isLocalFile() {
        return kind == Kind.LOCAL;
    }

    // True for an item on a web server.
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isPlayable() {
        // PLAYLIST and FEED entries never play as they are; only the entries they expand into can.
        return uri != null && uri.length() > 0 && !kind.isExpandable();
    }

    // True when the item has a public address worth sharing.
    public boolean hasDetails() {
        return isRemote();
    }

    // True for the same track: the same address.
    public boolean matches(AudioItem other) {
        // A null or empty address never matches, which keeps items without an address from all
        // counting as one track.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // A null first item gives false. A null second item also gives false, through matches.
        return first != null && first.matches(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order has to be the same as the read order in createFromParcel. The kind goes
        // in by its name and comes back through valueOf.
        out.writeString(kind.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments from left to right, so the reads come in the order
            // writeToParcel wrote them.
            return new AudioItem(Kind.valueOf(in.readString()), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
