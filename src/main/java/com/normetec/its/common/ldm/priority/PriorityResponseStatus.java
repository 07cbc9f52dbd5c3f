/*
 * Response states with codes 0 to 7. fromValue scans them in turn, so fromValue(4) returns
 * granted, and any code outside that range throws RuntimeException.
 */
package com.normetec.its.common.ldm.priority;

public enum PriorityResponseStatus {
	unknown(0),	requested(1), processing(2),watchOtherTraffic(3),granted(4), rejected(5), maxPresence(6), reserviceLocked(7);
	private final int v;

	private PriorityResponseStatus(int v) {
		this.v = v;
	}

	public int getValue() {
		return v;
	}

	public static PriorityResponseStatus fromValue(int i) {
		for (PriorityResponseStatus el : values()) {
			if (el.getValue() == i) {
				return el;
			}
		}
		throw new RuntimeException("Unknown value " + i);
	}
}
