package com.normetec.its.common.logs;

public interface ILogger {

	/**
	 * message de type LOG
	 * 
	 * @param message
	 */
	void log(String message);

	/**
	 * message verbeux
	 * 
	 * @param message
	 */
	void verb(String message);

	/**
	 * erreur, avec sa cause éventuelle
	 * 
	 * @param message
	 * @param throwable
	 */
	void error(String message, Throwable throwable);
	
	/**
	 * Same as the two-argument error, with no cause.
	 */
	void error(String message);
}
