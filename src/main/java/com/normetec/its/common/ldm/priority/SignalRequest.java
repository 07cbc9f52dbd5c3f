/*
 * A priority request for one intersection, keyed by id, region, request id and country code, with
 * a request type, inbound and outbound access points and a time of service. The copy constructor
 * gives the copy its own access points, and equals and hashCode compare all eight fields. A copy
 * therefore equals its source and stays equal after the source's lanes are changed.
 */
package com.normetec.its.common.ldm.priority;

import com.normetec.its.common.EtsiTypes;

public class SignalRequest {
	//intersection
	public int intersectionId;
	public int intersectionRegion;
	public int requestId;
	public String countryCode;

	public EtsiTypes.PriorityRequestType type = null;
	public IntersectionAccessPoint inBoundLane = null;
	public IntersectionAccessPoint outBoundLane = null;
	public long timeOfService = 0;

	public SignalRequest() {
	}

	/**
	 * Each lane goes through IntersectionAccessPoint's copy constructor only when it is non-null,
	 * so a null lane stays null in the copy. The String and enum references are shared because
	 * neither can change. A null argument throws NullPointerException.
	 */
	public SignalRequest(SignalRequest other) {
		this.intersectionId = other.intersectionId;
		this.intersectionRegion = other.intersectionRegion;
		this.requestId = other.requestId;
		this.type = other.type;
		if (other.inBoundLane != null) {
			this.inBoundLane = new IntersectionAccessPoint(other.inBoundLane);
		}
		if (other.outBoundLane != null) {
			this.outBoundLane = new IntersectionAccessPoint(other.outBoundLane);
		}
		this.timeOfService = other.timeOfService;
		this.countryCode = other.countryCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SignalRequest other = (SignalRequest) obj;
		// Two null codes match, while one null and one non-null code do not; both lanes below
		// follow the same pattern.
		if (countryCode == null) {
			if (other.countryCode != null) {
				return false;
			}
		} else if (!countryCode.equals(other.countryCode)) {
			return false;
		}
		if (inBoundLane == null) {
			if (other.inBoundLane != null) {
				return false;
			}
		} else if (!inBoundLane.equals(other.inBoundLane)) {
			return false;
		}
		if (intersectionId != other.intersectionId) {
			return false;
		}
		if (intersectionRegion != other.intersectionRegion) {
			return false;
		}
		if (outBoundLane == null) {
			if (other.outBoundLane != null) {
				return false;
			}
		} else if (!outBoundLane.equals(other.outBoundLane)) {
			return false;
		}
		if (requestId != other.requestId) {
			return false;
		}
		if (timeOfService != other.timeOfService) {
			return false;
		}

		// Comparing by identity works for enum constants and for null alike.
		if (type != other.type) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same eight fields that equals compares, so equal requests always produce the
		// same hash.
		return java.util.Objects.hash(intersectionId, intersectionRegion, requestId, countryCode, type, inBoundLane, outBoundLane, timeOfService);
	}

	@Override
	public String toString() {
		return "SignalRequest [intersectionId=" + intersectionId + ", intersectionRegion=" + intersectionRegion + ", requestId=" + requestId + ", type=" + type + ", inBoundLane="
				+ inBoundLane + ", outBoundLane=" + outBoundLane + ", timeOfService=" + timeOfService + ", countryCode=" + countryCode + "]";
	}

}
