/*
 * Supplies the wall-clock time from System.currentTimeMillis.
 */
package com.normetec.its.common.time;

/**
 * Heure systeme.
 */
public class SystemTimeProvider implements ITimeProvider {
	@Override
	public long timeInMillis() {
		return System.currentTimeMillis();
	}
}
