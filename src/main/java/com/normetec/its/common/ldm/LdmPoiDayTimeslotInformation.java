/*
 * Pairs one day's timestamp and a dock name with the list of opening periods available that day;
 * the setter stores the list it receives, so the getter returns that same list.
 */
package com.normetec.its.common.ldm;

import java.util.List;

import com.normetec.its.common.ldm.poi.PoiOpeningPeriod;

public class LdmPoiDayTimeslotInformation {

	private long dayTimeStamp;
	private String dockName;
	private List<PoiOpeningPeriod> availableTimeslots;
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
	public List<PoiOpeningPeriod> getAvailableTimeslots() {
		return availableTimeslots;
	}
	public void setAvailableTimeslots(List<PoiOpeningPeriod> timeslotsStatus) {
		this.availableTimeslots = timeslotsStatus;
	}
}
