/*
 * Asks for a new PIN twice and stores it through preferencesManager when both entries match and
 * meet the minimum length. afterTextChanged validates on every keystroke, showing field errors and
 * enabling button 1 only for a valid pair. changePassCode re-checks everything on button 1 or the
 * keyboard Done action and reports through OnPassCodeChanged. Button 0, the back key and a
 * mismatch report false, and a successful save dismisses the dialog and then reports true. Typed
 * text is kept across recreation through the saved state, and the window is marked secure when
 * SettingsService.isScreenShareEnabled() returns true.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;

public class ChangePassCodeLDialog extends DoubleEditTextDialog implements TextWatcher {

    public static final String TAG = ChangePassCodeLDialog.class.getSimpleName();

    private static final String ARG_PASS_CODE_1 = "passCode1";
    private static final String ARG_PASS_CODE_2 = "passCode2";

    private OnPassCodeChanged onPassCodeChangedCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPositiveCaption(TranslationService.getTranslation(Translations.BTN_SAVE_CAPTION));
        setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
        setTitle(TranslationService.getTranslation(Translations.PIN_CODE));
        setHint1(TranslationService.getTranslation(Translations.ENTER_NEW_PIN));
        setHint2(TranslationService.getTranslation(Translations.CONFIRM_NEW_PIN));
        // Not cancelable, so closing goes only through the buttons or the back-key listener set in
        // getContentView, each of which reports to the callback.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays.
        if (SettingsService.isScreenShareEnabled()) {
            getDialog().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Both fields are saved under their own keys and put back in onViewStateRestored.
        savedState.putString(ARG_PASS_CODE_1, floatLabel1.getEditText().getText().toString());
        savedState.putString(ARG_PASS_CODE_2, floatLabel2.getEditText().getText().toString());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Runs after the superclass restore, so these saved strings are what the fields end up
            // holding.
            floatLabel1.getEditText().setText(savedInstanceState.getString(ARG_PASS_CODE_1));
            floatLabel2.getEditText().setText(savedInstanceState.getString(ARG_PASS_CODE_2));
        }
    }

    @Override
    public View getContentView() {
        View v = super.getContentView();

        // Shows the soft keyboard as soon as the dialog opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        floatLabel2.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done is consumed, by returning true, only when the save failed, so the keyboard
                // stays up for correction. On success the default handling proceeds.
                return actionId == EditorInfo.IME_ACTION_DONE && !changePassCode();
            }
        });

        // The same watcher serves both fields, and afterTextChanged re-checks both of them
        // whichever one changed.
        floatLabel1.getEditText().addTextChangedListener(this);
        floatLabel2.getEditText().addTextChangedListener(this);
        floatLabel1.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        floatLabel2.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back dismisses the dialog and reports false. Returning true stops any further
                // handling of the key.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    if (onPassCodeChangedCallback != null) {
                        onPassCodeChangedCallback.onPassCodeChanged(false);
                    }
                    return true;
                }
                return false;
            }
        });
        return v;
    }

    @Override
    public void onButtonClicked(int which, DialogInterface dialog) {
        // 1 attempts the save and 0 reports a cancel. Any other value is ignored.
        switch (which) {
            case 1: {
                changePassCode();
                break;
            }
            case 0: {
                if (onPassCodeChangedCallback != null) {
                    onPassCodeChangedCallback.onPassCodeChanged(false);
                }
                break;
            }
        }
    }

    /**
     * Returns true only when the PIN was stored and the dialog was dismissed.
     */
    private boolean changePassCode() {
        if (TextUtils.isEmpty(floatLabel1.getEditText().getText())
                || TextUtils.isEmpty(floatLabel2.getEditText().getText())) {
            //Pin code can't be empty

            String message = TranslationService.getTranslation(Translations.PIN_CANT_BE_EMPTY);

            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

            return false;
        }

        String passCode1 = floatLabel1.getEditText().getText().toString();
        String passCode2 = floatLabel2.getEditText().getText().toString();

        // A too-short PIN returns false with no toast and no callback. The field error set in
        // afterTextChanged is what the user sees.
        if (passCode1.length() < SettingsService.minPasswordLength()) {
            return false;
        }

        // For example, "1234" and "1243" fail here. The first entry is stored only when both
        // entries are equal.
        if (passCode1.equals(passCode2)) {
            preferencesManager.putPassCode(passCode1);

            dismiss();
            if (onPassCodeChangedCallback != null) {
                onPassCodeChangedCallback.onPassCodeChanged(true);
            }

            return true;
        } else {
            Toast.makeText(getActivity(), TranslationService.getTranslation(Translations.PINS_DONT_MATCH), Toast.LENGTH_SHORT).show();

            if (onPassCodeChangedCallback != null) {
                onPassCodeChangedCallback.onPassCodeChanged(false);
            }

            return false;
        }
    }


    public void setOnPassCodeChanged(OnPassCodeChanged onPassCodeChangedCallback) {
        this.onPassCodeChangedCallback = onPassCodeChangedCallback;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Recomputes both field errors and the save button state from the current text.
        boolean buttonEnabled = true;

        Button button = getButton(1);
        String str1 = floatLabel1.getEditText().getText().toString();
        String str2 = floatLabel2.getEditText().getText().toString();

        if (!TextUtils.isEmpty(str1) && str1.length() < SettingsService.minPasswordLength()) {
            String minLengthError = TranslationService.getTranslation(Translations.PIN_TOO_SHORT, String.valueOf(SettingsService.minPasswordLength()));
            // An existing error is left as it is rather than being set again on every keystroke.
            if (floatLabel1.getError() == null) {
                floatLabel1.setError(minLengthError);
            }
        } else {
            floatLabel1.setError(null);
        }

        // The mismatch error is shown only when both fields have text, so a half-filled pair shows
        // no mismatch.
        if (!TextUtils.isEmpty(str1) && !TextUtils.isEmpty(str2) && !str1.equals(str2)) {
            if (floatLabel2.getError() == null) {
                floatLabel2.setError(TranslationService.getTranslation(Translations.PINS_DONT_MATCH));
            }
        } else {
            floatLabel2.setError(null);
        }


        // Any failing condition disables save. For example, equal entries shorter than the minimum
        // still leave it disabled.
        if (TextUtils.isEmpty(str1) || TextUtils.isEmpty(str2) ||
                str1.length() < SettingsService.minPasswordLength() ||
                !str1.equals(str2)) {
            buttonEnabled = false;
        }

        button.setEnabled(buttonEnabled);

    }

    /**
     * Receives true only after a successful save, and false for a cancel, the back key or a
     * mismatch.
     */
    public interface OnPassCodeChanged {
        void onPassCodeChanged(boolean isChanged);
    }
}
