/*
 * Holds the data of one IVI as a mutable bean: country code, provider and id, three timestamps,
 * the sending station and security state, broadcast settings, a reference point and heading, a
 * status, zones keyed by integer and a list of containers. Fields that may be absent start at the
 * UNAVAILABLE constants declared at the top, so readers must compare against those constants
 * rather than treat the raw values as real data. The collection getters return the stored
 * collection itself, so changes made through them alter this instance.
 */
package com.normetec.its.common.ldm;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.ivi.IviContainer;
import com.normetec.its.common.ldm.ivi.IviStatus;
import com.normetec.its.common.ldm.ivi.IviZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LdmIvi {

	/**
	 * Sentinel constants that mark a value as absent; the two headings use 3601 rather than -1, so
	 * a heading check must compare against the heading constants specifically.
	 */
	public static final int WEIGHT_UNAVAILABLE = -1;

	public static final int ISO_14823_ATTRIBUTE_UNAVAILABLE = -1;

	public static final int ZONE_LANE_WIDTH_UNAVAILABLE = -1;

	public static final double ZONE_HEADING_UNAVAILABLE = 3601;

	public static final double REFERENCE_HEADING_UNAVAILABLE = 3601;

	public static final long TIMESTAMP_UNAVAILABLE = -1;

	public static final int ZONE_EXTENSION_UNAVAILABLE = -1;

	/**
	 * These are lane-position codes, not sentinels: OFF_THE_ROAD is -1, so here a negative value
	 * is a meaningful position and must not be read as unavailable.
	 */
	public static final int LANE_POSITION_HARD_SHOULDER = 0;

	public static final int LANE_POSITION_OUTERMOST_LANE = 1;

	public static final int LANE_POSITION_OFF_THE_ROAD = -1;

	public static final int ISO_3166_FR = 714;

	private int protocolVersion = 1;

	/**
	 * Defaults to ISO_3166_FR, so an instance whose country was never set still reports that code.
	 */
	private int countryCode = ISO_3166_FR;

	private int providerId;

	private int id;

	/**
	 * The three times start unavailable, so a fresh instance has no version, start or end time.
	 */
	private long versionTime = TIMESTAMP_UNAVAILABLE;

	private long startTime = TIMESTAMP_UNAVAILABLE;

	private long endTime = TIMESTAMP_UNAVAILABLE;

	private long sendingStationId;

	private EtsiTypes.SecurityState securityState;

	private int repetitionDuration;

	private int destAreaRadius;

	private Point referencePoint;

	/**
	 * Starts at REFERENCE_HEADING_UNAVAILABLE, like the three timestamps, whereas referencePoint
	 * starts null.
	 */
	private double referenceHeading = REFERENCE_HEADING_UNAVAILABLE;

	private IviStatus status;

	/**
	 * Zones and containers start as an empty map and an empty list, so callers can add to them
	 * without a null check; the setters replace them with whatever reference is passed, including
	 * null.
	 */
	private Map<Integer, IviZone> zones = new HashMap<>();

	private List<IviContainer> containers = new ArrayList<>();

	/**
	 * Unlike zones and containers, this list starts null and stays null until set, so readers must
	 * check for null.
	 */
	private List<Integer> connectedIviStructures;

	public int getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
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

	public long getVersionTime() {
		return versionTime;
	}

	public void setVersionTime(long versionTime) {
		this.versionTime = versionTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public IviStatus getStatus() {
		return status;
	}

	public void setStatus(IviStatus status) {
		this.status = status;
	}

	public Map<Integer, IviZone> getZones() {
		return zones;
	}

	public void setZones(Map<Integer, IviZone> zones) {
		this.zones = zones;
	}

	public List<IviContainer> getContainers() {
		return containers;
	}

	public void setContainers(List<IviContainer> containers) {
		this.containers = containers;
	}

	@Override
	public String toString() {
		// Prints only the identity, the three timestamps, the status, zones and containers; the
		// protocol version, sender, security state, repetition duration, area radius, reference
		// point and heading, and connected structures are left out.
		return "LdmIvi [countryCode=" + countryCode + ", providerId=" + providerId + ", id=" + id + ", versionTime="
				+ versionTime + ", startTime=" + startTime + ", endTime=" + endTime + ", status=" + status + ", zones="
				+ zones + ", containers=" + containers + "]";
	}

	public List<Integer> getConnectedIviStructures() {
		return connectedIviStructures;
	}

	public void setConnectedIviStructures(List<Integer> connectedIviStructures) {
		this.connectedIviStructures = connectedIviStructures;
	}

	public Point getReferencePoint() {
		return referencePoint;
	}

	public EtsiTypes.SecurityState getSecurityState() {
		return securityState;
	}

	public void setSecurityState(EtsiTypes.SecurityState securityState) {
		this.securityState = securityState;
	}

	public void setReferencePoint(Point referencePoint) {
		this.referencePoint = referencePoint;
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

	public double getReferenceHeading() {
		return referenceHeading;
	}

	public void setReferenceHeading(double referenceHeading) {
		this.referenceHeading = referenceHeading;
	}

	public long getSendingStationId() {
		return sendingStationId;
	}

	public void setSendingStationId(long sendingStationId) {
		this.sendingStationId = sendingStationId;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

}
