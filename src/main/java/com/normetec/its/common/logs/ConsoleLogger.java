/*
 * Writes debug lines to standard output and errors to standard error, each prefixed with the
 * current time in the locale's long time format. Verbose lines get only a "VERBOSE" prefix and no
 * time.
 */
package com.normetec.its.common.logs;

import java.text.DateFormat;
import java.util.Date;

class ConsoleLogger implements ILogger {

	private DateFormat format = DateFormat.getTimeInstance(DateFormat.LONG);

	@SuppressWarnings("javadoc")
	public ConsoleLogger() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void log(String message) {
		System.out.println(getLogDate() + " - DEBUG - " + message);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void error(String message, Throwable throwable) {
		System.err.println(getLogDate() + " - ERROR - " + message);
		if (throwable != null) {
			throwable.printStackTrace();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void error(String message) {
		error(message, null);
	}

	@Override
	public void verb(String message) {
		System.out.println("VERBOSE : " + message);
	}

	private String getLogDate() {
		// DateFormat instances are not thread-safe, so the shared formatter is locked while
		// formatting.
		synchronized (format) {
			return format.format(new Date());
		}
	}
}
