/*
 * A clickable preference row that shows a caption and a string value. init makes the whole row
 * clickable with a list-item highlight. setValue switches between a large caption alone and a
 * small caption above the value.
 */
package com.telvofen.time.ui.view.preferences;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.telvofen.time.ui.R;

public class PreferenceString extends PreferenceView {
    private TextView tvValue;

    public PreferenceString(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreferenceString(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceString(final Context context) {
        super(context);
    }

    protected void init(View master) {
        master.setClickable(true);
        master.setBackgroundResource(R.drawable.select_blue_list_item);
        tvValue = (TextView)master.findViewById(R.id.validationDisplayValue);
    }

    protected int getViewId() {
        return R.layout.view_preference_string;
    }

    protected TextView getCaptionTextView(final View view) {
        return (TextView)view.findViewById(R.id.validationDisplayCaption);
    }

    protected TextView getSmallCaptionTextView(final View view) {
        return (TextView)view.findViewById(R.id.validationDisplayCaptionSmall);
    }

    /**
     * Relies on tvCaption and tvSmallCaption being set by the base constructor. Example: null or
     * "" shows the large caption and clears the value, while "abc" hides the large caption, shows
     * the small one and displays "abc".
     */
    public void setValue(final String value) {
        if (TextUtils.isEmpty(value)) {
            tvCaption.setVisibility(View.VISIBLE);
            tvSmallCaption.setVisibility(View.GONE);
            tvValue.setText("");
        } else {
            tvCaption.setVisibility(View.GONE);
            tvSmallCaption.setVisibility(View.VISIBLE);
            tvValue.setText(value);
        }
    }

    /**
     * After setValue(null) this returns "", not null, because the empty case stores an empty
     * string.
     */
    public String getValue() {
        return tvValue.getText().toString();
    }
}
