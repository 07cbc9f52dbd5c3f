/*
 * Mutable holder that pairs an LdmStation with two doubles, a longitudinal and a lateral distance,
 * set together by the constructor or one at a time through the setters.
 */
package com.tallevio.cmobile.beans;

import com.normetec.its.common.ldm.LdmStation;

public class PedestrianAhead {
	
	private LdmStation station;
	private double longitudinalDistance;
	private double lateralDistance;
	
	/**
	 * The arguments go station, longitudinal, lateral, and swapping the two doubles still compiles
	 * but mixes up the axes.
	 */
	public PedestrianAhead(LdmStation station, double longitudinalDistance, double lateralDistance) {
		this.station = station;
		this.longitudinalDistance = longitudinalDistance;
		this.lateralDistance = lateralDistance;
 	}

	public LdmStation getStation() {
		return station;
	}

	public void setStation(LdmStation station) {
		this.station = station;
	}

	public double getLongitudinalDistance() {
		return longitudinalDistance;
	}

	public void setLongitudinalDistance(double longitudinalDistance) {
		this.longitudinalDistance = longitudinalDistance;
	}

	public double getLateralDistance() {
		return lateralDistance;
	}

	public void setLateralDistance(double lateralDistance) {
		this.lateralDistance = lateralDistance;
	}

}
