/*
 * Mutable bean for one event to display, holding int cause, subcause, distance, quality, bar and
 * length, a text, a long station id and sequence number, an IviRoadSign and a history flag, each
 * with its own getter and setter.
 */
package com.tallevio.cmobile.beans;

import com.normetec.its.common.ldm.ivi.IviRoadSign;

public class EventDisplay {

	private int cause;
	private int subcause;
	private int distance;
	private int quality;
	private int bar;
	private String text;
	private long stationId;
	private long seqno;
	private int length;
	private IviRoadSign iso14823sign;
	private boolean history;
	
	/**
	 * Leaves every field at its Java default of 0, null or false, so it can be filled through the
	 * setters.
	 */
	public EventDisplay() {
		
	}
	
	/**
	 * Sets only the six given values. stationId, seqno and length stay 0, iso14823sign stays null
	 * and history stays false until their setters run.
	 */
	public EventDisplay(int cause, int subcause, int distance, int quality, int bar, String text) {
		this.cause = cause;
		this.subcause = subcause;
		this.distance = distance;
		this.quality = quality;
		this.bar = bar;
		this.text = text;
	}

	public int getCause() {
		return cause;
	}

	public void setCause(int cause) {
		this.cause = cause;
	}

	public int getSubcause() {
		return subcause;
	}

	public void setSubcause(int subcause) {
		this.subcause = subcause;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public int getBar() {
		return bar;
	}

	public void setBar(int bar) {
		this.bar = bar;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getStationId() {
		return stationId;
	}

	public void setStationId(long stationId) {
		this.stationId = stationId;
	}

	public long getSeqno() {
		return seqno;
	}

	public void setSeqno(long seqno) {
		this.seqno = seqno;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public IviRoadSign getIso14823sign() {
		return iso14823sign;
	}

	public void setIso14823sign(IviRoadSign iso14823sign) {
		this.iso14823sign = iso14823sign;
	}

	public boolean isHistory() {
		return history;
	}

	public void setHistory(boolean history) {
		this.history = history;
	}

	
}
