/*
 * Draws a horizontal stacked bar as a row of inflated child views, one per positive value, each
 * weighted by its value. setData adjusts the input, may pad it to a minimum total, clears the
 * children and posts updateChart. Because the rebuild is posted, it runs after layout, when height
 * and width are known. Only the outer corners of the first and last visible segments are rounded,
 * and the fourth value, captured time, is drawn as an outline instead of a fill.
 */
package com.telvofen.time.ui.view.chart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.telvofen.time.core.model.entity.Color;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.utils.DateUtils;
import com.telvofen.time.core.utils.PreferencesManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.utils.CustomColorService;

public class LinechartView extends LinearLayout {

    /**
     * Corner radius used when the view has no height yet.
     */
    private static final int DEFAULT_RADIUS = 10;

    private float[] values;
    private float minWidth = 0f;
    /**
     * True when setData appended a padding value; that value is drawn transparent, and the last
     * real value before it gets the rounded right end.
     */
    private boolean hasEmptySpace = false;
    /**
     * Static arrays shared by every instance and refilled by each constructor from the current
     * custom colors.
     */
    public static final int[] CATEGORY_RELEASE_COLORS = new int[3];
    public static final int[] CATEGORY_BILLABLE_COLORS = new int[3];

    /**
     * Starts as the shared release array itself, so later refills show up here until setColors
     * replaces it.
     */
    private int[] colors = CATEGORY_RELEASE_COLORS;
    private float mMinItemWeight = 0f;

    private PreferencesManager preferencesManager;

    public LinechartView(Context context) {
        super(context);
        preferencesManager = new PreferencesManager(context);
        setColors();
    }

    public LinechartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        preferencesManager = new PreferencesManager(context);
        setColors();

        // Only the minWidth attribute of the LinechartView styleable is read; other attributes are
        // ignored.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinechartView);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.LinechartView_minWidth) {
                minWidth = a.getFloat(attr, 0f);
            }
        }
        a.recycle();
    }

    private void setColors() {
        CustomColorService colorService = CustomColorService.getInstance();
        CATEGORY_RELEASE_COLORS[0] = colorService.getColor(Color.ColorTarget.UNRELEASED);
        CATEGORY_RELEASE_COLORS[1] = colorService.getColor(Color.ColorTarget.RELEASED);
        CATEGORY_RELEASE_COLORS[2] = colorService.getColor(Color.ColorTarget.CONVERTED);

        CATEGORY_BILLABLE_COLORS[0] = colorService.getColor(Color.ColorTarget.BILLABLE);
        CATEGORY_BILLABLE_COLORS[1] = colorService.getColor(Color.ColorTarget.NONBILLABLE);
        CATEGORY_BILLABLE_COLORS[2] = colorService.getColor(Color.ColorTarget.OTHER);
    }

    public void setData(float[] data) {
        // With captured time disabled, index 3 of the given array is set to zero so no segment is
        // drawn for it; data therefore needs at least four entries.
        if (!SettingsService.enableTimeCapture(preferencesManager.showCapturedTime())) {
            data[3] = 0;
        }
        this.values = data;
        hasEmptySpace = false;
        float sum = getSum(data);

        // pad the chart with an empty item up to the minimum width
        if (sum < minWidth) {
            // For data {2, 1, 0, 0} and minWidth 8 the sum is 3, so values become {2, 1, 0, 0, 5}.
            hasEmptySpace = true;
            this.values = new float[data.length + 1];
            System.arraycopy(data, 0, values, 0, data.length);
            this.values[this.values.length - 1] = minWidth - sum;
        }

        // Old bars are removed at once so they never show with the new values, and updateChart is
        // posted so it runs once layout has sized this view.
        removeAllViews();
        post(new Runnable() {
            @Override
            public void run() {
                updateChart();
            }
        });
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public int[] getColors() {
        return colors;
    }

    public void setData(long[] data) {
        // Each amount is converted into a new array, so zeroing index 3 changes the copy and not
        // the caller's data.
        float[] floatData = new float[data.length];
        for (int i = 0; i < data.length; i++) {
            floatData[i] = DateUtils.getFloatFromAmount(data[i]);
        }
        setData(floatData);
    }

    private void updateChart() {
        removeAllViews();

        // Recomputed on every rebuild because it depends on both the current size and the sum.
        mMinItemWeight = calculateMinWeight();
        for (int i = 0; i < values.length; i++) {
            if (values[i] > 0) {
                createChartItem(i);
            }
        }
    }

    /**
     * Weight that makes a segment about as wide as the bar is tall, so its half-height rounded
     * ends fit; sum 10, height 20 and width 200 give 1, which is 20 of 200 pixels before margins.
     */
    private float calculateMinWeight() {
        return getSum(values) * getHeight() / getWidth();
    }

    @SuppressLint("NewApi")
    private LinearLayout createChartItem(int i) {
        int radius = 0;
        int height = getHeight();
        if (height > 0) {
            // Half the height makes the ends fully round.
            radius = (int) (0.5 * height);
        } else {
            radius = DEFAULT_RADIUS;
        }

        LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_item_chart, this, false);
        LinearLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
        // Values below the minimum weight are raised to it so that tiny segments stay visible;
        // this makes the total weight slightly larger than the sum.
        params.weight = values[i] < mMinItemWeight ? mMinItemWeight : values[i];
        // A 5 pixel gap comes before every segment except the first one added.
        int marginLeft = getChildCount() == 0 ? 0 : 5;
        params.setMargins(marginLeft, 0, 0, 0);

        // Id and tag hold the value index, not the child position, since zero values get no child.
        view.setId(i);
        view.setTag(Integer.valueOf(i));

        // With three colors, index 3 wraps to colors[0]; for captured time that fill is replaced
        // by the outline below.
        int color = colors[i % colors.length];

        GradientDrawable shape = getBackground(radius,
                isEmptyItem(i) ? 0 : color,
                isFirstItem(values, i),
                isLastItem(values, i, hasEmptySpace));
		
		// Captured time gets a transparent fill with a 2 pixel border in the captured color,
		// keeping the rounded shape.
		if (isCaptured(i)) {
			shape.setColor(android.graphics.Color.TRANSPARENT);
			shape.setStroke(2, CustomColorService.getInstance().getColor(Color.ColorTarget.CAPTURED));
		}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(shape);
        } else {
            //noinspection deprecation
            view.setBackgroundDrawable(shape);
        }

        addView(view);
        return view;
    }

    private boolean isEmptyItem(int i) {
        if (hasEmptySpace && i == values.length - 1) {
            return true;
        }

        return false;
    }

    /**
     * A value counts as first when every earlier value is zero or less; in {0, 3, 2}, for example,
     * index 1 is first.
     */
    public static boolean isFirstItem(float[] values, int i) {
        if (i == 0) {
            return true;
        }

        for (int j = 0; j < i; j++) {
            if (values[j] > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * With padding, the last real value sits at length - 2, and trailing zeros are skipped; in a
     * padded {2, 1, 0, 0, 5}, index 1 is last because indexes 2 and 3 are zero.
     */
    public static boolean isLastItem(float[] values, int i, boolean hasEmptySpace) {
        if (hasEmptySpace && i == values.length - 2) {
            return true;
        }

        // The final entry always counts as last, including a padding entry.
        if (i == values.length - 1) {
            return true;
        }

        int lastElementIndex = hasEmptySpace ? values.length - 2 : values.length - 1;

        for (int j = lastElementIndex; j > i; j--) {
            if (values[j] > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Corner radii go in x, y pairs for top-left, top-right, bottom-right and bottom-left, so a
     * first item rounds its left side, a last item its right side, a lone item every corner, and a
     * middle item none.
     */
    public static GradientDrawable getBackground(int radius, int color, boolean isFirstItem, boolean isLastItem) {
        GradientDrawable shape = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, new int[]{color, color});
        shape.setShape(GradientDrawable.RECTANGLE);

        if (isFirstItem && isLastItem) {
            shape.setCornerRadius(radius);
        } else if (isFirstItem) {
            shape.setCornerRadii(new float[]{
                    radius, radius,
                    0, 0,
                    0, 0,
                    radius, radius});
        } else if (isLastItem) {
            shape.setCornerRadii(new float[]{
                    0, 0,
                    radius, radius,
                    radius, radius,
                    0, 0});
        }

        return shape;
    }

    private float getSum(float[] data) {
        float sum = 0f;
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
        }
        return sum;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
    }

    public static boolean isCaptured(int i) {
        // Index 3 of the data arrays holds captured time.
        return i == 3;
    }

}
