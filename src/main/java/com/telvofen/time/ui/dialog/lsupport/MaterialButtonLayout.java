/*
 * Horizontal LinearLayout for dialog buttons that switches itself to a vertical stack after layout
 * when the buttons do not fit side by side. Each onLayout pass checks the laid-out children's
 * widths against fixed density-based limits, sets button text to end-aligned when stacking, and
 * schedules one more layout only when the orientation changes to vertical.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class MaterialButtonLayout extends LinearLayout {

    /**
     * Width limits in pixels, converted from 200 dp and 128 dp for the current display density.
     */
    private float MAX_BUTTON_WIDTH;
    private float MIN_BUTTON_WIDTH;

    public MaterialButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public MaterialButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialButtonLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        MAX_BUTTON_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        MIN_BUTTON_WIDTH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 128, getResources().getDisplayMetrics());
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final int childCount = getChildCount();
        int totalWidth = 0;
        boolean stackable = false;
        // Any one condition stacks the buttons: a child wider than the maximum, three or more
        // children with one wider than the minimum, or the running width reaching the layout's own
        // width. E.g. at density 2, two 300 px buttons in a 500 px layout stack because the
        // running total reaches 600.
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            totalWidth += v.getWidth();
            if (v.getWidth() > MAX_BUTTON_WIDTH) {
                stackable = true;
                break;
            } else if (childCount >= 3 && v.getWidth() > MIN_BUTTON_WIDTH) {
                stackable = true;
                break;
            } else if (totalWidth >= this.getWidth()) {
                stackable = true;
                break;
            }
        }

        if (stackable) {
            // Every child is cast to Button, so only buttons may be added to this layout.
            for (int i = 0; i < childCount; i++) {
                ((Button) getChildAt(i)).setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            }
        }
        // Only a change of orientation needs another pass; requesting one every time would lay
        // out without end.
        boolean reorient = getOrientation() != (stackable ? VERTICAL : HORIZONTAL);
        setOrientation(stackable ? VERTICAL : HORIZONTAL);
        if (stackable && reorient) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }
}
