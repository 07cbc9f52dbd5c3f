/*
 * Hands out one shared logger, built on first use from a configurable class name. It falls back to
 * ConsoleLogger when no name is set or instantiation fails. getSilentLog instead returns a new
 * logger that discards everything.
 */
package com.normetec.its.common.logs;

@SuppressWarnings("javadoc")
public class LogFactory {

	private static ILogger instance;

	private static String logClass;

	private LogFactory() {
	}

	public static ILogger getLog() {
		// The logger is built once and reused until clear() resets it. setLogClass calls clear(),
		// so the next call here uses the new class.
		if (instance == null) {
			instance = getNewLog();
		}
		return instance;
	}

	public static void setLogClass(String logClass) {
		LogFactory.logClass = logClass;
		clear(); // le prochain getLog() recrée le logger avec la nouvelle classe
	}

	public static ILogger getSilentLog() {
		return new SilentLogger();
	}

	// Instancie la classe configurée, ConsoleLogger par défaut ou en cas d'échec
	private static ILogger getNewLog() {
		System.out.println("Create logger from class " + logClass);
		if (logClass == null) {
			return new ConsoleLogger();
		}
		try {
			try {
				@SuppressWarnings("unchecked")
				Class<ILogger> loggerClass = (Class<ILogger>) Class.forName(logClass);
				// The named class needs a public no-argument constructor. A missing class, a
				// failed construction or a class that is not an ILogger all end in the
				// ConsoleLogger fallback below.
				return loggerClass.newInstance();
			} catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("falling back on ConsoleLogger");
			return new ConsoleLogger();
		}
	}

	public static void clear() {
		instance = null;
	}
}
