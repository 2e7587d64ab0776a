/*
 * Builds a message dialog from two captions and two click listeners held in fields, with no
 * content view of its own. Index 1 takes the positive caption and listener, and every other index
 * takes the negative ones. Captions go into the saved instance state and come back in onCreate.
 * Listeners are not saved, so after recreation they are DISMISS_LISTENER again unless they are set
 * anew.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telvofen.time.core.utils.TextUtils;
import com.telvofen.time.ui.utils.ThemeColorsManager;

public class YesNoDialog extends LDialogFragment {

	protected String positiveCaption;
	protected String negativeCaption;

	/**
	 * Both default to DISMISS_LISTENER, so a button still has a listener even when none was set.
	 */
	protected DialogInterface.OnClickListener positiveListener = DISMISS_LISTENER;
	protected DialogInterface.OnClickListener negativeListener = DISMISS_LISTENER;

	private static String ARG_POSITIVE_CAPTION = "positive_caption";
	private static String ARG_NEGATIVE_CAPTION = "negative_caption";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			positiveCaption = savedInstanceState.getString(ARG_POSITIVE_CAPTION);
			negativeCaption = savedInstanceState.getString(ARG_NEGATIVE_CAPTION);
		}
	}

	@Override
	public View getContentView() {
		return null;
	}

	@Override
	public int getTotalButtons() {
		// An empty positive caption, as TextUtils.isEmpty judges it, cuts the count from 2 to 1;
		// the negative caption does not affect the count.
		return TextUtils.isEmpty(positiveCaption) ? 1 : 2;
	}

	@Override
	public void onButtonClicked(int which, DialogInterface dialog) {

	}

	@Override
	public String getButtonCaption(int button) {
		// Only 1 is the positive index; 0, 2 or any other value returns the negative caption.
		if (button == 1) {
			return positiveCaption;
		}
		return negativeCaption;
	}

	@Override
	public DialogInterface.OnClickListener getButtonListener(int which) {
		if (which == 1) {
			return positiveListener;
		}
		return negativeListener;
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(ARG_POSITIVE_CAPTION, positiveCaption);
		outState.putString(ARG_NEGATIVE_CAPTION, negativeCaption);
	}

	/**
	 * Sets the theme's primary colour when the button is enabled and light grey when it is not; it
	 * reads the current state, so call it after setEnabled.
	 */
	public void updateButtonColor(Button b) {
		if (b.isEnabled())
			b.setTextColor(ThemeColorsManager.getColorPrimary());
		else
			b.setTextColor(Color.LTGRAY);
	}
}
