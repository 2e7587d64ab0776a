/*
 * Steps the user through pause codes, which are <tag> placeholders inside a narrative text.
 * initPauseCodes loads such a text into NarrativePauseCodes, returns its first message and
 * remembers the first tag, and showPauseCodesDialog opens a PauseCodeDialog for that tag.
 * Submitting replaces the tag in the stored text and inserts the value and the next message at the
 * field's cursor. The dialog then reopens until no tag is left, while cancel or the negative
 * button drops the rest. Force codes from validations reach an entry narrative the same way, and
 * the state survives recreation through saveToBundle and restoreFromBundle.
 */
package com.telvofen.time.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Selection;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.telvofen.time.core.model.NarrativePauseCodes;
import com.telvofen.time.core.model.entity.GenericEntry;
import com.telvofen.time.core.model.entity.Validation;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.PauseCodeDialog;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.regex.Pattern;

public class NarrativeForceCodesProcessor {

    private static final String ARG_PAUSE_CODES = "pause_codes";
    private static final String ARG_LAST_TAG = "last_tag";
    private static final String ARG_ENTERED_TEXT = "entered_text";
    private static final String ARG_HAS_PAUSE_CODES = "has_pause_codes";
    private static final String ARG_PAUSE_CODE = "pause_code";
    private static final String ARG_CURSOR_POSITION = "cursor_pos";
    private static final String ARG_SHOW_KEYBOARD = "show_keyboard";

    //context
    private final Context context;
    //the link to narrative edit text
    private WeakReference<EditText> narrativeEtRef;
    // pause code
    private PauseCodeDialog pauseCodeDialog;
    /**
     * Walks the tags and messages of the current pause-code text. It is replaced by a fresh
     * instance whenever the user cancels.
     */
    private NarrativePauseCodes pauseCodes;
    /**
     * Tag the next dialog asks for, also shown at the end of its title.
     */
    private String lastTag;
    /**
     * Text typed in the dialog when it was dismissed, kept so saveToBundle can store it.
     */
    private String pauseCodeEnteredText;
    /**
     * True while tags remain to be filled. While it is set processForceCodes does nothing, and
     * showPauseCodesDialog acts only when it is set.
     */
    private boolean hasPauseCodes = false;

    /**
     * -1 means no known cursor position.
     */
    private int cursorPosition = -1;

    /**
     * Text with pause codes; saved to and restored from the Bundle
     */
    private String pauseCode;

    /**
     * Set after a narrative is inserted from the list, and read through showKeyboard().
     */
    private boolean showKeyboard;


    public NarrativeForceCodesProcessor(Context context) {
        this.context = context;
        pauseCodes = new NarrativePauseCodes();
    }

    public NarrativeForceCodesProcessor(Context context,
                                        NarrativePauseCodes pauseCodes,
                                        String pauseCode,
                                        String lastTag,
                                        String pauseCodeEnteredText,
                                        boolean hasPauseCodes,
                                        int cursorPosition,
                                        boolean showKeyboard) {
        this.cursorPosition = cursorPosition;
        this.showKeyboard = showKeyboard;
        this.context = context;
        // Only a pending session is restored, and its dialog reopens at once, prefilled with the
        // saved entered text. Otherwise the saved codes, text and tag are dropped. The context
        // must be an AppCompatActivity for the dialog.
        if (hasPauseCodes) {
            this.pauseCodes = pauseCodes;
            this.pauseCode = pauseCode;
            this.hasPauseCodes = hasPauseCodes;
            this.lastTag = lastTag;
            showPauseCodeDialog(context, lastTag, pauseCodeEnteredText);
        } else {
            this.pauseCodes = new NarrativePauseCodes();
        }
    }

    public void setNarrativeEt(EditText narrativeEt) {
        // Held weakly, so this processor does not keep the view alive.
        narrativeEtRef = new WeakReference<>(narrativeEt);
    }

    public String initPauseCodes(String pauseCode) {
        // Starts a session. The returned first message goes into the narrative, and the first tag
        // becomes lastTag for the next dialog.
        hasPauseCodes = true;
        this.pauseCode = pauseCode;
        pauseCodes.updateText(pauseCode);
        String result = pauseCodes.getNextMessage();
        lastTag = pauseCodes.getNextTag();
        return result;
    }

    public void showPauseCodesDialog() {
        if (hasPauseCodes) {
            showPauseCodeDialog(context, lastTag);
        }
    }

    public String processPauseCodes() {
        String pauseCode = "";

        if (hasPauseCodes) {
            // Returns what follows a filled tag. If another tag comes after the message, the
            // session goes on with it. A message with no tag after it ends the session, and no
            // message at all ends it with an empty result.
            String message = pauseCodes.getNextMessage();
            if (message != null) {

                String nextTag = pauseCodes.getNextTag();
                if (nextTag != null) {
                    pauseCode = message;
                    lastTag = nextTag;
                } else {
                    pauseCode = message;
                    hasPauseCodes = false;
                }
            } else {
                hasPauseCodes = false;
            }
        }

        return pauseCode;
    }

    public void processForceCodes(GenericEntry entryToEdit,
                                  Map<Validation.ValidationPriority, Validation> validationsByPriorityVar) {
        if (!hasPauseCodes) {
            String currentNarrative = entryToEdit.getNarrative() != null ? entryToEdit.getNarrative() : "";
            // With forceOnEmptyOnly set, a narrative that already has text gets no force codes.
            if ((SettingsService.forceOnEmptyOnly() && currentNarrative.length() != 0)) {
                //do not need to add forcecode if application configured to do it only for empty narrative
                return;
            }

            String forceCodes = ServiceManager.getNarrativeService().getForceCodesFromValidations(currentNarrative,
                    validationsByPriorityVar);
            if (forceCodes.length() != 0) {
                boolean hasPauseCode = NarrativePauseCodes.hasPauseCodes(forceCodes);
                // Force codes with tags start a session, and only their first message is appended
                // now. The rest comes through the dialog.
                String code = hasPauseCode ? initPauseCodes(forceCodes) : forceCodes;
                String newNarrative = new StringBuilder()
                        .append(currentNarrative)
                        .append(code)
                        .toString();

                entryToEdit.setNarrative(newNarrative);
                cursorPosition = entryToEdit.getNarrative().length();
                showPauseCodesDialog();
            }
        }
    }

    public void dismissDialog() {
        if (pauseCodeDialog != null) {
            // Keeps what the user typed before the dialog is gone, so saveToBundle can store it.
            pauseCodeEnteredText = pauseCodeDialog.getEnteredText();
            pauseCodeDialog.dismiss();
            pauseCodeDialog = null;
        }
    }

    public int getCursorPosition() {
        return cursorPosition;
    }

    public void setCursorPosition(int cursorPosition) {
        this.cursorPosition = cursorPosition;
    }

    private void showPauseCodeDialog(final Context context, final String code) {
        showPauseCodeDialog(context, code, null);
    }

    private void showPauseCodeDialog(final Context context, final String code, String pauseCodeText) {
        pauseCodeDialog = new PauseCodeDialog();
        pauseCodeDialog.setTitle(TranslationService.getTranslation(Translations.TITLE_ENTER) + " " + code);
        pauseCodeDialog.setNarrative(pauseCode);
        pauseCodeDialog.setEnteredText(pauseCodeText);
        // Submitting fills this tag and, through setPauseCode, may open the dialog for the next
        // one.
        pauseCodeDialog.setFormSubmitListener(new LDialogFragment.DialogFormSubmitAdapter() {

            @Override
            public void onSubmit(String text) {
                setPauseCode(code, text);
            }
        });

        pauseCodeDialog.setNegativeListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // hasPauseCodes is cleared before setPauseCode, so the tag is filled with an empty
                // value, processPauseCodes adds nothing and no further dialog opens.
                hasPauseCodes = false;
                setPauseCode(code, "");
                pauseCodes = new NarrativePauseCodes();
                dialog.dismiss();
            }
        });
        pauseCodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling ends the session without touching the narrative text.
                hasPauseCodes = false;
                pauseCodes = new NarrativePauseCodes();
                dialog.dismiss();
            }
        });
        // The context must be an AppCompatActivity, or this cast throws.
        pauseCodeDialog
                .show(((AppCompatActivity) context).getSupportFragmentManager(), LDialogFragment.TAG.PAUSE_CODE_DIALOG.name());
    }

    private void setPauseCode(String code, String text) {
        String pattern = String.format("<%s>", code);
        // Fills only the first <code> in the stored text, and Pattern.quote keeps tag characters
        // from acting as regex syntax. For example, "Call <name> re <topic>" filled with "Bob"
        // becomes "Call Bob re <topic>".
        pauseCode = pauseCode.replaceFirst(Pattern.quote(pattern), text);
        EditText narrativeEt = narrativeEtRef.get();
        if (narrativeEt != null) {
            // set text to narrative field and put cursor after the inserted text
            narrativeEt.setTag(true);
            String currentNarrative = narrativeEt.getText().toString();
            // Adds the next message, if any, after the typed value, and moves lastTag on.
            String textToAdd = text + processPauseCodes();
            // Narrative already has cursor position. Save this position and restore this
            // position
            cursorPosition = Selection.getSelectionStart(narrativeEt.getText());
            if (cursorPosition != -1) {
                StringBuilder sb = new StringBuilder();
                // For "ab" with the cursor at 1 and textToAdd "Z", the field becomes "aZb" and the
                // cursor moves to 2.
                sb.append(currentNarrative, 0, cursorPosition).append(textToAdd)
                        .append(currentNarrative.substring(cursorPosition));
                narrativeEt.setText(sb.toString());
                cursorPosition += textToAdd.length();
                Selection.setSelection(narrativeEt.getEditableText(),
                        cursorPosition);
            } else {// no cursor position: append to the end of the narrative
                narrativeEt.setText(currentNarrative + textToAdd);
                cursorPosition = narrativeEt.length(); //put cursor at end of text
                Selection.setSelection(narrativeEt.getEditableText(),
                        cursorPosition);
            }
            narrativeEt.setTag(false);
            // Opens the dialog for the next tag, or does nothing when processPauseCodes ended the
            // session.
            showPauseCodesDialog();
        }
    }

    public void setNarrativeFromNarrativeList(GenericEntry entry, String text, int restoredCursorPosition) {
        // A list narrative with tags starts a session, and only its first message is inserted.
        if (NarrativePauseCodes.hasPauseCodes(text)) {
            String newNarrative = initPauseCodes(text);
            text = newNarrative;
        }

        if (entry.getNarrative() == null || entry.getNarrative().length() <= 0) {
            entry.setNarrative(text);
        } else {
            // insert at the restored cursor position, or append to the narrative when there is none
            if (restoredCursorPosition != -1) {
                // "abc" with restoredCursorPosition 1 and text "XY" becomes "aXYbc", and the
                // cursor below goes to 1 + 2 = 3.
                entry.setNarrative(entry.getNarrative().substring(0, restoredCursorPosition) + text
                        + entry.getNarrative().substring(restoredCursorPosition));
            } else {
                entry.setNarrative(entry.getNarrative() + text);
            }
        }

        // Set cursor position after the inserted text, or at the end of the narrative
        cursorPosition = (restoredCursorPosition != -1) ? restoredCursorPosition + text.length()
                : entry.getNarrative().length();
        showPauseCodesDialog();
        showKeyboard = true;
    }

    /**
     * The dialog itself is not saved. pauseCodeEnteredText changes only in dismissDialog, so it
     * holds the latest typed text only if that ran first.
     */
    public void saveToBundle(Bundle bundle) {
        bundle.putSerializable(ARG_PAUSE_CODES, pauseCodes);
        bundle.putString(ARG_LAST_TAG, lastTag);
        bundle.putString(ARG_PAUSE_CODE, pauseCode);
        bundle.putString(ARG_ENTERED_TEXT, pauseCodeEnteredText);
        bundle.putBoolean(ARG_HAS_PAUSE_CODES, hasPauseCodes);
        bundle.putInt(ARG_CURSOR_POSITION, cursorPosition);
        bundle.putBoolean(ARG_SHOW_KEYBOARD, showKeyboard);
    }

    public static NarrativeForceCodesProcessor restoreFromBundle(Context context, Bundle bundle) {
        // Arguments follow the constructor's order, which differs from the key order in
        // saveToBundle. A missing key reads as null, false or 0.
        NarrativeForceCodesProcessor result = new NarrativeForceCodesProcessor(context,
                (NarrativePauseCodes) bundle.getSerializable(ARG_PAUSE_CODES),
                bundle.getString(ARG_PAUSE_CODE),
                bundle.getString(ARG_LAST_TAG),
                bundle.getString(ARG_ENTERED_TEXT),
                bundle.getBoolean(ARG_HAS_PAUSE_CODES),
                bundle.getInt(ARG_CURSOR_POSITION),
                bundle.getBoolean(ARG_SHOW_KEYBOARD)
        );
        return result;
    }

    public void setShowKeyboard(boolean showKeyboard) {
        this.showKeyboard = showKeyboard;
    }

    public boolean showKeyboard() {
        return showKeyboard;
    }
}
