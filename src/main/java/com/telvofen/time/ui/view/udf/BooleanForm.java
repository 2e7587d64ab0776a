package com.telvofen.time.ui.view.udf;

import android.content.Context;
import android.widget.CheckBox;

import com.telvofen.time.core.model.udf.BooleanUserField;

/**
 * A yes/no user field shown as a check box; its value is "Y" or "N".
 */
public class BooleanForm extends UserFieldForm {

    private final CheckBox checkBox;

    public BooleanForm(Context context) {
        super(context);
        checkBox = new CheckBox(context);
        initRow(checkBox);
    }

    @Override
    public void setValue(String value) {
        checkBox.setChecked(BooleanUserField.TRUE_VALUE.equalsIgnoreCase(value));
    }

    @Override
    public String getValue() {
        return checkBox.isChecked() ? BooleanUserField.TRUE_VALUE : BooleanUserField.FALSE_VALUE;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        checkBox.setEnabled(enabled);
    }
}
