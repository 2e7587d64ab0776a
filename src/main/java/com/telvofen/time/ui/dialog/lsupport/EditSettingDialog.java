/*
 * Single-field dialog for editing one setting value, with OK and Cancel captions and the keyboard
 * kept open. The value given to setValue is placed into the field when the content view is built.
 * That value is held only in memory and is not written to the saved-state bundle.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;

public class EditSettingDialog extends EditTextDialog {

    private String value;

     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPositiveCaption(TranslationService.getTranslation(Translations.BTN_OK_CAPTION));
        setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
    }

    @Override
    public View getContentView() {
        View result = super.getContentView();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        floatLabel.getEditText().setText(value);
        return result;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
