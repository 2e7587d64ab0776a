package com.telvofen.time.ui.view.udf;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the entry form that shows one user field (level 1 to 20): its caption and its value,
 * which the row shows and hands back as text.
 */
public abstract class UserFieldForm extends LinearLayout {

    private int level;
    private TextView captionView;

    public UserFieldForm(Context context) {
        super(context);
        // Vertical so initRow stacks the caption above the value.
        setOrientation(VERTICAL);
    }

    public UserFieldForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public UserFieldForm(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public int getLevel() {
        return level;
    }

    /**
     * Stored as given; the 1 to 20 range is not checked here.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Lays the row out as a small caption over the view that holds the value.
     */
    protected void initRow(View valueView) {
        int horizontal = dp(16);
        int vertical = dp(8);
        setPadding(horizontal, vertical, horizontal, vertical);
        // The caption exists only once a subclass constructor has called initRow, so setCaption
        // must come after that.
        captionView = new TextView(getContext());
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(captionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(valueView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected int dp(int value) {
        // Example: 16 dp at density 2.625 gives 42 px; 3 dp at 1.5 gives 4.5, rounded to 5.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setCaption(String caption) {
        captionView.setText(caption);
    }

    public abstract void setValue(String value);

    public abstract String getValue();
}
