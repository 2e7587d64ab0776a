/*
 * Plays a one-shot bounce-in on a view by animating alpha and both scale axes together.
 */
package com.telvofen.time.ui.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public final class AnimationUtils {

    /**
     * The four keyframes of each animator are spaced evenly over 800 ms: scale goes 0.3, 1.05,
     * 0.9, 1, while alpha reaches full opacity a third of the way through.
     */
    public static final void animateBounceIn(View view) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", 0F, 1F, 1F, 1F),
                ObjectAnimator.ofFloat(view, "scaleX", 0.3F, 1.05F, 0.9F, 1F),
                ObjectAnimator.ofFloat(view, "scaleY", 0.3F, 1.05F, 0.9F, 1F)
        );
        set.setDuration(800);
        set.start();
    }

}
