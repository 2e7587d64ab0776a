/*
 * Passes every touch event that reaches this layout's intercept step to an optional listener,
 * while interception itself stays the default FrameLayout behaviour. The listener can be set or
 * replaced through the setter. With no listener set, the layout behaves like a plain FrameLayout.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableFrameLayout extends FrameLayout {

	private CustomOnTouchListener customOnTouchListener;

	public TouchableFrameLayout(Context context) {
		super(context);
	}

	public TouchableFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public TouchableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface CustomOnTouchListener {
		void onTouch(MotionEvent event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// The listener only observes the event; it cannot change the returned value.
		if (customOnTouchListener != null) {
			customOnTouchListener.onTouch(ev);
		}

		return super.onInterceptTouchEvent(ev);
	}

	public void setCustomOnTouchListener(CustomOnTouchListener customOnTouchListener) {
		this.customOnTouchListener = customOnTouchListener;
	}
}
