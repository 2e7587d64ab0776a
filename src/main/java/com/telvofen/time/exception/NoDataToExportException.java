/*
 * Checked exception with only the default no-argument constructor, so it carries no message.
 */
package com.telvofen.time.exception;

public class NoDataToExportException extends Exception {

    private static final long serialVersionUID = -1453621791598968724L;
}
