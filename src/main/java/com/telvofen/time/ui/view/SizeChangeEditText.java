/*
 * Edit text that passes each size change to one optional listener after the normal handling.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SizeChangeEditText extends EditText {

    private OnSizeChangeListener mListener;

    public interface OnSizeChangeListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public SizeChangeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class runs first, so the listener is called only after the normal size handling
        // is done.
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener set, size changes go only to the base class.
        if (mListener != null)
            mListener.onSizeChanged(w, h, oldw, oldh);        
    }
    
    
}
