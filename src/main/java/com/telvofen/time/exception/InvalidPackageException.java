/*
 * Checked exception carrying only a serial version, so callers must declare or catch it.
 */
package com.telvofen.time.exception;

public class InvalidPackageException extends Exception {

    private static final long serialVersionUID = 1293827585069994354L;
}
