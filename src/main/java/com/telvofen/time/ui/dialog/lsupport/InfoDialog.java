/*
 * Single-button informational dialog with no custom content. Its caption defaults to the
 * translated OK text, looked up when the instance is constructed. Its click listener falls back to
 * DISMISS_LISTENER when none was set. Caption, listener and the outside-touch flag are plain
 * fields and are not saved in the bundle.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;

public class InfoDialog extends LDialogFragment {

    private String mCaption = TranslationService.getTranslation(Translations.BTN_OK_CAPTION);
    private DialogInterface.OnClickListener mOnClickListener;
    private boolean canceledOnTouchOutside = true;

    @Override
    public int getTotalButtons() {
        return 1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only the disabled case is applied, so by default the dialog keeps whatever outside-touch
        // behaviour the base dialog gives it.
        if (!canceledOnTouchOutside) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
        return dialog;
    }

    @Override
    public String getButtonCaption(int button) {
        // The same caption is returned for any index, since there is only one button.
        return mCaption;
    }

    @Override
    public DialogInterface.OnClickListener getButtonListener(int button) {
        return null == mOnClickListener ? DISMISS_LISTENER : mOnClickListener;
    }

    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public void onButtonClicked(int button, DialogInterface dialog) {
        // NOP
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener){
        this.mOnClickListener = listener;
    }

    public void disableCancelOnTouchOutside() {
        canceledOnTouchOutside = false;
    }
}
