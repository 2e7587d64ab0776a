/*
 * Shows a message dialog with up to three custom buttons; each button emits a bundle built from
 * its own key/value map and then dismisses the dialog. onDataReceived sets the message, the
 * allow-ignore flag and the actions before the dialog is built. onDismiss restores the defaults,
 * so each message starts fresh. The instance is retained, so the pending state survives
 * configuration changes.
 */
package com.telvofen.common.login.Fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvofen.common.login.ResultBundle.BundleBuilder;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IDataReceiver;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.ResultBundle.IResultProvider;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PopupMessageFragment extends DialogFragment implements IResultProvider, IDataReceiver {

    protected String errorMessage = "";
    private IBundleResultCallback resultCallback;
    /**
     * Keys are button labels; each value holds the entries copied into the bundle emitted when
     * that button is clicked.
     */
    private Map<String, HashMap<String, Serializable>> additionalActions = new HashMap<>();
    private boolean allowIgnore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // Clearing the dismiss message keeps the retained dialog from being dismissed when its
            // view is torn down on a configuration change.
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(this.errorMessage);

        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Slot order for the actions in map order: with allowIgnore, positive, neutral, negative;
        // without it, negative, positive, neutral. Which action is first depends on HashMap
        // iteration order.
        int[] buttons = this.allowIgnore
                ? new int[]{ AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }
                : new int[]{ AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL };

        // Only one to three actions get buttons; with more than three, none are shown and only the
        // OK button below appears.
        if (!additionalActions.isEmpty() && additionalActions.size() <= 3) {
            int index = 0;
            for (final Map.Entry<String, HashMap<String, Serializable>> actionEntry : this.additionalActions.entrySet()) {
                dialog.setButton(buttons[index], actionEntry.getKey(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BundleBuilder actionBuilder = new BundleBuilder();
                        for (Map.Entry<String, Serializable> entry : actionEntry.getValue().entrySet()) {
                            actionBuilder.with(entry.getKey(), entry.getValue());
                        }

                        actionBuilder.emit(resultCallback);
                        dialog.dismiss();
                    }
                });

                index++;
            }
        }

        // With one or two actions and allowIgnore, the actions fill positive and neutral, so
        // negative becomes Cancel; for example, two actions give A, B and Cancel. Without
        // allowIgnore, or with three actions, no Cancel is added.
        if (this.additionalActions.size() >= 1 && this.additionalActions.size() < 3 && this.allowIgnore) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                }
            });
        } else if (this.additionalActions.isEmpty() || this.additionalActions.size() > 3) {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialog.dismiss();
                }
            });
        }

        // Back presses and outside taps are blocked, so the dialog closes only through one of its
        // buttons.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void setResultCallback(IBundleResultCallback callback) {
        this.resultCallback = callback;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Restores the defaults so the next message does not inherit this one's actions or flag.
        this.additionalActions.clear();
        this.errorMessage = "";
        this.allowIgnore = true;
    }

    @Override
    public void onDataReceived(IResultBundle data) {
        // The message always comes from "value"; allow-ignore and additional-actions change only
        // when present, so otherwise they keep their values until the next dismiss.
        this.errorMessage = data.getString("value");
        Set<String> keys = data.keys();
        if (keys.contains("allow-ignore")) {
            this.allowIgnore = data.getBoolean("allow-ignore");
        }

        if (keys.contains("additional-actions")) {
            //noinspection unchecked
            this.additionalActions = (Map<String, HashMap<String, Serializable>>) data.get("additional-actions");
        }
    }
}
