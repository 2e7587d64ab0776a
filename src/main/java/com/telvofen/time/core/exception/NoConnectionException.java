/*
 * A ConnectionException subtype with only the implicit no-argument constructor, so it carries no
 * message or cause.
 */
package com.telvofen.time.core.exception;

public class NoConnectionException extends ConnectionException {
}
