package com.normetec.its.common.ldm.ivi;

public enum IviLaneStatus {
	open ( 0 ),
	/**
	 * Voie affichée hors service.
	 */
	closed ( 1 ),
	mergeR ( 2 ),
	mergeL ( 3 ),
	mergeLR ( 4 ),
	provisionallyOpen ( 5 ),
	diverging ( 6 );
	
	private final int v;
	/**
	 * Enum constants are single shared instances, so a speed set on one constant is seen by every
	 * holder of it. The value is in m/s, not the km/h used by LdmStation.
	 */
	private Double speed ;

	private IviLaneStatus ( int v )
	{
		this.v = v;
	}

	public int getValue ( )
	{
		return this.v;
	}

	public static IviLaneStatus fromValue(int v) {
		for (IviLaneStatus c: IviLaneStatus.values()) {
			if (c.getValue()==v) {
				return c;
			}
		}
		throw new RuntimeException("Unknown value " + v);
	}

	/**
	 * M/S - Valeur utile si le message affiche une LIMITATION (speed limit ou end of speed limit).
	 * @param speed
	 */
	public void setSpeed(Double speed) {
		this.speed = speed;
	}

	public Double getSpeed() {
		return speed;
	}
}
