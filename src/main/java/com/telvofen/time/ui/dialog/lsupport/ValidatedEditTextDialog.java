/*
 * Keeps button 1 of the edit-text dialog enabled only while the field's text passes the validator,
 * or always when no validator is set.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

public class ValidatedEditTextDialog extends EditTextDialog {

    private ITextValidator validator;

    @Override
    public View getContentView() {
        View v = super.getContentView();

        floatLabel.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                validate(editable.toString());
            }
        });
        // Checks the starting text once as well, so an empty or prefilled field sets the button
        // before any typing.
        validate(floatLabel.getEditText().getText().toString());
        return v;
    }

    /**
     * A new validator takes effect at the next edit; the button keeps its old state until then.
     */
    public void setValidator(ITextValidator validator) {
        this.validator = validator;
    }

    private void validate(String aText) {
        Button b = getButton(1);
        b.setEnabled(validator == null || validator.validate(aText));
        updateButtonColor(b);
    }

}
