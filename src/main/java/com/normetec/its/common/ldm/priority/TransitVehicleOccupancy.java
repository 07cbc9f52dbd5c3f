/*
 * Occupancy levels from unknown, through empty, up to full, with codes 0 to 7. fromValue finds the
 * constant by a linear scan and throws RuntimeException for any other code.
 */
package com.normetec.its.common.ldm.priority;

public enum TransitVehicleOccupancy {
	occupancyUnknown(0), occupancyEmpty(1),	occupancyVeryLow(2), occupancyLow(3), occupancyMed(4), occupancyHigh(5), occupancyNearlyFull(6), occupancyFull(7);
	private final int v;

	private TransitVehicleOccupancy(int v) {
		this.v = v;
	}

	public int getValue() {
		return v;
	}

	public static TransitVehicleOccupancy fromValue(int i) {
		for (TransitVehicleOccupancy el : values()) {
			if (el.getValue() == i) {
				return el;
			}
		}
		throw new RuntimeException("Unknown value " + i);
	}
}
