package com.telvofen.common.login.Common;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Adapter for TextWatcher: subclasses implement only onTextChanged, the other two callbacks do
 * nothing.
 */
public abstract class TextChangedListener implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No need for implementation, added this for empty placeholder
    }

    @Override
    public void afterTextChanged(Editable s) {
        // No need for implementation, added this for empty placeholder
    }
}
