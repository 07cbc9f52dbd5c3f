/*
 * Public-field holder that pairs an LdmParkingPoi with one of three navigation statuses, a
 * frequency and a shown flag.
 */
package com.tallevio.cmobile.beans;

import com.normetec.its.common.ldm.poi.LdmParkingPoi;

public class ParkingDestination {

	public LdmParkingPoi parking;
	public ParkingDestinationStatus status;
	public int parkingLotFrequency;
	public boolean navigationShown;
	
	public static enum ParkingDestinationStatus {
		DRIVING_TO_SELECTED_DESTINATION,
		REACHED_PARKING, 
		REACHED_PARKING_CONFIRMED;
	}
}
