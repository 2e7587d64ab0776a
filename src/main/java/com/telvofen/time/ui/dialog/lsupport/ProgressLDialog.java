/*
 * Reports zero buttons and shows a progress layout with a status label. Text from setInitialStatus
 * waits in a field until getContentView copies it onto the label, and updateStatus then changes
 * the label directly. After recreation, onCreate restores that field and onActivityCreated puts
 * back the last label text. A listener from setOnKeyListener is attached to the dialog on each
 * onResume.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telvofen.time.ui.R;

/**
 * Специализированный по функциям диалог с ProgressBar'ом
 * и надписью.
 */
public class ProgressLDialog extends LDialogFragment {

    private static final String ARG_STATUS_TEXT = "status_text";
    private static final String ARG_INITIAL_MESSAGE = "initial_message";

    /**
     * Restored in onCreate so that it exists before getContentView reads it.
     */
    private String initialMessage;
    /**
     * Stays null until getContentView has run, which is why updateStatus checks it before writing.
     */
    private TextView statusText;
    private DialogInterface.OnKeyListener onKeyListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            initialMessage = savedInstanceState.getString(ARG_INITIAL_MESSAGE);
        }
    }

    @Override
    public View getContentView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View progressLayout = inflater.inflate(R.layout.dialog_progressable, null, false);

        statusText = (TextView) progressLayout.findViewById(R.id.pb_message_tv);
        statusText.setText(initialMessage);

        return progressLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the initial text with whatever the label last showed before recreation; this
        // needs getContentView to have run already.
        if (savedInstanceState != null) {
            statusText.setText(savedInstanceState.getString(ARG_STATUS_TEXT));
        }
    }

    @Override
    public void onButtonClicked(int which, DialogInterface dialog) {
    }

    @Override
    public int getTotalButtons() {
        return 0;
    }

    @Override
    public String getButtonCaption(int button) {
        return null;
    }

    @Override
    public DialogInterface.OnClickListener getButtonListener(int which) {
        return null;
    }

    public void setInitialStatus(String aStatus) {
        this.initialMessage = aStatus;
    }

    public void updateStatus(String status) {
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (onKeyListener != null) {
            getDialog().setOnKeyListener(onKeyListener);
        }
    }

    /**
     * Only stores the listener; it reaches the dialog at the next onResume.
     */
    public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        this.onKeyListener = onKeyListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARG_INITIAL_MESSAGE, initialMessage);
        // Saves the label's current text so that status updates survive recreation.
        outState.putString(ARG_STATUS_TEXT, statusText.getText().toString());
    }
}
