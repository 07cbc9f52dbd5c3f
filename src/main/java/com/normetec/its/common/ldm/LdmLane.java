/*
 * Models one lane of a signalised intersection: identifiers, allowed movements, lane type flags,
 * geometry in geographic and UTM coordinates, outgoing connections and a queue of upcoming signal
 * phases. getCurrentPhase walks that queue against a timestamp, removes expired entries from the
 * list in place and caches its result in currentPhase. getGeomUTM projects geom lazily and caches
 * the result for the UTM zone and hemisphere of the last position it was given; setGeom clears
 * that cache.
 */
package com.normetec.its.common.ldm;

import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.mapmatching.UTMProjectionUtil;
import com.normetec.its.common.time.ITimeProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Describes the geometry and signal state for one lane controlled by a traffic
 * light.
 */
public class LdmLane {

	protected String roadName;

	protected int id;

	protected int intersectId;

	protected int signalId;

	protected boolean left;

	protected boolean right;

	protected boolean straight;

	protected int speedLimit;

	protected int approachId = -1;

	protected int intersectionRegion;

	protected boolean ingress = true;
	
	protected boolean egress = false;

	private List<SignalPhase> nextPhases;

	private SignalPhase currentPhase = new SignalPhase();

	protected int zoneUTM;

	protected boolean zoneUTMSouth;

	protected List<Point> geom;

	protected List<Point> geomUTM;

	protected List<LdmLaneConnection> connections;

	public long spatDate;

	boolean isVehicleLane = true;
	
	boolean isBikeLane = false;
	
	boolean isBusLane = false;

	public LdmLane() {

	}

	/**
	 * Takes referencePoint.x as the longitude for the UTM zone and y < 0 as the southern
	 * hemisphere, and relies on geomUTM already being projected in that zone, because getGeomUTM
	 * keeps the cache while the zone and hemisphere match.
	 */
	public LdmLane(Point referencePoint, List<Point> geom, List<Point> geomUTM) {
		super();
		this.zoneUTM = UTMProjectionUtil.getUtmZone(referencePoint.x);
		this.zoneUTMSouth = referencePoint.y < 0;
		this.geom = geom;
		this.geomUTM = geomUTM;
	}

	public SignalPhase getCurrentPhase(ITimeProvider timeProvider) {
		return getCurrentPhase(timeProvider.timeInMillis());
	}

	/**
	 * Never returns null: with no queue it returns the stored currentPhase, and an empty result
	 * becomes a fresh SignalPhase. A phase whose time of change is 0 is returned as is and ends
	 * the walk. Otherwise consecutive phases with the same signal merge into a copy holding the
	 * latest time of change, and the walk stops at the first different signal. Example at ts=10000
	 * with RED@9000, GREEN@20000, GREEN@30000, RED@40000: RED@9000 is removed and the result is
	 * GREEN with time 30000.
	 */
	public SignalPhase getCurrentPhase(long ts) {
		SignalPhase chosen = null;
		if (nextPhases == null)
			return currentPhase;
		for (Iterator<SignalPhase> iterator = nextPhases.iterator(); iterator.hasNext();) {
			SignalPhase p = iterator.next();
			if (p.getTimeOfChange() == 0) {
				chosen = p;
				break;
			}
			// An entry is dropped once its time of change has passed, provided another entry
			// remains; the last entry is kept for 5000 ms longer. A lone RED@9000 survives at
			// ts=12000 but is removed at ts=15000. The removal edits the list passed to
			// setNextPhases.
			if ((nextPhases.size() > 1 && p.getTimeOfChange() < ts) || ((p.getTimeOfChange() + 5000) < ts)) {
				iterator.remove();
				LogFactory.getLog().log("Removing expired " + p.getSignal().name() + " phase");
				continue;
			}
			if (chosen != null && p.getSignal() != chosen.getSignal()) {
				break;
			}
			chosen = new SignalPhase();
			chosen.setSignal(p.getSignal());
			chosen.setTimeOfChange(p.getTimeOfChange());
		}

		currentPhase = chosen;
		if (chosen == null)
			currentPhase = new SignalPhase();
		return currentPhase;
	}



	/**
	 * 3-digit binary string, with a "1" for each movement the lane allows. Encoded
	 * as < left > < straight > < right > (LSB)
	 */
	public String getActionsString() {
		// Example: with left and right allowed and straight not, the result is "101".
		return "" + (left ? '1' : '0') + (straight ? '1' : '0') + (right ? '1' : '0');
	}

	/**
	 * These three checks read the connections list, not the left, straight and right flags, so the
	 * two sources can disagree.
	 */
	public boolean hasConnectionLeft() {
		return hasConnectionWithAction(LdmLaneConnection.Action.LEFT);
	}

	public boolean hasConnectionRight() {
		return hasConnectionWithAction(LdmLaneConnection.Action.RIGHT);
	}

	public boolean hasConnectionStraightAhead() {
		return hasConnectionWithAction(LdmLaneConnection.Action.STRAIGHT);
	}

	public boolean isCautionRight() {
		return isCaution(LdmLaneConnection.Action.RIGHT);
	}

	public boolean isCautionLeft() {
		return isCaution(LdmLaneConnection.Action.LEFT);
	}

	public boolean isCautionStraight() {
		return isCaution(LdmLaneConnection.Action.STRAIGHT);
	}

	/**
	 * True if any connection with this action is marked caution; a null connection list counts as
	 * no connections.
	 */
	private boolean isCaution(LdmLaneConnection.Action action) {
		if (connections == null)
			return false;
		for (LdmLaneConnection connection : connections) {
			if (connection.getAction() == action)
				if (connection.isCaution())
					return true;
		}
		return false;

	}

	private boolean hasConnectionWithAction(LdmLaneConnection.Action action) {
		if (connections == null)
			return false;
		for (LdmLaneConnection connect : connections) {
			if (connect.getAction() == action)
				return true;
		}
		return false;
	}

	public int getIntersectId() {
		return intersectId;
	}

	public void setIntersectId(int i) {
		this.intersectId = i;
	}

	public int getLaneId() {
		return id;
	}

	public void setLaneId(int laneId) {
		this.id = laneId;
	}

	public String getRoadName() {
		return roadName;
	}

	public void setRoadName(String roadName) {
		this.roadName = roadName;
	}

	/**
	 * Outil on Projette en UTM si besoin
	 * 
	 * @param latitude
	 * @param longitude
	 */
	public synchronized List<Point> getGeomUTM(double latitude, double longitude) {
		int utmZone = UTMProjectionUtil.getUtmZone(longitude);
		boolean utmSouth = latitude < 0;
		// A position in another zone or hemisphere discards the cache, and the zone fields then
		// follow that latest position, so callers in different zones force a reprojection on each
		// alternation.
		if (utmZone != zoneUTM || utmSouth != zoneUTMSouth) {
			geomUTM = null;
		}
		if (geomUTM == null) {
			zoneUTM = utmZone;
			zoneUTMSouth = utmSouth;
			UTMProjectionUtil utm = UTMProjectionUtil.getInstance(zoneUTM, zoneUTMSouth);
			geomUTM = new ArrayList<>();
			// geom must be set before this point because the loop iterates it; the list returned
			// is the cached one, shared with later callers.
			for (Point p : getGeom()) {
				geomUTM.add(utm.toUTM(p));
			}

		}
		return geomUTM;
	}

	public boolean isLeft() {
		return left;
	}

	public void setLeft(boolean left) {
		this.left = left;
	}

	public boolean isRight() {
		return right;
	}

	public void setRight(boolean right) {
		this.right = right;
	}

	public boolean isStraight() {
		return straight;
	}

	public void setStraight(boolean straight) {
		this.straight = straight;
	}

	public List<Point> getGeom() {
		return geom;
	}

	public void setGeom(List<Point> geom) {
		this.geom = geom;
		// Clearing the cache makes the next getGeomUTM call reproject the new points.
		geomUTM = null;
	}

	public int getSpeedLimit() {
		return speedLimit;
	}

	public void setSpeedLimit(int speedLimit) {
		this.speedLimit = speedLimit;
	}

	public int getSignalId() {
		return signalId;
	}

	public void setSignalId(int signalId) {
		this.signalId = signalId;
	}

	public long getSpatDate() {
		return spatDate;
	}

	public void setSpatDate(long spatDate) {
		this.spatDate = spatDate;
	}

	public List<LdmLaneConnection> getConnections() {
		return connections;
	}

	public void setConnections(List<LdmLaneConnection> connections) {
		this.connections = connections;
	}

	public boolean isIngress() {
		return ingress;
	}

	public void setIngress(boolean ingress) {
		this.ingress = ingress;
	}

	public boolean isEgress() {
		return egress;
	}

	public void setEgress(boolean egress) {
		this.egress = egress;
	}

	/**
	 * @deprecated utiliser {@link #isIngress()} 
	 */
	@Deprecated
	public boolean isApproach() {
		return ingress;
	}

	/**
	 * Unlike setIngress and setEgress, which change one flag each, this sets ingress and egress to
	 * opposite values.
	 */
	public void setApproach(boolean ingress) {
		this.ingress = ingress;
		this.egress = !ingress;
	}

	public int getApproachId() {
		return approachId;
	}

	public void setApproachId(int approachId) {
		this.approachId = approachId;
	}

	/**
	 * The stored phase is what getCurrentPhase returns only while nextPhases is null; otherwise
	 * the next call overwrites it.
	 */
	public void setCurrentPhase(SignalPhase currentPhase) {

		this.currentPhase = currentPhase;

	}

	public int getIntersectionRegion() {
		return intersectionRegion;
	}

	public void setIntersectionRegion(int region) {
		this.intersectionRegion = region;
	}

	public List<SignalPhase> getNextPhases() {
		return nextPhases;
	}

	public void setNextPhases(List<SignalPhase> i) {
		this.nextPhases = i;
	}

	public boolean isVehicleLane() {
		return isVehicleLane;
	}

	public void setVehicleLane(boolean isVehicleLane) {
		this.isVehicleLane = isVehicleLane;
	}

	public boolean isBikeLane() {
		return isBikeLane;
	}

	public void setBikeLane(boolean isBikeLane) {
		this.isBikeLane = isBikeLane;
	}

	public boolean isBusLane() {
		return isBusLane;
	}

	public void setBusLane(boolean isBusLane) {
		this.isBusLane = isBusLane;
	}

	public static enum SIGNAL_STATE {

		GREEN(), RED(), UNKNOW(), ORANGE(), BLINKING_ORANGE();

	}

}
