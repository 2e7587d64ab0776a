/*
 * A checked exception with the four standard constructors, empty, message, cause, and message with
 * cause, and no added fields of its own.
 */
package com.telvofen.time.core.exception;

public class InvalidUserCodeException extends Exception {

	private static final long serialVersionUID = 6361679761576034539L;

	public InvalidUserCodeException() {
		super();
	}

	public InvalidUserCodeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InvalidUserCodeException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidUserCodeException(Throwable throwable) {
		super(throwable);
	}

}
