/*
 * Purpose codes 0 to 2; fromValue returns the matching constant and throws RuntimeException for
 * any other code.
 */
package com.normetec.its.common.ldm.ivi;

public enum IviPurpose {
	safety ( 0 ),
	environmental ( 1 ),
	trafficOptimisation ( 2 );
	
	private final int v;

	private IviPurpose ( int v )
	{
		this.v = v;
	}

	public int getValue ( )
	{
		return this.v;
	}

	public static IviPurpose fromValue(int v) {
		for (IviPurpose c: IviPurpose.values()) {
			if (c.getValue()==v) {
				return c;
			}
		}
		throw new RuntimeException("Unknown value " + v);
	}
}
