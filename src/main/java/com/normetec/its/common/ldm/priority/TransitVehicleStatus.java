package com.normetec.its.common.ldm.priority;

/**
 * Independent flags, all false by default; any combination may be set.
 */
public class TransitVehicleStatus {

	public boolean loading = false;//loading or unloadibg state should not be used to request a priority.
	public boolean ADAuse = false;//ACcessibility for all use (Pmr use)
	public boolean bikeLoad = false;//A bike is loaded
	public boolean doorOpen = false;//Some doors are opened
	public boolean charging = false;//For electric buses it is charging on dedicated infrastructure
	public boolean atStopLine = false;//Stopped at stop line
}
