/*
 * Checks one piece of text and returns whether it passes.
 */
package com.telvofen.time.ui.dialog.lsupport;

public interface ITextValidator {

    boolean validate(final String text);
}
