/*
 * Adapts the login library's logging interface to a log4j logger named after this class, passing
 * each message to the log4j level of the same name; debug and trace are extra methods outside the
 * two overrides.
 */
package com.telvofen.time.login;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;

import org.apache.log4j.Logger;

public class IddLoginLog implements ILog {
	private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(
			IddLoginLog.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());


	@Override
	public void info(Object message) {
		LOG.info(message);
	}

	@Override
	public void error(Object message) {
		LOG.error(message);
	}

	public void debug(Object message) {
		LOG.debug(message);
	}

	public void trace(Object message) {
		LOG.trace(message);
	}
}
