/*
 * An LdmStation paired with a double distance, both fixed in the constructor, with the distance
 * read through getDistance.
 */
package com.tallevio.cmobile.beans;

import com.normetec.its.common.ldm.LdmStation;

public class EmergencyVehicleApproaching {

	private LdmStation station;
	private double distance;
	
	public EmergencyVehicleApproaching(LdmStation station, double distance) {
		this.station = station;
		this.distance = distance;
	}
	
	public double getDistance() {
		return distance;
	}
}
