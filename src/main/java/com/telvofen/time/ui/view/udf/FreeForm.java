package com.telvofen.time.ui.view.udf;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/**
 * A user field of free text, typed in place.
 */
public class FreeForm extends UserFieldForm {

    protected final EditText editText;

    public FreeForm(Context context) {
        super(context);
        editText = new EditText(context);
        // Subclasses may replace this input type after the constructor, as IntForm does for signed
        // numbers.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        initRow(editText);
    }

    @Override
    public void setValue(String value) {
        editText.setText(value);
    }

    @Override
    public String getValue() {
        return editText.getText().toString();
    }

    /**
     * Empty text reads back as an empty string, which IntForm passes through unclamped.
     */
    public void clear() {
        editText.setText("");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
    }
}
