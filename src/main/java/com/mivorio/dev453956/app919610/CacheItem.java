/*
 * Mutable record of an episode's cache state, file path, playback position and pin flag, kept by
 * AudioCacheMap. copy gives an independent snapshot whose later changes never reach the original.
 */
package com.mivorio.dev453956.app919610;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the state of an episode and of its downloaded file.
 */
public class CacheItem {
    // Cache and playback states; the names are stored and broadcast, so they stay fixed.
    public enum CacheState {
        NONE(0),
        READY(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(0);

        // String shown for the state, 0 for states that show nothing.
        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        public String getLabel(Context context) {
            // NONE, READY and STOPPED have label 0 and show as "", so callers can set the text
            // without a null check.
            return label != 0 ? context.getString(label) : "";
        }
    }

    public CacheState state = CacheState.NONE;
    // Full path of the downloaded file, "" until a file name is set.
    public String filePath = "";
    public boolean downloaded;
    // Playback position in ms, -1 when unknown.
    public int index = -1;
    // The downloaded file is kept in the cache.
    public boolean pinned;

    /**
     * Returns a new item in state NONE, with index -1 and an empty path; each call returns a
     * separate instance.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or a String, so this field-by-field copy shares nothing
     * mutable with the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.filePath = filePath;
        item.downloaded = downloaded;
        item.index = index;
        item.pinned = pinned;
        return item;
    }
}
