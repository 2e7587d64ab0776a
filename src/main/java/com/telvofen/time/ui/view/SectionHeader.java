/*
 * Header row that inflates the section_header layout into itself and forwards setText to that
 * layout's text view.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvofen.time.ui.R;

public class SectionHeader extends LinearLayout {
    private final TextView mText;

	public SectionHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(false);
		setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.section_header, this, true);
		// Inflating with attach set to true adds the layout under this view, so child 0 is the
		// layout's root, cast here to a TextView.
		mText = (TextView) getChildAt(0);
	}

	public void setText(CharSequence text) {
		mText.setText(text);
	}
}
