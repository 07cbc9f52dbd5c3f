package com.normetec.its.common.ldm.poi;

public class PoiOpeningPeriod {
	/**
	 * Minutes since midnight, e.g. 08:30 is 510.
	 */
	public int start;//Nº minutes dans le jour
	public int end;//Nº minutes dans le jour
}
