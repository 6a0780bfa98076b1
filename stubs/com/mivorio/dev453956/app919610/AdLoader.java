/*
 * Stand-in for the ad service: it places no ad, so every screen runs with its ad container empty.
 * The names are those the screens call.
 */
package com.mivorio.dev453956.app919610;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    public static void load(Activity activity, LinearLayout container) {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void loadAds(Activity activity, LinearLayout container) {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPlacement placement, boolean suppressAdMob) {
    }

    public static void loadAdsForPlacement(Activity activity, LinearLayout container, AdConfig.AdPlacement placement, boolean suppressAdMob) {
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
