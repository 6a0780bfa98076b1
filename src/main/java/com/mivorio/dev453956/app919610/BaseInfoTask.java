/*
 * Base for background tasks that read a track's tags with MediaMetadataRetriever. A subclass
 * creates the retriever in doInBackground, copies the tags out with readTags and then hands the
 * retriever to release, whatever the outcome.
 */
package com.mivorio.dev453956.app919610;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A fetch of a track's details off the main thread; the screen keeps the running one to cancel it.
 */
abstract class BaseInfoTask<P, R> extends AsyncTask<P, Void, R> {
    // A callback on the tags of a track, under the name Radio253425's own InfoCallback implements.
    interface OnTrackInfoListener {
        void onTrackInfoFound(MediaMetadataRetriever retriever);
    }

    // The artist, album and year tags of the retriever's source.
    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        // A tag the source lacks comes back as null, so callers can see a null artist, album or
        // year rather than "".
        TrackDetails details = new TrackDetails();
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

    static void release(MediaMetadataRetriever retriever) {
        // A failed release is only printed, so calling this from a finally block never replaces
        // the task's own result or exception.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
