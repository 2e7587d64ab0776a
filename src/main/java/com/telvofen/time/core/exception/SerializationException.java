/*
 * A checked exception that must always be built with both a message and a cause.
 */
package com.telvofen.time.core.exception;

public class SerializationException extends Exception {

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
