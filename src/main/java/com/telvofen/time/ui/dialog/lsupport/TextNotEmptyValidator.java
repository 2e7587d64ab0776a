/*
 * Passes any non-null text with at least one character, so a single space passes.
 */
package com.telvofen.time.ui.dialog.lsupport;

public class TextNotEmptyValidator implements ITextValidator {
    @Override
    public boolean validate(String text) {
        return text != null && text.length() > 0;
    }
}
