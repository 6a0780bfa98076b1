/*
 * Static rules the audio cache checks before storing or fetching files; only the storage check
 * depends on the device's state.
 */
package com.mivorio.dev453956.app919610;

import android.os.Environment;

/**
 * What the audio cache may do.
 */
public class CachePolicy {
    // Downloads go to external storage, so they need it mounted and writable.
    public static boolean isStorageAvailable() {
        // Storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable
        // here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Downloaded files may stay pinned in the cache.
    public static boolean canKeepCache() {
        return true;
    }

    // Queued downloads may be started again without the user asking.
    public static boolean canDownloadInBackground() {
        return true;
    }
}
