/*
 * Base yes/no dialog that shows two labelled text fields and hands both entries to a
 * DialogFormSubmitListener when the positive button is pressed. Hints set through setHint1 and
 * setHint2 are applied when getContentView inflates the layout, and they are kept across
 * recreation in the saved-state bundle. The listener is not saved and must be set again.
 * floatLabel1 and floatLabel2 are assigned only by getContentView, so onButtonClicked needs the
 * content view to have been built.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.telvofen.time.ui.R;

public abstract class DoubleEditTextDialog extends YesNoDialog {

    private static String ARG_HINT1 = "hint1";
    private static String ARG_HINT2 = "hint2";

    protected String hint1;
    protected String hint2;
    protected TextInputLayout floatLabel1;
    protected TextInputLayout floatLabel2;
    protected DialogFormSubmitListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(null != savedInstanceState){
            hint1 = savedInstanceState.getString(ARG_HINT1);
            hint2 = savedInstanceState.getString(ARG_HINT2);
        }
    }

    @Override
    public View getContentView() {
        // Inflated without a parent because the view is returned to the caller rather than
        // attached here.
        View result = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_double_edit_text, null, false);
        floatLabel1 = (TextInputLayout)result.findViewById(R.id.floatLabelLayout1);
        floatLabel2 = (TextInputLayout)result.findViewById(R.id.floatLabelLayout2);
        floatLabel1.setHint(hint1);
        floatLabel2.setHint(hint2);
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_HINT1, hint1);
        outState.putString(ARG_HINT2, hint2);
    }

    public void setHint1(String hint1) {
        this.hint1 = hint1;
    }

    public void setHint2(String hint2) {
        this.hint2 = hint2;
    }

    public void setFormSubmitListener(DialogFormSubmitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onButtonClicked(int button, DialogInterface dialog) {
        // 1 is the positive button
        if(button == 1 && null != listener){
            // Both texts are passed untrimmed, in field order; an empty field is submitted as an
            // empty string.
            listener.onSubmit((floatLabel1.getEditText().getText().toString()), (floatLabel2.getEditText().getText().toString()));
        }
    }
}
