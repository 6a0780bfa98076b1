/*
 * Animation listener that holds one view. Only the end callback acts, so the view stays visible
 * for the whole animation.
 */
package com.mivorio.dev453956.app919610;

import android.view.View;
import android.view.animation.Animation;

// Hides a view once the animation that slides it out ends.
public final class ViewAnimationListener implements Animation.AnimationListener {
    private final View view;

    public ViewAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE also drops the view from layout, so its space closes up.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
