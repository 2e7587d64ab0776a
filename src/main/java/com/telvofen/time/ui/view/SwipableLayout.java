/*
 * Detects a mostly sideways drag over its children, moves every child with the finger through
 * translationX, and on release either completes a swipe or snaps back. onInterceptTouchEvent takes
 * the gesture from the children once it passes the touch slop and is more horizontal than
 * vertical; onTouchEvent then follows it and decides on ACTION_UP. Both handlers share downX,
 * downY and dragging. A completed swipe calls the listener's three methods back to back, with no
 * animation between them.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Lets its content be dragged sideways to move to the next or previous period. A drag over a
 * quarter of the width is a swipe: direction -1 when the content is pushed to the left (forward),
 * 1 when pushed to the right (back). The content stays where the swipe left it until resetSwipe.
 */
public class SwipableLayout extends FrameLayout {

    public interface OnSwipeListener {
        void onBeforeSwipe(int direction);

        void onSwipeStart(int direction);

        void onSwipeFinish(int direction);
    }

    private final int touchSlop;
    private OnSwipeListener onSwipeListener;
    /**
     * When false, both handlers return false and the layout takes no part in touch handling.
     */
    private boolean swipable = true;
    private boolean dragging;
    private float downX;
    private float downY;

    public SwipableLayout(Context context) {
        this(context, null);
    }

    public SwipableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    public void setSwipable(boolean swipable) {
        this.swipable = swipable;
    }

    public void resetSwipe() {
        dragging = false;
        setContentOffset(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipable) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Each new gesture starts undecided, even if the last one ended mid-drag.
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A sideways move wins over the content's own scrolling only when it is mostly
                // horizontal.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    // Keeps an enclosing scroller or pager from taking the gesture away once the
                    // swipe has begun.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipable) {
            return false;
        }
        // dx is measured from the recorded down point; down at x 300 and now at 180 gives -120.
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Returning true on down keeps the rest of the gesture coming here when no child
                // took the press.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only the slop is checked here, not the direction, since these events already
                // reach the layout itself.
                dragging = dragging || Math.abs(dx) > touchSlop;
                if (dragging) {
                    setContentOffset(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // With width 800 the drag must exceed 200 px: release at dx -250 swipes with
                // direction -1, release at dx 150 snaps back.
                if (dragging && Math.abs(dx) > getWidth() / 4f) {
                    swipe(dx < 0 ? -1 : 1);
                } else {
                    resetSwipe();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                resetSwipe();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void swipe(int direction) {
        dragging = false;
        // Children move a full width off screen, -800 for direction -1 with width 800.
        setContentOffset(direction * getWidth());
        if (onSwipeListener != null) {
            // All three callbacks run synchronously, in this order, within the same up event.
            onSwipeListener.onBeforeSwipe(direction);
            onSwipeListener.onSwipeStart(direction);
            onSwipeListener.onSwipeFinish(direction);
        }
    }

    private void setContentOffset(float offset) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(offset);
        }
    }
}
