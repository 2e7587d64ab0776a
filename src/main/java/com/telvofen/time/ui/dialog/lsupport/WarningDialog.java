/*
 * Shows a message dialog that back presses and outside taps cannot cancel. Its buttons run the
 * positive listener if one is set, and DISMISS_LISTENER otherwise.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

public class WarningDialog extends InfoDialog {
    private DialogInterface.OnClickListener onPositiveClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);
    }

    @Override
    public DialogInterface.OnClickListener getButtonListener(int which) {
        // Ignores which, so every button gets the same listener.
        return onPositiveClickListener == null ? DISMISS_LISTENER : onPositiveClickListener;
    }

    public void setOnPositiveClickListener(DialogInterface.OnClickListener aOnPositiveClickListener) {
        this.onPositiveClickListener = aOnPositiveClickListener;
    }

    /**
     * The dialog shown here has no positive listener set, so its button gets DISMISS_LISTENER.
     */
    public static void showWarningDialog(FragmentManager fm, String message, String tag) {
        LDialogFragment df = new WarningDialog();
        df.setMessage(message);
        df.showAllowingStateLoss(fm, tag);
    }
}
