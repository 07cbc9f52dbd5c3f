/*
 * Carries one map-matching outcome: the matched lane, the lat/lon projection, the lateral distance
 * and the distance along the line. Two optional values use -1 until set. The lane matcher fills
 * the signed lateral distance and can also set the projection heading and the segments count. An
 * area match leaves the lane and the projection null.
 */
package com.normetec.its.common.mapmatching;

import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.Point;

public class MatchResult {
	public MatchResult(LdmLane lane, double lateralDistance, double dst,
			Point projection) {
		super();
		this.lane = lane;
		this.lateralDistance = lateralDistance;
		// The dst argument is what getDistanceAlongLinear returns.
		this.longitudinalDistance = dst;
		this.projection = projection;
	}

	private LdmLane lane;
	private Point projection;
	private double lateralDistance;
	private double longitudinalDistance;

	/**
	 * -1 means unset; vertex matches and area matches leave it unset.
	 */
	private double projectionHeading = -1;
	/**
	 * Number of segments passed before the accepted one; stays -1 for area matches, which never
	 * set it.
	 */
	private int pointsCountBeforeProjection = -1;

	public LdmLane getLane() {
		return lane;
	}

	public Point getProjection() {
		return projection;
	}

	public double getLateralDistance() {
		return lateralDistance;
	}

	public double getDistanceAlongLinear() {
		return longitudinalDistance;
	}

	public int getPointsCountBeforeProjection() {
		return pointsCountBeforeProjection;
	}

	public void setPointsCountBeforeProjection(int position) {
		this.pointsCountBeforeProjection = position;
	}

	public double getProjectionHeading() {
		return projectionHeading;
	}

	public void setProjectionHeading(double heading) {
		this.projectionHeading = heading;
	}

	/**
	 * Negative when the station lies to the right of its heading relative to the projection; stays
	 * 0 for area matches.
	 */
	private double signedLateralDistance=0 ;

	public double getSignedLateralDistance() {
		return signedLateralDistance;
	}

	public void setSignedLateralDistance(double signedLateralDistance) {
		this.signedLateralDistance = signedLateralDistance;
	}

}
