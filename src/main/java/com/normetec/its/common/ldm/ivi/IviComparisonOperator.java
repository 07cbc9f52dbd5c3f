/*
 * Maps the four comparison operators to integer codes 0 to 3 and a printable symbol; fromValue
 * performs the reverse lookup.
 */
package com.normetec.its.common.ldm.ivi;

public enum IviComparisonOperator {
	greaterThan ( 0,">" ),
	greaterThanOrEqual ( 1,">=" ),
	lessThan ( 2,"<" ),
	lessThanOrEqual ( 3,"<=" );
	
	private final int v;
	private final String representation;

	private IviComparisonOperator ( int v, String rep )
	{
		this.v = v;
		this.representation = rep;
	}

	public int getValue ( )
	{
		return this.v;
	}
	
	public String getRepresentation() {
		return representation;
	}

	/**
	 * Linear scan over values(); for example 3 returns lessThanOrEqual, while any code outside 0
	 * to 3 throws RuntimeException instead of returning null.
	 */
	public static IviComparisonOperator fromValue(int v) {
		for (IviComparisonOperator c: IviComparisonOperator.values()) {
			if (c.getValue()==v) {
				return c;
			}
		}
		throw new RuntimeException("Unknown value " + v);
	}
}
