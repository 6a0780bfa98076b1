/*
 * Holds just the two choices, with no fields or behaviour.
 */
package com.mivorio.dev453956.app919610;

// How an episode is played: streamed from its server, or downloaded first and then played.
public enum PlayerType {
    STREAM, DOWNLOAD
}
