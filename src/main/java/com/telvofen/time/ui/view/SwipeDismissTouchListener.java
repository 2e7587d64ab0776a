/*
 * Tracks each touch sequence on the wrapped view through raw screen coordinates and a
 * VelocityTracker, which exists only when canDismiss allowed it at ACTION_DOWN; without it later
 * events are ignored. Once the move passes the slop and is mostly horizontal it becomes a swipe:
 * the parent stops intercepting, the view gets a cancel so no click fires, and translation and
 * alpha follow the finger. ACTION_UP chooses between the dismiss animation and a slide back, and
 * reset releases the tracker on up and cancel.
 */
package com.telvofen.time.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be swiped sideways to dismiss what it shows. While the callbacks allow it, the view
 * follows the finger and fades; let go past a third of its width, or flung that way, it slides
 * out, the callbacks' onDismiss runs and the view comes back in place; otherwise it slides back.
 * Taps are left to the view's own click listener.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // Sixteen times the system minimum fling speed, so only a fast flick dismisses a view
        // moved less than a third of its width.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        // The platform's short animation time is used for both the slide-out and the slide-back.
        animationTime = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because the view itself moves under the finger, which
                // would skew view-relative x values.
                downX = event.getRawX();
                downY = event.getRawY();
                // canDismiss is asked once per gesture; if it refuses, no tracker is made and the
                // whole gesture is left to the view.
                if (callbacks.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // Returning false lets the view see the down as well, so its own click handling
                // still works for taps.
                return false;

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) break;
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // A swipe needs a horizontal move past the slop with the vertical move under half
                // of it: dx 40, dy 15 qualifies; dx 40, dy 25 does not.
                if (!swiping && Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    if (view.getParent() != null) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // the press turns into a swipe: the view must not take it as a click
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    view.setTranslationX(deltaX);
                    // Alpha falls from 1 to 0 over half the width; width 600 and dx 150 gives 1 -
                    // 300/600 = 0.5. Math.max(1, width) avoids dividing by zero before layout.
                    view.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / Math.max(1, view.getWidth()))));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) break;
                velocityTracker.addMovement(event);
                // The unit 1000 makes the velocity pixels per second, the unit of
                // minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float deltaX = event.getRawX() - downX;
                float velocityX = velocityTracker.getXVelocity();
                // A fling counts only in the direction already dragged, so dragging right and
                // flinging left does not dismiss; with width 600 any release past 200 px
                // dismisses.
                boolean dismiss = swiping && (Math.abs(deltaX) > view.getWidth() / 3f
                        || (Math.abs(velocityX) >= minFlingVelocity && Math.signum(velocityX) == Math.signum(deltaX)));
                // swiping is saved before reset clears it, for the return value below.
                boolean wasSwiping = swiping;
                reset();
                if (dismiss) {
                    view.animate().translationX(deltaX > 0 ? view.getWidth() : -view.getWidth()).alpha(0f)
                            .setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The listener is removed first, so later animations on this
                                    // view cannot call onDismiss again.
                                    view.animate().setListener(null);
                                    // onDismiss runs while the view is still off screen and
                                    // transparent; only then is it put back in place and made
                                    // opaque.
                                    callbacks.onDismiss(view, token);
                                    view.setTranslationX(0f);
                                    view.setAlpha(1f);
                                }
                            });
                    return true;
                }
                slideBack();
                // A tap that never became a swipe returns false, leaving the up to the view's
                // click listener.
                return wasSwiping;
            }

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) break;
                // A cancelled gesture never dismisses; the view animates back to rest.
                reset();
                slideBack();
                break;
        }
        return false;
    }

    private void slideBack() {
        // Clearing the listener means an earlier dismiss animation's onDismiss cannot fire once
        // this slide back takes over.
        view.animate().translationX(0f).alpha(1f).setDuration(animationTime).setListener(null);
    }

    private void reset() {
        // Recycling and nulling the tracker also makes the rest of the gesture's events be
        // ignored.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        swiping = false;
    }
}
