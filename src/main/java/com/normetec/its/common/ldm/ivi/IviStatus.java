/*
 * Maps each status to an integer code, and fromValue throws for unknown codes; declaration order
 * differs from numeric order, since cancellation is 2 and negation is 3.
 */
package com.normetec.its.common.ldm.ivi;

// TODO terminated/interrupted ?
public enum IviStatus {
	creation(0), update(1), negation(3), cancellation(2);

	private final int v;

	IviStatus(int v) {
		this.v = v;
	}

	public int getValue() {
		return v;
	}

	public static IviStatus fromValue(int i) {
		for (IviStatus v : IviStatus.values()) {
			if (v.getValue() == i)
				return v;
		}
		throw new RuntimeException("Unknown value " + i);
	}
}
