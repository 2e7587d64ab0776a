package com.telvofen.time.ui.view.udf;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;

/**
 * A decimal user field; a comma is read as the decimal point. A number outside the field's minimum
 * or maximum is brought to the nearest bound when the field loses focus and when its value is read.
 */
public class FloatForm extends FreeForm {

    private Float minValue;
    private Float maxValue;

    public FloatForm(Context context) {
        super(context);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                editText.setText(getValue());
            }
        });
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public String getValue() {
        String text = super.getValue().trim().replace(',', '.');
        if (TextUtils.isEmpty(text)) return text;
        try {
            float value = Float.parseFloat(text);
            if (minValue != null && value < minValue) return String.valueOf(minValue);
            if (maxValue != null && value > maxValue) return String.valueOf(maxValue);
            return text;
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
