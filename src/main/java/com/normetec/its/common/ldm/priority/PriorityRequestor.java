/*
 * Holds the vehicle asking for signal priority: its identity, role, sub-role and importance, and
 * for transit vehicles its route, status, occupancy and schedule; toString prints every field.
 */
package com.normetec.its.common.ldm.priority;

public class PriorityRequestor {
	// basic
	public long vehicleId = 0;// temp id
	public PriorityRequestorRole role = PriorityRequestorRole.basicVehicle;
	public PriorityRequestorSubRole subRole = null;
	public int importanceLevel = 0;// 0unknown, 15 most important
	public String name = null;
	// transit
	public String routeName = null;
	public TransitVehicleStatus transitStatus = null;
	public TransitVehicleOccupancy transitOccupancy = null;
	/**
	 * transitSchedule keeps -122 until it is set, which marks the schedule as unavailable.
	 */
	public static final int TRANSIT_SCHEDULE_UNAVAILABLE = -122;
	public int transitSchedule = TRANSIT_SCHEDULE_UNAVAILABLE;

	@Override
	public String toString() {
		return "PriorityRequestor [vehicleId=" + vehicleId + ", role=" + role + ", subRole=" + subRole + ", importanceLevel=" + importanceLevel + ", name=" + name + ", routeName="
				+ routeName + ", transitStatus=" + transitStatus + ", transitOccupancy=" + transitOccupancy + ", transitSchedule=" + transitSchedule + "]";
	}

}
