/*
 * Text-entry dialog with OK and Cancel that shows a scrollable narrative above a floating-label
 * field, with both forced to upper case when the narrative setting asks for it. Callers pass the
 * narrative, any earlier input and a cancel listener before showing, and the view is built from
 * these. On resume the keyboard is shown and the cancel listener is attached to the live dialog.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.iangclifton.android.floatlabel.FloatLabel;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.ui.R;

public class PauseCodeDialog extends EditTextDialog {

    private String enteredText;
    private String narrative;

    protected TextView narrativeTv;

    private DialogInterface.OnCancelListener onCancelListener;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPositiveCaption(TranslationService.getTranslation(Translations.BTN_OK_CAPTION));
        setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
    }

    @Override
    public View getContentView() {
        // Uses its own layout and points the inherited floatLabel field at this layout's field.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pause_code, null, false);
        narrativeTv = (TextView) view.findViewById(R.id.narrative);
        narrativeTv.setMovementMethod(new ScrollingMovementMethod());
        narrativeTv.setText(narrative);
        // setAllCaps only changes how the narrative is shown; the input field below also gets an
        // AllCaps filter, so the typed text itself is upper-cased.
        narrativeTv.setAllCaps(SettingsService.isForceUppercaseNarrative());
        floatLabel = (FloatLabel) view.findViewById(R.id.floatLabel1);
        floatLabel.setLabel(hint);
        if (SettingsService.isForceUppercaseNarrative()) {
            floatLabel.getEditText().setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        }

        // Earlier input is put back with the cursor at its end, e.g. "AB" places the cursor at
        // position 2.
        if (!TextUtils.isEmpty(enteredText)) {
            floatLabel.getEditText().setText(enteredText);
            Selection.setSelection(floatLabel.getEditText().getText(), enteredText.length());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Attached in onResume, once the dialog exists; a listener set after that takes effect at
        // the next resume.
        if (onCancelListener != null) {
            getDialog().setOnCancelListener(onCancelListener);
        }
    }

    public void setOnCancelListener(final DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void setNarrative(final String narrative) {
        this.narrative = narrative;
    }

    public void setEnteredText(final String enteredText) {
        this.enteredText = enteredText;
    }

    /**
     * Reads the field's current text rather than enteredText, so it returns what the user has
     * typed.
     */
    public String getEnteredText() {
        return floatLabel.getEditText().getText().toString();
    }
}
