/*
 * Lane type codes 0 to 19, from traffic to verge, each constant carrying its integer code.
 */
package com.normetec.its.common.ldm.ivi;

public enum IviLaneType {
	traffic ( 0 ),
	through ( 1 ),
	reversible ( 2 ),
	acceleration ( 3 ),
	deceleration ( 4 ),
	leftHandTurning ( 5 ),
	rightHandTurning ( 6 ),
	dedicatedVehicle ( 7 ),
	bus ( 8 ),
	taxi ( 9 ),
	hov ( 10 ),
	hot ( 11 ),
	pedestrian ( 12 ),
	bikeLane ( 13 ),
	median ( 14 ),
	striping ( 15 ),
	trackedVehicle ( 16 ),
	parking ( 17 ),
	emergency ( 18 ),
	/**
	 * bas côté
	 */
	verge ( 19 );
	
	private final int v;

	private IviLaneType ( int v )
	{
		this.v = v;
	}

	public int getValue ( )
	{
		return this.v;
	}

	/**
	 * Reverse lookup by scanning values(); for example 8 gives bus, while 20 or any negative
	 * number throws RuntimeException.
	 */
	public static IviLaneType fromValue(int v) {
		for (IviLaneType c: IviLaneType.values()) {
			if (c.getValue()==v) {
				return c;
			}
		}
		throw new RuntimeException("Unknown value " + v);
	}
}
