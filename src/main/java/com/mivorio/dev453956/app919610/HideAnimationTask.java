/*
 * Wraps a view and an animation in a Runnable, so that starting the animation can be posted or
 * scheduled to run later.
 */
package com.mivorio.dev453956.app919610;

import android.view.View;
import android.view.animation.Animation;

// Starts the animation that slides a view out.
public final class HideAnimationTask implements Runnable {
    private final View view;
    private final Animation animation;

    public HideAnimationTask(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
