/*
 * Unit codes 0 to 13 for speed, distance, time, weight and incline.
 */
package com.normetec.its.common.ldm.ivi;

public enum IviRSCUnit {
	kmperh ( 0 ),
	milesperh ( 1 ),
	kilometer ( 2 ),
	meter ( 3 ),
	decimeter ( 4 ),
	centimeter ( 5 ),
	mile ( 6 ),
	yard ( 7 ),
	foot ( 8 ),
	minutesOfTime ( 9 ),
	tonnes ( 10 ),
	hundredkg ( 11 ),
	pound ( 12 ),
	rateOfIncline ( 13 );
	
	private final int v;

	private IviRSCUnit ( int v )
	{
		this.v = v;
	}

	public int getValue ( )
	{
		return this.v;
	}

	public static IviRSCUnit fromValue(int v) {
		for (IviRSCUnit c: IviRSCUnit.values()) {
			if (c.getValue()==v) {
				return c;
			}
		}
		throw new RuntimeException("Unknown value " + v);
	}

	/**
	 * Compares codes, so only kmperh (0) and milesperh (1) count as speed units; every other unit
	 * returns false.
	 */
	public boolean isSpeedUnit() {
		return v == kmperh.v || v == milesperh.v;
	}
}
