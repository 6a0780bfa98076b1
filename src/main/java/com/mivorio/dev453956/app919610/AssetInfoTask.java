/*
 * Reads the tags of one asset on a background thread and passes the result to the listener in
 * onPostExecute. Any RuntimeException while reading gives null. The retriever and the descriptor
 * are released in every case.
 */
package com.mivorio.dev453956.app919610;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, then hands them to its listener; null when they cannot be read.
 */
final class AssetInfoTask extends BaseInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsListener listener;

    AssetInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes inside the larger file that the
            // descriptor points into. With the descriptor alone, reading would start at that
            // file's first byte.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on success and on failure alike, so the descriptor passed in is closed
            // here even when setDataSource throws.
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetailsLoaded(details);
    }
}
