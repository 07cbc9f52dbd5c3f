/*
 * Requestor roles with numeric codes 0 to 7. getValue returns the code, and fromValue finds the
 * constant by a linear scan and throws RuntimeException for any other value.
 */
package com.normetec.its.common.ldm.priority;

public enum PriorityRequestorRole {
	basicVehicle(0), publicTransport(1), specialTransport(2), dangerousGoods(3), roadWork(4), roadRescue(5), emergency(6), safetyCar(7);
	private final int v;

	private PriorityRequestorRole(int v) {
		this.v = v;
	}

	public int getValue() {
		return v;
	}

	public static PriorityRequestorRole fromValue(int i) {
		for (PriorityRequestorRole el : values()) {
			if (el.getValue() == i) {
				return el;
			}
		}
		throw new RuntimeException("Unknown value " + i);
	}
}
