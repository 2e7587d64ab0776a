/*
 * Dialog wrapping a NumpadView for entering a time value, with a listener that receives the value
 * when the positive button is pressed. Callers set the starting time, total time and sign before
 * showing, and the numpad is built from these fields. On recreation the typed text, total time,
 * dirty flag and sign come from the saved bundle, so the numpad resumes where the user left off.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.telvofen.time.ui.R;
import com.telvofen.time.ui.view.NumpadView;

public class NumpadLDialog extends YesNoDialog {
    public static final String TAG = NumpadLDialog.class.getName();
    public static final String ARG_IS_NEGATIVE = "is_negative";
    private static final String ARG_TIME_TEXT = "time_text";
    private static final String ARG_TOTAL_TIME = "TOTAL_TIME";
    private static final String ARG_DIRTY_FLAG = "dirty_flag";
    private NumpadView mNumpadView;
    private long totalTime = 0L;
    private long time = 0L;
    private boolean mIsNegative;
    private NumpadActionListener listener;
    private boolean dirtyFlag;
    private String timeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set so that, with no title, the parent does not add the material top spacing above the
        // numpad.
        disableTopMargin = true;
        super.onCreate(savedInstanceState);
        // The starting time is not saved; on recreation the saved text restores what was typed.
        if (savedInstanceState != null) {
            timeText = savedInstanceState.getString(ARG_TIME_TEXT);
            totalTime = savedInstanceState.getLong(ARG_TOTAL_TIME);
            dirtyFlag = savedInstanceState.getBoolean(ARG_DIRTY_FLAG);
            mIsNegative = savedInstanceState.getBoolean(ARG_IS_NEGATIVE);
        } else {
            timeText = null;
            dirtyFlag = false;
        }
    }

    @Override
    public View getContentView() {
        mNumpadView = new NumpadView(getActivity(), null, time, totalTime, mIsNegative);
        mNumpadView.setDirtyFlag(dirtyFlag);
        // Replaces the numpad's bottom padding with the default margin; the other sides keep their
        // own padding.
        float bottomMargin = getActivity().getResources().getDimension(R.dimen.default_margin);
        mNumpadView.setPadding(
                mNumpadView.getPaddingLeft(),
                mNumpadView.getPaddingTop(),
                mNumpadView.getPaddingRight(),
                (int) bottomMargin);
        if (timeText != null) {
            mNumpadView.setText(timeText);
        }
        return mNumpadView;
    }

    @Override
    public void onButtonClicked(int buttonId, DialogInterface dialog) {
        // Only the positive button reports, and only when the numpad yields a non-null time.
        if (buttonId == POSITIVE && listener != null) {
            Long time = getTime();
            if (time != null) {
                listener.onPositiveClick(time);
            }
        }
    }

    public void setTime(long time) {
        this.time = time;
        // Updates the numpad if it already exists; otherwise the value is used when the numpad is
        // built.
        if (mNumpadView != null) {
            mNumpadView.setTime(time);
        }
    }

    public void setTotalTime(long total) {
        this.totalTime = total;
    }

    public void setNegative(boolean negative) {
        mIsNegative = negative;
    }

    /**
     * Valid only once the content view exists, since it reads the numpad directly.
     */
    public Long getTime() {
        return mNumpadView.getTime();
    }

    public void setNumpadActionListener(NumpadActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is read from the numpad rather than the fields, so edits made since the dialog
        // opened are kept.
        outState.putString(ARG_TIME_TEXT, mNumpadView.getText());
        outState.putLong(ARG_TOTAL_TIME, totalTime);
        outState.putBoolean(ARG_DIRTY_FLAG, mNumpadView.getDirtyFlag());
        outState.putBoolean(ARG_IS_NEGATIVE, mNumpadView.isNegative());
    }

    public interface NumpadActionListener {

        void onPositiveClick(long time);

    }
}
