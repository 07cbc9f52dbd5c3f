package com.normetec.its.common.ldm;

import java.util.List;

public class LdmPoiDayTimeslotInformation {

	/**
	 * availableTimeslots starts null rather than empty, so readers must handle null before
	 * iterating.
	 */
	private long dayTimeStamp;
	private String dockName;
	private List<LdmOpeningPeriod> availableTimeslots;
	public long getDayTimeStamp() {
		return dayTimeStamp;
	}
	public void setDayTimeStamp(long dayTimeStamp) {
		this.dayTimeStamp = dayTimeStamp;
	}
	public String getDockName() {
		return dockName;
	}
	public void setDockName(String dockName) {
		this.dockName = dockName;
	}
	public List<LdmOpeningPeriod> getAvailableTimeslots() {
		return availableTimeslots;
	}
	public void setAvailableTimeslots(List<LdmOpeningPeriod> timeslotsStatus) {
		this.availableTimeslots = timeslotsStatus;
	}
}
