/*
 * Single-method callback; implementers must handle a null argument as well as filled details.
 */
package com.mivorio.dev453956.app919610;

/**
 * Receives a track file's tags on the main thread; null details when the file could not be read.
 */
interface TrackDetailsListener {
    void onTrackDetailsLoaded(TrackDetails details);
}
