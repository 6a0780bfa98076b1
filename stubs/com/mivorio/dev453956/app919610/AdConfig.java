/*
 * Stand-in for the ad service's configuration: the ad service is not rebuilt (see AdLoader).
 */
package com.mivorio.dev453956.app919610;

public final class AdConfig {
    // Where on a screen an ad goes.
    public enum AdPlacement {
        CONTENT
    }
}
