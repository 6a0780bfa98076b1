/*
 * Holds the numbers parsed from a status page plus the genre header, as package-visible fields
 * that the parser sets directly.
 */
package com.mivorio.dev453956.app919610;

/**
 * The figures of a stream server's status page. empty() is the one instance that stands for none.
 */
final class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();

    // Non-zero while the server has a source on air.
    int online;
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    // In kbit/s.
    int bitrate;
    /**
     * Starts empty, and the parser stores "" for a missing header.
     */
    String genre = "";

    static ListenerStats empty() {
        return EMPTY;
    }

    String getGenre() {
        return genre;
    }
}
