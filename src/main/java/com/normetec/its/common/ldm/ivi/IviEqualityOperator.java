/*
 * Equality operators coded 0 and 1 with the symbols "=" and "!="; getRepresentation gives the
 * symbol and fromValue gives the constant for a code.
 */
package com.normetec.its.common.ldm.ivi;

public enum IviEqualityOperator {
	equalTo ( 0,"=" ),
	notEqualTo ( 1,"!=" );
	
	private final int v;
	private final String representation;

	private IviEqualityOperator ( int v ,String rep)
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
	 * Any code other than 0 or 1 throws RuntimeException.
	 */
	public static IviEqualityOperator fromValue(int v) {
		for (IviEqualityOperator c: IviEqualityOperator.values()) {
			if (c.getValue()==v) {
				return c;
			}
		}
		throw new RuntimeException("Unknown value " + v);
	}
}
