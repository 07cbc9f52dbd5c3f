/*
 * Pairs a point of interest with the repetition end time, repetition interval, radius and centre
 * of the destination area used to send it; each field starts at 0 or null and this class does not
 * validate any of them.
 */
package com.normetec.its.common.ldm;

public class LdmPoiTrigger {

	private LdmPoi poi;

	private long endOfRepetition;

	private long repetitionInterval;

	private int destAreaRadius;

	private Point destAreaCenter;

	public LdmPoi getPoi() {
		return poi;
	}

	public void setPoi(LdmPoi poi) {
		this.poi = poi;
	}

	public long getEndOfRepetition() {
		return endOfRepetition;
	}

	public void setEndOfRepetition(long endOfRepetition) {
		this.endOfRepetition = endOfRepetition;
	}

	public long getRepetitionInterval() {
		return repetitionInterval;
	}

	public void setRepetitionInterval(long repetitionInterval) {
		this.repetitionInterval = repetitionInterval;
	}

	public int getDestAreaRadius() {
		return destAreaRadius;
	}

	public void setDestAreaRadius(int destAreaRadius) {
		this.destAreaRadius = destAreaRadius;
	}

	public Point getDestAreaCenter() {
		return destAreaCenter;
	}

	public void setDestAreaCenter(Point destAreaCenter) {
		this.destAreaCenter = destAreaCenter;
	}

	@Override
	public String toString() {
		// LdmPoi has no toString of its own, so the poi part prints in the default Object form
		// rather than listing its fields.
		return "LdmIviTrigger [poi=" + poi + ", endOfRepetition=" + endOfRepetition + ", repetitionInterval="
				+ repetitionInterval + ", destAreaRadius=" + destAreaRadius + ", destAreaCenter=" + destAreaCenter
				+ "]";
	}

}
