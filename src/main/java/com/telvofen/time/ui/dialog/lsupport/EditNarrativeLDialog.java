/*
 * Adds a new narrative code or edits an existing one; the mode depends on whether a Narrative was
 * supplied through setNarrative or restored from saved state. onCreate picks the title and
 * captions, and getContentView binds the two text fields and calls setup to configure them for the
 * mode. onStart restores typed text and keeps the save button enabled only while both fields hold
 * non-blank text. On save, onButtonClicked validates the input, posts an AddNarrativeEvent with
 * ADD or MODIFY over the EventBus, and then dismisses. Duplicate codes are checked only in add
 * mode, through the NarrativeValidator, which must be set before a new code is saved.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telvofen.time.core.model.entity.Narrative;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.NarrativeUtils;
import com.telvofen.time.ui.event.AddNarrativeEvent;

import org.greenrobot.eventbus.EventBus;

public class EditNarrativeLDialog extends DoubleEditTextDialog {


    /**
     * Reports whether a narrative code is already taken; validNarrative asks it only when adding.
     */
    public interface NarrativeValidator {
        boolean ifExists(final String validation);
    }

    public final static String TAG = EditNarrativeLDialog.class.getName();

    private static final String ARG_NARRATIVE = "arg_narrative";
    private static final String ARG_NARRATIVE_CODE = "narrative_code";
    private static final String ARG_NARRATIVE_EXPANSION_TEXT = "narrative_expansion_text";

    private NarrativeValidator narrativeValidator;
    private EditText editText1;
    private EditText editText2;

    private Narrative narrative;
    /**
     * The saved bundle is kept from onCreate until onStart, because the text fields it refills do
     * not exist until the content view is built.
     */
    private Bundle state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = savedInstanceState;
        if (null != savedInstanceState) {
            narrative = (Narrative) savedInstanceState.getSerializable(ARG_NARRATIVE);
        }

        // The title is decided after any restore, so a recreated edit dialog still shows the edit
        // title.
        setTitle(TranslationService.getTranslation(narrative == null ? Translations.MENU_ADD_NARRATIVE_CODE : Translations.MENU_EDIT_NARRATIVE_CODE));
        setPositiveCaption(TranslationService.getTranslation(Translations.BTN_SAVE_CAPTION));
        setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
        setHint1(TranslationService.getTranslation(Translations.DIALOG_NARRATIVE_CODE));
        setHint2(TranslationService.getTranslation(Translations.DIALOG_EXPANSION_TEXT));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != narrative)
            outState.putSerializable(ARG_NARRATIVE, narrative);

        // Typed text is saved so onStart can put it back. This reads both fields, so it assumes
        // getContentView has already run.
        outState.putString(ARG_NARRATIVE_CODE, editText1.getText().toString());
        outState.putString(ARG_NARRATIVE_EXPANSION_TEXT, editText2.getText().toString());
    }

    @Override
    public View getContentView() {
        View result = super.getContentView();

        // Keeps the soft keyboard open while the dialog is shown.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        editText1 = floatLabel1.getEditText();
        editText2 = floatLabel2.getEditText();

        setup();
        return result;
    }

    private void setup() {
        // Line breaks in the expansion text are allowed only when the setting permits returns.
        editText2.setSingleLine(!SettingsService.allowReturns());
        // Edit mode: the code identifies the narrative and is shown read-only, so only the
        // expansion text can change.
        if (null != narrative) {
            editText1.setText(narrative.getIdentifier());
            editText1.setClickable(false);
            editText1.setFocusable(false);
            editText1.setLongClickable(false);
            if (narrative.getNote() != null) {
                // The note is rewritten on the narrative object itself. HTML br tags, in any
                // letter case, become newlines for editing. When returns are not allowed, every
                // line break then becomes a space, so "a<BR>b\r\nc" ends up as "a b c".
                narrative.setNote(narrative.getNote().replaceAll("(?i)<br>", "\n"));
                if (!SettingsService.allowReturns())
                    narrative.setNote(narrative.getNote().replaceAll("\\r\\n|\\r|\\n", " "));
            }
            editText2.setText(narrative.getNote());
            // A narrative that is not selectable for the current timekeeper and operator gets a
            // read-only expansion field; onButtonClicked also refuses to save it.
            if (!NarrativeUtils.isNarrativeSelectable(preferencesManager.getTimekeeperId(), preferencesManager.getOperatorId(), narrative)) {
                editText2.setClickable(false);
                editText2.setFocusable(false);
                editText2.setLongClickable(false);
            }
        } else {
            // Add mode: the code field accepts only letters and digits.
            InputFilter filter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // When the source is a SpannableStringBuilder, rejected characters are deleted
                    // from it in place. The loop walks backwards so that each deletion does not
                    // shift the indexes still to be visited. This branch does not change letter
                    // case.
                    if (source instanceof SpannableStringBuilder) {
                        SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                        for (int i = end - 1; i >= start; i--) {
                            char currentChar = source.charAt(i);
                            if (!Character.isLetter(currentChar) && !Character.isDigit(currentChar) && !Character.isUpperCase(currentChar)) {
                                sourceAsSpannableBuilder.delete(i, i + 1);
                            }
                        }
                        return source;
                    } else {
                        // Otherwise a new string is built that holds only letters and digits,
                        // upper-cased, so pasting "ab-12" yields "AB12".
                        StringBuilder filteredStringBuilder = new StringBuilder();
                        for (int i = start; i < end; i++) {
                            char currentChar = source.charAt(i);
                            if (Character.isLetter(currentChar) || Character.isDigit(currentChar)) {
                                filteredStringBuilder.append(Character.toUpperCase(currentChar));
                            }
                        }
                        return filteredStringBuilder.toString();
                    }
                }
            };
            // Asks the keyboard for capitals with no suggestions; the filter set next still
            // enforces the allowed characters whatever the keyboard sends.
            editText1.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            editText1.setFilters(new InputFilter[]{filter});
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restores the typed text once and then clears state, so a later onStart does not
        // overwrite what the user has typed since.
        if (null != state) {
            editText1.setText(state.getString(ARG_NARRATIVE_CODE));
            editText2.setText(state.getString(ARG_NARRATIVE_EXPANSION_TEXT));
            if (null != narrative) {
                // In edit mode the restored expansion text is also copied into the narrative's
                // note.
                narrative.setNote(editText2.getText().toString());
            }
            state = null;
        }

        // 1 is the positive button
        final Button positiveBtn = getButton(1);
        // Initial enabled state: both fields must contain something other than whitespace, so "  "
        // in either field disables saving.
        positiveBtn.setEnabled(editText1.getText() != null && !TextUtils.isEmpty(editText1.getText().toString().trim()) &&
                editText2.getText() != null && !TextUtils.isEmpty(editText2.getText().toString().trim()));
        updateButtonColor(positiveBtn);

        editText1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every change in either field, using the same trimmed-text rule
                // as the initial check.
                positiveBtn.setEnabled(areValuesValid());
                updateButtonColor(positiveBtn);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                positiveBtn.setEnabled(areValuesValid());
                updateButtonColor(positiveBtn);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onButtonClicked(int button, DialogInterface dialog) {
        if (button == 1) {
            // A non-selectable narrative is never saved; returning here without dismissing leaves
            // the dialog open.
            if (narrative != null && !NarrativeUtils.isNarrativeSelectable(preferencesManager.getTimekeeperId(), preferencesManager.getOperatorId(), narrative)) {
                return;
            }
            if (validNarrative()) {
                if (null != narrative) {
                    modifyNarrative();
                } else {
                    addNarrative();
                }
                // Dismissed only after a valid save; a failed validation keeps the dialog open
                // with its toast shown.
                dismiss();
            }
        }
    }

    private boolean areValuesValid() {
        return !TextUtils.isEmpty(editText1.getText().toString().trim()) && !TextUtils.isEmpty(editText2.getText().toString().trim());
    }


    private boolean validNarrative() {
        // These checks do not trim, unlike the button rule. They stop at the first failure and
        // show one toast.
        if (TextUtils.isEmpty(editText1.getText())) {
            Toast.makeText(getActivity(), TranslationService.getTranslation(Translations.NARRATIVE_CODE_EMPTY_MESSAGE), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(editText2.getText())) {
            Toast.makeText(getActivity(), TranslationService.getTranslation(Translations.NARRATIVE_EXPANSION_TEXT_EMPTY_MESSAGE), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Only a new code is checked for duplicates, since an edited narrative keeps its existing
        // code.
        if (null == narrative && narrativeValidator.ifExists(editText1.getText().toString())) {
            Toast.makeText(getActivity(), TranslationService.getTranslation(Translations.NARRATIVE_DETAIL_IS_EXIST_VALIDATION_MESSAGE), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void modifyNarrative() {
        // Marks the narrative unsynchronized and copies in the edited text; the same object is
        // then posted with MODIFY.
        narrative.setSynchronized(false);
        narrative.setNote(editText2.getText().toString());
        EventBus.getDefault().post(new AddNarrativeEvent(AddNarrativeEvent.MODIFY, narrative));
    }

    private void addNarrative() {
        // Creates a private narrative from the two fields. It belongs to the timekeeper id's list
        // when timekeeper narrative codes are enabled, and to the operator id's list otherwise;
        // the narrative field itself stays null.
        Narrative narrative = new Narrative(editText1.getText().toString());
        narrative.setNote(editText2.getText().toString());
        narrative.setPrivate(true);
        if (SettingsService.isTimekeeperNarrativeCodes()) {
            narrative.setList(preferencesManager.getTimekeeperId());
        } else {
            narrative.setList(preferencesManager.getOperatorId());
        }
        narrative.setSynchronized(false);
        EventBus.getDefault().post(new AddNarrativeEvent(AddNarrativeEvent.ADD, narrative));
    }


    public Narrative getNarrative() {
        return narrative;
    }

    public void setNarrative(Narrative narrative) {
        this.narrative = narrative;
    }

    public void setNarrativeValidator(NarrativeValidator narrativeValidator) {
        this.narrativeValidator = narrativeValidator;
    }
}
