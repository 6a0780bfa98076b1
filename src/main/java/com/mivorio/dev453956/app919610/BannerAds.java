/*
 * Constants and a resource lookup that configure AnimatedBanner's banners: where the container
 * sits and whether a shown banner hides itself.
 */
package com.mivorio.dev453956.app919610;

import android.app.Activity;

// Settings of the banners that AnimatedBanner shows.
public final class BannerAds {
    // Where the banner's container sits on the screen.
    public static final class Position {
        public static final int TOP = 0;
        public static final int BOTTOM = 1;
    }

    // Whether a shown banner slides out by itself.
    public static final class AutoHide {
        public static boolean isEnabled(Activity activity) {
            // The resource is read on every call, so the value follows the current configuration's
            // resources.
            return activity.getResources().getBoolean(R.bool.banner_auto_hide);
        }
    }
}
