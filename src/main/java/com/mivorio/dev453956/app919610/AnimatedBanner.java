package com.mivorio.dev453956.app919610;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

// Banner view that is inflated into a container and may slide out of view after a delay.
public abstract class AnimatedBanner {
    BannerListener callback = null;
    boolean shown = false;
    boolean dismissed = false;

    // Local protected API - must be implemented by client.

    // Bind the inflated banner view.
    protected abstract boolean bindView(Activity owner, View view);

    // Return the integer resource ID of the layout to present for this banner.
    protected abstract int getLayoutId();

    // Return true if the banner view should be inflated.
    protected abstract boolean shouldShow();

    /**
     * These lifecycle hooks do nothing unless a subclass overrides them.
     */
    protected void onPause(Activity owner) {}

    protected void onResume(Activity owner) {}

    protected void onDestroy(Activity owner) {}

    // Concrete protected methods.

    // Show the banner view in the target activity and container.
    public boolean show(Activity target, ViewGroup container, int position) {
        // Stays false when target or container is null, shouldShow() is false, or inflation
        // returns nothing.
        boolean shown = false;
        if (target != null && container != null) {
            View bannerView = null;
            LayoutInflater inflater = target.getLayoutInflater();
            int bannerLayoutId = getLayoutId();
            if (shouldShow() && inflater != null) {
                // With a null root, the layout's root params are not applied. addView then gives
                // the container's default params.
                bannerView = inflater.inflate(bannerLayoutId, null);
                if (bannerView != null) {
                    // The result of bindView is not checked, so the view is added either way.
                    bindView(target, bannerView);
                }
            }
            if (bannerView != null) {
                container.addView(bannerView);
                shown = true;
                // After 20 seconds the banner slides out downwards (bottom) or upwards (top).
                if (position == BannerAds.Position.BOTTOM) {
                    if (BannerAds.AutoHide.isEnabled(target)) {
                        // new Handler() binds to the calling thread's Looper, so show must run on
                        // a thread that has one, such as the UI thread.
                        Handler pauseHandler = new Handler();
                        TranslateAnimation hideBanner =
                                new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                        // The slide takes 500 ms, and factor 1 speeds up quadratically.
                        hideBanner.setDuration(500);
                        hideBanner.setInterpolator(new AccelerateInterpolator(1));
                        hideBanner.setAnimationListener(new ViewAnimationListener(bannerView));
                        // 20000 ms is the 20-second delay before the slide starts.
                        pauseHandler.postDelayed(
                                new HideAnimationTask(bannerView, hideBanner),
                                20000);
                    }
                } else {
                    if (position == BannerAds.Position.TOP) {
                        if (BannerAds.AutoHide.isEnabled(target)) {
                            Handler pauseHandler = new Handler();
                            TranslateAnimation hideBanner =
                                    new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
                            hideBanner.setDuration(500);
                            hideBanner.setInterpolator(new AccelerateInterpolator(1));
                            hideBanner.setAnimationListener(new ViewAnimationListener(bannerView));
                            pauseHandler.postDelayed(
                                    new HideAnimationTask(bannerView, hideBanner),
                                    20000);
                        }
                    }
                }
            }
        }
        return shown;
    }
}
