/*
 * Name-entry dialog with Create and Cancel buttons that keeps the keyboard open and enables Create
 * only while the field holds non-blank text. The check runs once in onStart for any text already
 * present, then again on every edit through a text watcher.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;

public class NewTempValidationDialog extends EditTextDialog {

    public static final String TAG = NewTempValidationDialog.class.getName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHint(TranslationService.getTranslation(Translations.ENTER_NAME_CAPTION));
        setPositiveCaption(TranslationService.getTranslation(Translations.BTN_CREATE_CAPTION));
        setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
    }

    @Override
    public View getContentView() {
        View v = super.getContentView();
        // Asks for the soft keyboard to be shown as soon as the dialog window appears.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        final EditText edt = floatLabel.getEditText();
        // onStart runs after onCreateView, so the button map is already filled when getButton is
        // called.
        final Button positiveButton = getButton(POSITIVE);
        //setup button, based on content of the edit text
        positiveButton.setEnabled(!(edt.getText() == null || TextUtils.isEmpty(edt.getText().toString().trim())));
        updateButtonColor(positiveButton);
        edt.setSingleLine(true);

        // Re-checks on every change, so clearing the field disables Create again.
        edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                positiveButton.setEnabled((!TextUtils.isEmpty(s.toString().trim())));
                updateButtonColor(positiveButton);
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
    }
}
