/*
 * Names a lane, an approach and a lane connection at an intersection, each -1 when absent. The
 * copy constructor, equals and hashCode all cover these same three fields, so a copy equals its
 * source and both hash alike.
 */
package com.normetec.its.common.ldm.priority;

public class IntersectionAccessPoint {

	public static final int ACCESSPOINT_UNAVAILABLE = -1;

	// J2735 lane
	public int laneId = ACCESSPOINT_UNAVAILABLE;
	// J2735 approach
	public int approachId = ACCESSPOINT_UNAVAILABLE;
	// J2735lane connection for signalRequest only
	public int laneConnectionId = ACCESSPOINT_UNAVAILABLE;

	public IntersectionAccessPoint() {
	}

	/**
	 * Copies field by field, and a null argument throws NullPointerException. SignalRequest uses
	 * it to copy its lanes.
	 */
	public IntersectionAccessPoint(IntersectionAccessPoint other) {
		this.laneId = other.laneId;
		this.approachId = other.approachId;
		this.laneConnectionId = other.laneConnectionId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing classes instead of using instanceof means a subclass instance never equals a
		// base instance.
		if (getClass() != obj.getClass()) {
			return false;
		}
		IntersectionAccessPoint other = (IntersectionAccessPoint) obj;
		if (approachId != other.approachId) {
			return false;
		}
		if (laneConnectionId != other.laneConnectionId) {
			return false;
		}
		if (laneId != other.laneId) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(laneId, approachId, laneConnectionId);
	}

	@Override
	public String toString() {
		return "IntersectionAccessPoint [laneId=" + laneId + ", approachId=" + approachId + ", laneConnectionId=" + laneConnectionId + "]";
	}
}
