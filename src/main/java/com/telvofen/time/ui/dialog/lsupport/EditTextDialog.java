/*
 * Base yes/no dialog with one FloatLabel text field whose entry goes to a DialogFormSubmitListener
 * when the positive button is pressed. The hint set through setHint becomes the field's label in
 * getContentView and survives recreation through the saved-state bundle. The listener does not
 * survive and must be set again. floatLabel is assigned only in getContentView, so a subclass must
 * call it through super before touching the field, as EditSettingDialog does.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.iangclifton.android.floatlabel.FloatLabel;
import com.telvofen.time.ui.R;

public abstract class EditTextDialog extends YesNoDialog {

    private static String ARG_HINT = "hint";

    protected String hint;
    protected FloatLabel floatLabel;
    protected DialogFormSubmitListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != savedInstanceState) {
            hint = savedInstanceState.getString(ARG_HINT);
        }
    }

    @Override
    public View getContentView() {
        View result = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_text, null, false);
        floatLabel = (FloatLabel) result.findViewById(R.id.floatLabel1);
        floatLabel.setLabel(hint);
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_HINT, hint);
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public void onButtonClicked(int button, DialogInterface dialog) {
        // 1 is the positive button
        if (button == 1 && null != listener) {
            // The text is passed untrimmed; an empty field submits an empty string.
            listener.onSubmit((floatLabel.getEditText().getText().toString()));
        }
    }

    public void setFormSubmitListener(DialogFormSubmitListener listener) {
        this.listener = listener;
    }
}
