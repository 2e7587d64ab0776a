/*
 * Base event holding one integer code; subclasses define the code constants.
 */
package com.telvofen.time.ui.event;

public class CodeEvent {

	protected int code;

	public CodeEvent(int code) {
		super();
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
}
