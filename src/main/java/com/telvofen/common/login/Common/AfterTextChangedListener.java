package com.telvofen.common.login.Common;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Adapter for TextWatcher: subclasses implement only afterTextChanged, the other two callbacks do
 * nothing.
 */
public abstract class AfterTextChangedListener implements TextWatcher {
    /**
     * Only afterTextChanged is abstract, so each subclass must supply it while the other two
     * callbacks stay empty.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No need for implementation, added this for empty placeholder
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // No need for implementation, added this for empty placeholder
    }

    @Override
    public abstract void afterTextChanged(Editable s);
}
