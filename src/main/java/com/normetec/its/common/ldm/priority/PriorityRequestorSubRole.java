/*
 * Sub-roles with codes 0 to 15, one constant per code. fromValue therefore resolves every value
 * from 0 to 15 and throws RuntimeException outside that range, so fromValue(16) fails.
 */
package com.normetec.its.common.ldm.priority;

public enum PriorityRequestorSubRole {
	//@formatter:off
	requestSubRoleUnKnown(0),
	bus(1),
	tram(2),
	metro(3),
	train(4),
	blueLightAndSiren(5),
	escortedTransportation(6),
	serviceVehicule(7),
	regularServiceRide(8),
	highQuallityPublicTransport(9),
	logistics(10),
	requestSubRole11(11),
	requestSubRole12(12),
	requestSubRole13(13),
	requestSubRole14(14),
	requestSubRoleReserved(15);
	//@formatter:on
	private final int v;

	private PriorityRequestorSubRole(int v) {
		this.v = v;
	}

	public int getValue() {
		return v;
	}

	public static PriorityRequestorSubRole fromValue(int i) {
		for (PriorityRequestorSubRole el : values()) {
			if (el.getValue() == i) {
				return el;
			}
		}
		throw new RuntimeException("Unknown value " + i);
	}
}
