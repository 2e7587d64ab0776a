package com.telvofen.time.ui.view.showcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;

import com.telvofen.time.ui.R;

/**
 * A hint laid over the whole screen: a dark mask with a hole in the shape of the config around the
 * target view, the content text next to the hole and a dismiss button that takes the hint away.
 * Without a target the content sits in the middle; a content layout, when given, is shown as the
 * content, with its own text and dismiss views when it has them.
 */
public class MaterialShowcaseView extends FrameLayout {

    public static final int SHAPE_CIRCLE = 0;
    public static final int SHAPE_RECTANGLE = 1;

    private final Activity activity;
    private final LinearLayout content;
    private final TextView contentText;
    private final TextView dismissButton;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final RectF hole = new RectF();
    private View target;
    private int shapeType = SHAPE_CIRCLE;
    private int shapePadding;
    private int radius;
    private int offsetX;
    private int offsetY;
    private IDetachedListener detachedListener;

    MaterialShowcaseView(Activity activity, @LayoutRes int contentLayout) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setClickable(true);
        maskPaint.setColor(ContextCompat.getColor(activity, R.color.entry_showcase_mask));
        int padding = dp(24);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        View custom = contentLayout != 0 ? LayoutInflater.from(activity).inflate(contentLayout, content, false) : null;
        if (custom != null) {
            content.addView(custom);
        }
        // a content layout may bring its own text (tv_content) and dismiss view (tv_dismiss)
        TextView text = custom != null ? custom.findViewById(R.id.tv_content) : null;
        if (text == null) {
            text = new TextView(activity);
            text.setTextColor(ContextCompat.getColor(activity, R.color.entry_showcase_text));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            content.addView(text);
        }
        contentText = text;
        TextView dismiss = custom != null ? custom.findViewById(R.id.tv_dismiss) : null;
        if (dismiss == null) {
            dismiss = new Button(activity);
            dismiss.setTextColor(ContextCompat.getColor(activity, R.color.entry_showcase_button));
            dismiss.setBackgroundColor(0);
            content.addView(dismiss, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
        }
        dismissButton = dismiss;
        dismissButton.setOnClickListener(v -> hide());
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public CharSequence getContentText() {
        return contentText.getText();
    }

    void setDetachedListener(IDetachedListener listener) {
        detachedListener = listener;
    }

    /** Shows the hint over the activity's window. */
    public void show() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Takes the hint away. */
    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (detachedListener != null) {
            detachedListener.onShowcaseDetached(this, true);
        }
    }

    /** The hole around the target in this view's coordinates; false without a target on screen. */
    private boolean updateHole() {
        if (target == null || target.getWidth() == 0) return false;
        int[] own = new int[2];
        int[] location = new int[2];
        getLocationInWindow(own);
        target.getLocationInWindow(location);
        float cx = location[0] - own[0] + target.getWidth() / 2f + offsetX;
        float cy = location[1] - own[1] + target.getHeight() / 2f + offsetY;
        if (shapeType == SHAPE_RECTANGLE) {
            float halfWidth = target.getWidth() / 2f + shapePadding;
            float halfHeight = target.getHeight() / 2f + shapePadding;
            hole.set(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
        } else {
            float r = (radius > 0 ? radius : Math.max(target.getWidth(), target.getHeight()) / 2f) + shapePadding;
            hole.set(cx - r, cy - r, cx + r, cy + r);
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = bottom - top;
        if (!updateHole()) {
            content.setY((height - content.getHeight()) / 2f);
        } else if (hole.centerY() < height / 2f) {
            content.setY(hole.bottom);
        } else {
            content.setY(Math.max(0, hole.top - content.getHeight()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        maskPath.reset();
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (updateHole()) {
            if (shapeType == SHAPE_RECTANGLE) {
                maskPath.addRoundRect(hole, radius, radius, Path.Direction.CW);
            } else {
                maskPath.addOval(hole, Path.Direction.CW);
            }
        }
        canvas.drawPath(maskPath, maskPaint);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this(activity, 0);
        }

        public Builder(Activity activity, @LayoutRes int contentLayout) {
            view = new MaterialShowcaseView(activity, contentLayout);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissButton.setText(text);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText.setText(text);
            return this;
        }

        public Builder setShapeType(int shapeType) {
            view.shapeType = shapeType;
            return this;
        }

        public Builder setShapePadding(int padding) {
            view.shapePadding = padding;
            return this;
        }

        public Builder setRadius(int radius) {
            view.radius = radius;
            return this;
        }

        public Builder setOffsetX(int offsetX) {
            view.offsetX = offsetX;
            return this;
        }

        public Builder setOffsetY(int offsetY) {
            view.offsetY = offsetY;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            view.show();
            return view;
        }
    }
}
