/*
 * Implements every ILogger method with an empty body, discarding all messages and throwables, for
 * callers that need a logger producing no output.
 */
package com.normetec.its.common.logs;

final class SilentLogger implements ILogger {

	/**
	 * {@inheritDoc}
	 */
	public void log(String message) {
	}

	/**
	 * {@inheritDoc}
	 */
	public void error(String message, Throwable throwable) {
	}

	@Override
	public void error(String message) {
		
	}
	
	@Override
	public void verb(String message) {

	}

}
