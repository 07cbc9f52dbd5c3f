/*
 * Direction codes 0 to 3; fromValue maps a code back to its constant and throws RuntimeException
 * for any other number.
 */
package com.normetec.its.common.ldm.ivi;

public enum IviDirection {
	sameDirection ( 0 ),
	oppositeDirection ( 1 ),
	bothDirections ( 2 ),
	valueNotUsed ( 3 );
	
	private final int v;

	private IviDirection ( int v )
	{
		this.v = v;
	}

	public int getValue ( )
	{
		return this.v;
	}

	public static IviDirection fromValue(int v) {
		for (IviDirection c: IviDirection.values()) {
			if (c.getValue()==v) {
				return c;
			}
		}
		throw new RuntimeException("Unknown value " + v);
	}
}
