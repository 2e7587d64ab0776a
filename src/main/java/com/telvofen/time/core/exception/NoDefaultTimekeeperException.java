/*
 * A checked exception that, beyond the four standard constructors, can carry an AuthResponse, an
 * operator string and a list of recent Timekeeper objects. These are not constructor arguments: a
 * thrower sets them through setters after construction, and each getter returns null if its setter
 * was never called. The list reference is stored as given, so later changes the caller makes to
 * that list show through the getter.
 */
package com.telvofen.time.core.exception;

import com.telvofen.time.core.model.AuthResponse;
import com.telvofen.time.core.model.entity.Timekeeper;

import java.util.List;

public class NoDefaultTimekeeperException extends Exception {
	
	private static final long serialVersionUID = -5087273546547967141L;

	private AuthResponse authResponse;
	
	private String operator;
	
	private List<Timekeeper> recentTimekeepers;
	
	public NoDefaultTimekeeperException() {
		super();
	}

	public NoDefaultTimekeeperException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NoDefaultTimekeeperException(String detailMessage) {
		super(detailMessage);
	}

	public NoDefaultTimekeeperException(Throwable throwable) {
		super(throwable);
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public AuthResponse getAuthResponse() {
		return authResponse;
	}

	public void setAuthResponse(AuthResponse authResponse) {
		this.authResponse = authResponse;
	}

	public List<Timekeeper> getRecentTimekeepers() {
		return recentTimekeepers;
	}

	public void setRecentTimekeepers(List<Timekeeper> recentTimekeepers) {
		this.recentTimekeepers = recentTimekeepers;
	}
}
