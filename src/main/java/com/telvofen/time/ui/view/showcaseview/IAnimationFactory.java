/*
 * Contract for showcase animations: moving the showcase target to a point, and fading a view in or
 * out over a given duration with start or end callbacks.
 */
package com.telvofen.time.ui.view.showcaseview;

import android.graphics.Point;
import android.view.View;

public interface IAnimationFactory {
    void animateTargetToPoint(MaterialShowcaseView showcaseView, Point targetPoint);

    void fadeInView(View target, long duration, AnimationStartListener listener);

    void fadeOutView(View target, long duration, AnimationEndListener listener);

    public interface AnimationStartListener {
        void onAnimationStart();
    }

    public interface AnimationEndListener {
        void onAnimationEnd();
    }
}
