package com.telvofen.time.ui.view.udf;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A read-only row: the caption and the value as text. A tap on it is handled by its click
 * listener (the entry form opens the comment editor from it).
 */
public class TextForm extends UserFieldForm {

    private final TextView textView;

    public TextForm(Context context) {
        // Null attrs lets code and layout inflation share one construction path.
        this(context, null);
    }

    public TextForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        // The value is 16sp, set against the 12sp caption from initRow.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        initRow(textView);
    }

    public TextView getTextView() {
        return textView;
    }

    @Override
    public void setValue(String value) {
        textView.setText(value);
    }

    @Override
    public String getValue() {
        return textView.getText().toString();
    }
}
