/*
 * getNext cycles red to green, green to yellow and yellow to red, and DARK or a null argument
 * yields null.
 */
package com.tallevio.its.intercorlog.beans;

/**
 * Traffic Light phase enum
 */
public enum Phase {
	RED, YELLOW, GREEN, DARK;
	
	public static Phase getNext(Phase phase) {
		if (phase == Phase.RED) {
			return Phase.GREEN;
		} else if (phase == Phase.YELLOW) {
			return Phase.RED;
		} else if (phase == Phase.GREEN) {
			return Phase.YELLOW;
		} else {
			return null;
		}
	}
}
