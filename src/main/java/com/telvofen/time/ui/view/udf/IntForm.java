package com.telvofen.time.ui.view.udf;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;

/**
 * A whole-number user field. A number outside the field's minimum or maximum is brought to the
 * nearest bound when the field loses focus and when its value is read.
 */
public class IntForm extends FreeForm {

    private Integer minValue;
    private Integer maxValue;

    public IntForm(Context context) {
        super(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Writing the clamped value back on blur shows the user the bound, e.g. 250 typed with a
        // maximum of 100 becomes 100.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                editText.setText(getValue());
            }
        });
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public String getValue() {
        String text = super.getValue().trim();
        // Empty or unparsable text comes back trimmed but unclamped. This includes numbers beyond
        // int range, since parseInt throws on them.
        if (TextUtils.isEmpty(text)) return text;
        try {
            int value = Integer.parseInt(text);
            // The maximum is applied last, so it wins if the minimum is set above it.
            if (minValue != null && value < minValue) value = minValue;
            if (maxValue != null && value > maxValue) value = maxValue;
            return String.valueOf(value);
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
