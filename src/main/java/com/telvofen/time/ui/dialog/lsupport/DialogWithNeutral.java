/*
 * Base dialog with three buttons whose captions and click listeners are held in protected fields
 * that subclasses or callers set before showing. getButtonCaption and getButtonListener map a
 * button index to those fields. onButtonClicked does nothing, so every action lives in the
 * listeners. Captions survive recreation through the saved-state bundle, but listeners do not: a
 * recreated instance starts again with DISMISS_LISTENER for each button until new ones are set.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.telvofen.time.core.utils.TelvoFenLoggerFactory;

import org.apache.log4j.Logger;

public class DialogWithNeutral extends LDialogFragment {
    public final static Logger LOG = Logger.getLogger(DialogWithNeutral.class
            .getSimpleName(), TelvoFenLoggerFactory.getInstance());
    public final static String TAG = DialogWithNeutral.class.getName();

    /**
     * Bundle keys for the three captions; they are written only in onSaveInstanceState and read
     * back only in onCreate.
     */
    private static String ARG_POSITIVE_CAPTION = "positive_caption";
    private static String ARG_NEGATIVE_CAPTION = "negative_caption";
    private static String ARG_NEUTRAL_CAPTION = "neutral_caption";

    protected String positiveCaption;
    /**
     * Each listener defaults to DISMISS_LISTENER, so a button whose listener was never set still
     * has a non-null handler.
     */
    protected DialogInterface.OnClickListener positiveListener = DISMISS_LISTENER;
    protected String negativeCaption;
    protected DialogInterface.OnClickListener negativeListener = DISMISS_LISTENER;
    protected String neutralCaption;
    protected DialogInterface.OnClickListener neutralListener = DISMISS_LISTENER;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment receives a bundle; on first creation the captions keep
        // whatever the setters assigned before the dialog was shown.
        if (savedInstanceState != null) {
            positiveCaption = savedInstanceState.getString(ARG_POSITIVE_CAPTION);
            negativeCaption = savedInstanceState.getString(ARG_NEGATIVE_CAPTION);
            neutralCaption = savedInstanceState.getString(ARG_NEUTRAL_CAPTION);
        }
    }

    @Override
    public int getTotalButtons() {
        // Fixed at three buttons (negative, positive and neutral), matching the indexes handled by
        // the caption and listener lookups.
        return 3;
    }

    // Button indexes: 0 - negative, 1 - positive, 2 - neutral
    @Override
    public String getButtonCaption(int index) {
        switch (index) {
            case 1:
                return positiveCaption;
            case 0:
                return negativeCaption;
            case 2:
                return neutralCaption;
            default:
                return null;
        }
    }

    @Override
    public void onButtonClicked(int button, final DialogInterface dialog) {
        // should do nothing here and do all the job in button listener
    }

    @Override
    public DialogInterface.OnClickListener getButtonListener(int button) {
        // Uses the same index mapping as getButtonCaption. An index outside 0 to 2 gets null, as
        // does a button whose listener was explicitly set to null.
        switch (button) {
            case 1:
                return positiveListener;
            case 0:
                return negativeListener;
            case 2:
                return neutralListener;
            default:
                return null;
        }
    }

    @Override
    public View getContentView() {
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captions are saved even when null; a Bundle stores a null string and getString returns
        // null for it on restore.
        outState.putString(ARG_POSITIVE_CAPTION, positiveCaption);
        outState.putString(ARG_NEGATIVE_CAPTION, negativeCaption);
        outState.putString(ARG_NEUTRAL_CAPTION, neutralCaption);
    }

    public DialogInterface.OnClickListener getPositiveListener() {
        return positiveListener;
    }

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public DialogInterface.OnClickListener getNegativeListener() {
        return negativeListener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public DialogInterface.OnClickListener getNeutralListener() {
        return neutralListener;
    }

    public void setNeutralListener(DialogInterface.OnClickListener neutralListener) {
        this.neutralListener = neutralListener;
    }

    public String getPositiveCaption() {
        return positiveCaption;
    }

    public void setPositiveCaption(String positiveCaption) {
        this.positiveCaption = positiveCaption;
    }

    public String getNegativeCaption() {
        return negativeCaption;
    }

    public void setNegativeCaption(String negativeCaption) {
        this.negativeCaption = negativeCaption;
    }

    public String getNeutralCaption() {
        return neutralCaption;
    }

    public void setNeutralCaption(String neutralCaption) {
        this.neutralCaption = neutralCaption;
    }
}
