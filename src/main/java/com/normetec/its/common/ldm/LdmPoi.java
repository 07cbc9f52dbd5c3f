/*
 * Holds the data of one point of interest as a mutable bean: provider and id, originating station,
 * timestamp, type, location, broadcast radius and repetition duration, plus a security state and
 * key. Only protocolVersion and location have non-default starting values; every other field is 0
 * or null until set. LdmPoiDockTimeslot extends it with dock timeslot data.
 */
package com.normetec.its.common.ldm;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.poi.PoiLocation;
import com.normetec.its.common.ldm.poi.PoiType;

public class LdmPoi {

	private int protocolVersion = 1;

	private int providerId;

	private int id;

	private long originatingStationId;

	private long timestamp;

	private PoiType type;

	/**
	 * Starts as a new PoiLocation, so a fresh instance can be filled in without a null check;
	 * setLocation can still replace it with null.
	 */
	private PoiLocation location = new PoiLocation();

	private int destAreaRadius;

	private int repetitionDuration;

	private EtsiTypes.SecurityState securityState;

	/**
	 * Stored and returned as the same String; this class neither reads nor checks it.
	 */
	private String securityKey;

	public long getOriginatingStationId() {
		return originatingStationId;
	}

	public void setOriginatingStationId(long originatingStationId) {
		this.originatingStationId = originatingStationId;
	}

	public PoiType getType() {
		return type;
	}

	public void setType(PoiType type) {
		this.type = type;
	}

	public int getProviderId() {
		return providerId;
	}

	public void setProviderId(int providerId) {
		this.providerId = providerId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public PoiLocation getLocation() {
		return location;
	}

	public void setLocation(PoiLocation location) {
		this.location = location;
	}

	public int getDestAreaRadius() {
		return destAreaRadius;
	}

	public void setDestAreaRadius(int destAreaRadius) {
		this.destAreaRadius = destAreaRadius;
	}

	public int getRepetitionDuration() {
		return repetitionDuration;
	}

	public void setRepetitionDuration(int repetitionDuration) {
		this.repetitionDuration = repetitionDuration;
	}

	public EtsiTypes.SecurityState getSecurityState() {
		return securityState;
	}

	public void setSecurityState(EtsiTypes.SecurityState securityState) {
		this.securityState = securityState;
	}

	public String getSecurityKey() {
		return securityKey;
	}

	public void setSecurityKey(String securityKey) {
		this.securityKey = securityKey;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

}
