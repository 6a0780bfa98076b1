/*
 * Reads the tags of one track URI in the background. doInBackground opens a MediaMetadataRetriever
 * on it, copies the tags out and releases it, and onPostExecute passes the result, possibly null,
 * to the listener on the main thread.
 */
package com.mivorio.dev453956.app919610;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file, on the device or on a server, then hands them to its listener;
 * null when they cannot be read.
 */
final class FileInfoTask extends BaseInfoTask<String, TrackDetails> {
    private final TrackDetailsListener listener;

    FileInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The prefix test is case-sensitive; remote URLs use the setDataSource form that takes
            // request headers (here none), and everything else is opened as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetailsLoaded(details);
    }
}
