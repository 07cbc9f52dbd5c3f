/*
 * Driver characteristic codes 0 to 3, two of them rfu1 and rfu2; fromValue scans the constants and
 * throws RuntimeException when no code matches.
 */
package com.normetec.its.common.ldm.ivi;

public enum IviDriverCharacteristics {
	unexperiencedDrivers ( 0 ),
	experiencedDrivers ( 1 ),
	rfu1 ( 2 ),
	rfu2 ( 3 );
	
	private final int v;

	private IviDriverCharacteristics ( int v )
	{
		this.v = v;
	}

	public int getValue ( )
	{
		return this.v;
	}

	public static IviDriverCharacteristics fromValue(int v) {
		for (IviDriverCharacteristics c: IviDriverCharacteristics.values()) {
			if (c.getValue()==v) {
				return c;
			}
		}
		throw new RuntimeException("Unknown value " + v);
	}
}
