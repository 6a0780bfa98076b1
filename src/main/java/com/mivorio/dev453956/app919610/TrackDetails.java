/*
 * Plain mutable holder, filled field by field and handed to TrackDetailsListener.
 */
package com.mivorio.dev453956.app919610;

/**
 * The tags of a track file that the track-info dialog shows; null where the file has none.
 */
final class TrackDetails {
    String artist;
    String album;
    String year;
}
