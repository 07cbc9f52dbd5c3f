/*
 * Describes one lane for an IVI message: number, direction, end of validity, type, width and
 * status. Numeric fields start at -1, direction at valueNotUsed, and type and status at null;
 * setters store values with no checks.
 */
package com.normetec.its.common.ldm.ivi;

public class IviLaneConfiguration {
	private int laneNumber=-1;
	private IviDirection direction=IviDirection.valueNotUsed;
	
	/**
	 * seconds (epoch).
	 */
	private long endOfValidity=-1;
	private IviLaneType laneType;
	private int laneWidth=-1;
	private IviLaneStatus laneStatus;
	public int getLaneNumber() {
		return laneNumber;
	}
	public void setLaneNumber(int laneNumber) {
		this.laneNumber = laneNumber;
	}
	public IviDirection getDirection() {
		return direction;
	}
	public void setDirection(IviDirection direction) {
		this.direction = direction;
	}
	public long getEndOfValidity() {
		return endOfValidity;
	}
	/**
	 * Expects epoch seconds, per the field comment, unlike the millisecond timestamps used by
	 * LdmStation and SignalPhase.
	 */
	public void setEndOfValidity(long endOfValidity) {
		this.endOfValidity = endOfValidity;
	}
	public IviLaneType getLaneType() {
		return laneType;
	}
	public void setLaneType(IviLaneType laneType) {
		this.laneType = laneType;
	}
	public IviLaneStatus getLaneStatus() {
		return laneStatus;
	}
	public void setLaneStatus(IviLaneStatus laneStatus) {
		this.laneStatus = laneStatus;
	}
	public int getLaneWidth() {
		return laneWidth;
	}
	public void setLaneWidth(int laneWidth) {
		this.laneWidth = laneWidth;
	}
	
	
}
