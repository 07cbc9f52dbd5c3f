/*
 * Public-field holder pairing a comparison operator with seat and standing-place counts.
 */
package com.normetec.its.common.ldm.ivi;

public class IviPassengerCapacity {
	public IviComparisonOperator operator;
	public int seats;
	public int standingPlaces;
}
