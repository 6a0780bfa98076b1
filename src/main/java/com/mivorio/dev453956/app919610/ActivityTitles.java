/*
 * Looks up a root-screen title by position and returns an empty string for any index outside 0 to
 * length minus one, so index 5 of a five-entry array gives "".
 */
package com.mivorio.dev453956.app919610;

import android.content.Context;

public final class ActivityTitles {
    // The title of entry index of the root screen's list, "" for no entry.
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
