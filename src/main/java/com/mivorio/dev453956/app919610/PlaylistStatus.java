/*
 * Lists the states of loading, expanding and saving a playlist, each with its failure and cancel
 * outcome.
 */
package com.mivorio.dev453956.app919610;

// Status of a playlist manager's last request; the names are stored and broadcast.
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
