/*
 * Matches a WGS84 station position, held as X longitude and Y latitude, onto lane polylines, event
 * traces or IVI zones. Each public entry point projects the position into the UTM zone of its
 * longitude, then the private lane matcher walks the lane's UTM geometry segment by segment. It
 * keeps the first segment whose perpendicular foot lies under 15 m away and whose bearing fits the
 * heading, or else a bend vertex that passes the angle test. It returns a MatchResult holding the
 * lateral distance, the distance along the line, the lat/lon projection and a signed side. A
 * single shared instance carries maxPoints, which limits the scan for every caller.
 */
package com.normetec.its.common.mapmatching;

import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.ldm.ivi.IviZone;
import com.normetec.its.common.utils.EtsiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * classe pour map matcher un véhicule sur des lignes et des zones
 * 
 *
 */

public class MapMatching {

	/**
	 * Created on the first getInstance call; maxPoints set through it applies to every caller that
	 * shares the instance.
	 */
	private static MapMatching instance;
	/**
	 * Lateral distance in UTM meters; only matches strictly below this value are kept.
	 */
	public static final double MAX_MAPMATCH_DISTANCE = 15; // 15m max du projeté
	/**
	 * Largest accepted difference, in degrees, between segment bearing and station heading; the
	 * limit itself is accepted.
	 */
	public static final double MAX_BEARING_DEVIATION = 45;

	// private constructors
	private MapMatching() {

	}

	public static MapMatching getInstance() {
		if (instance == null)
			instance = new MapMatching();
		return instance;
	}

	/**
	 * Values of zero or below disable the limit; with a positive value the loop stops once i
	 * exceeds it, so maxPoints 3 scans segments 0 to 3.
	 */
	private int maxPoints = -1;

	public void setMaxPoints(int maxPoints) {
		this.maxPoints = maxPoints;

	}

	/**
	 * Wraps the raw points in a throwaway lane and uses heading 0 with bearing ignored, so only
	 * the 15 m distance and segment order decide the match.
	 */
	public MatchResult matchPointOnLinear(Point point, List<Point> tmpPoints) {

		LdmLane tmpLane = new LdmLane();
		tmpLane.setGeom(tmpPoints);

		int utmZone = UTMProjectionUtil.getUtmZone(point.getX());
		UTMProjectionUtil uTMProjectionUtil = UTMProjectionUtil.getInstance(utmZone, point.getY() < 0);

		Point utmPoint = uTMProjectionUtil.toUTM(point);
		return match(point, 0, tmpLane, utmPoint, uTMProjectionUtil, false, true);
	}

	/**
	 * Vehicles skip lanes that are not vehicle lanes and cyclists skip lanes that are not bike
	 * lanes; other station types try every lane. The list holds one result per matched lane in
	 * input order and is empty when none match; historic reverses the heading.
	 */
	public List<MatchResult> match(LdmStation station, List<LdmLane> lanes, boolean historic) {

		Point wgs84 = new Point();

		wgs84.setX(station.getLongitude());
		wgs84.setY(station.getLatitude());

		int utmZone = UTMProjectionUtil.getUtmZone(wgs84.getX());
		UTMProjectionUtil uTMProjectionUtil = UTMProjectionUtil.getInstance(utmZone, wgs84.getY() < 0);

		// get UTM projection of station position
		Point stationUTMCoordinate = uTMProjectionUtil.toUTM(wgs84);

		List<MatchResult> ret = new ArrayList<MatchResult>();

		for (LdmLane lane : lanes) {

			if ((EtsiUtils.isVehicle(station.getStationType()) && !lane.isVehicleLane()) || (EtsiUtils.isCyclist(station.getStationType()) && !lane.isBikeLane()))
				continue;

			MatchResult match = match(new Point(station.getLongitude(), station.getLatitude()), station.getHeading(), lane,
					stationUTMCoordinate, uTMProjectionUtil, historic, false);
			if (match != null) {
				ret.add(match);
			}
		}

		return ret;
	}

	public List<MatchResult> match(LdmStation station, List<LdmLane> lanes) {
		return match(station, lanes, false);
	}

	/**
	 * Same projection as the list version but without the lane-type filter; returns null when the
	 * lane does not match.
	 */
	public MatchResult match(LdmStation station, LdmLane lane) {

		Point wgs84 = new Point();

		wgs84.setX(station.getLongitude());
		wgs84.setY(station.getLatitude());

		int utmZone = UTMProjectionUtil.getUtmZone(wgs84.getX());
		UTMProjectionUtil uTMProjectionUtil = UTMProjectionUtil.getInstance(utmZone, wgs84.getY() < 0);

		// get UTM projection of station position
		Point stationUTMCoordinate = uTMProjectionUtil.toUTM(wgs84);

		return match(new Point(station.getLongitude(), station.getLatitude()), station.getHeading(), lane, stationUTMCoordinate, uTMProjectionUtil, false,
				false);
	}

	/**
	 * The caller supplies the UTM coordinate and projection already computed; heading 0 with
	 * bearing ignored makes only distance count.
	 */
	public MatchResult matchPedestrian(Point stationLocation, Point stationUTMCoordinate, LdmLane lane, UTMProjectionUtil uTMProjectionUtil) {
		return match(stationLocation, 0, lane, stationUTMCoordinate, uTMProjectionUtil, false, true);
	}

	private MatchResult match(Point stationLocation, double heading, LdmLane lane, Point stationUTMCoordinate, UTMProjectionUtil uTMProjectionUtil,
			boolean historic,
			boolean ignoreBearing) {

		// inverse le cap si filtrage sur le trajet deja parcouru
		if (historic) { // prend le départ
			// Reversal example: heading 90 becomes 270, and 300 becomes 480 then 120 after the
			// modulo.
			heading += 180;
			heading %= 360;
		}

		Point lineSegmentStart = null;
		Point utmCoordinate = null;
		// Stays at MAX_VALUE until a candidate is accepted, which makes the final check return
		// null.
		double minLateralDistance = Double.MAX_VALUE;
		double distanceAlongTotLineLoc = 0;

		double distanceAlongLinear = 0;

		int pointsCountBeforeProjection = 0;

		// Only the perpendicular-foot case sets this, so a vertex match leaves MatchResult's own
		// -1 default.
		double lineSegmentHeading = -1;

		// Lanes with fewer than two UTM points run no iteration and yield null.
		for (int i = 0; i < lane.getGeomUTM(stationLocation.getY(), stationLocation.getX()).size() - 1; i++) {
			if (maxPoints > 0 && i > maxPoints) // filtre max points
				break;

			lineSegmentStart = lane.getGeomUTM(stationLocation.getY(), stationLocation.getX()).get(i);
			Point lineSegmentEnd = lane.getGeomUTM(stationLocation.getY(), stationLocation.getX()).get(i + 1);

			Point projectedPoint = project(lineSegmentStart, lineSegmentEnd, stationUTMCoordinate);

			if (projectedPoint != null) {

				double lateralDistance = distance(stationUTMCoordinate, projectedPoint);
				double distanceAlongLineSegment = distance(lineSegmentStart, projectedPoint);

				// The loop breaks on the first qualifying segment, so the result is the earliest
				// acceptable segment along the lane, not necessarily the closest one.
				if (lateralDistance < MAX_MAPMATCH_DISTANCE && lateralDistance < minLateralDistance) {

					// Bearing is measured from point i+1 toward point i on the lat/lon geometry,
					// using the same index as the UTM segment.
					double bearing = bearing(lane.getGeom().get(i + 1), lane.getGeom().get(i));

					if (ignoreBearing || bearingDeviation(bearing, heading) <= MAX_BEARING_DEVIATION) {
						minLateralDistance = lateralDistance;
						distanceAlongLinear = distanceAlongTotLineLoc + distanceAlongLineSegment;
						utmCoordinate = projectedPoint;
						lineSegmentHeading = bearing;

						break;
					}

				}
			} else {

				// no projection: compute distance to lineSegmentStart

				double distanceFirstPointOfLine = distance(lineSegmentStart, stationUTMCoordinate);

				// The foot fell outside this segment; a station within 15 m of an inner vertex may
				// sit on the outer side of a bend where neither neighbouring segment's foot lands,
				// and the angle test decides that case.
				if (distanceFirstPointOfLine < MAX_MAPMATCH_DISTANCE && i != 0) {

					// test. if bearing is included in segments, take point
					Point pPrevious = lane.getGeomUTM(stationLocation.getY(), stationLocation.getX()).get(i - 1);

					double bearing = pointIsInAngle(stationUTMCoordinate, lineSegmentStart, lineSegmentEnd, pPrevious);
					if (!Double.isNaN(bearing)) {
						double bearingDeviation = bearingDeviation(bearing, heading);
						if (ignoreBearing || bearingDeviation <= MAX_BEARING_DEVIATION) {
							if (distanceFirstPointOfLine < minLateralDistance) {
								minLateralDistance = distanceFirstPointOfLine;
								// At a vertex match the distance along the line is just the length
								// of the segments already passed.
								distanceAlongLinear = distanceAlongTotLineLoc;
								utmCoordinate = lineSegmentStart;

								break;
							}
						}
					}
				}

			}
			// Counts the segments passed before the accepted one and their length, because a
			// break skips these increments.
			distanceAlongTotLineLoc += distance(lineSegmentStart, lineSegmentEnd);
			pointsCountBeforeProjection++;

		}

		if (minLateralDistance < MAX_MAPMATCH_DISTANCE) {

			// The UTM projection is converted back to lat/lon so that later bearing computations
			// work in degrees.
			MatchResult ret = new MatchResult(lane, minLateralDistance, distanceAlongLinear, uTMProjectionUtil.toLL(utmCoordinate));
			ret.setPointsCountBeforeProjection(pointsCountBeforeProjection);

			boolean side = false;
			// Side test example: heading 0 and station due east of the projection give bearing 90
			// and difference -90, so the signed distance is negative; due west gives 270 and -270,
			// so it stays positive.
			double bearing = bearing(ret.getProjection(), stationLocation);

			double differenceToBearing = heading - bearing;
			if (differenceToBearing > 180 || differenceToBearing < 0 && differenceToBearing > -180)
				side = true;

			if (lineSegmentHeading != -1) {
				ret.setProjectionHeading(lineSegmentHeading);
			}

			if (side) {
				ret.setSignedLateralDistance(-ret.getLateralDistance());
			} else
				ret.setSignedLateralDistance(ret.getLateralDistance());

			return ret;
		}
		else
			return null;
	}

	/**
	 * Smallest angle between two directions in degrees, each in [0, 360) or (-180, 180]. Example: 350
	 * and 10 give 20, not 340; 350 and -170 give 160.
	 */
	public static double bearingDeviation(double bearing, double heading) {
		// The difference is folded to at most 180, so 350 and 10 give 340, then 20.
		double abs = Math.abs(bearing - heading) % 360;
		return abs > 180 ? 360 - abs : abs;

	}

	/**
	 * verifie qu'un point est dans un angle défini par 3 points
	 * 
	 * @param p0 le point
	 * @param p1 le point central (angle)
	 * @param p2 le 2e pt
	 * @param previousPoint le point précédent
	 * @return le cap en degrés si le point est dans l'angle, NaN sinon
	 */
	public double pointIsInAngle(final Point p0, final Point p1,
			final Point p2, final Point previousPoint) {
		// Angles come from atan2(dx, dy), so they run clockwise from +Y, like compass bearings,
		// and are shifted into [0, 2π) below.
		double angle1 = (Math.atan2((p2.getX() - p1.getX()),
				(p2.getY() - p1.getY())));
		double angle2 = (Math.atan2((previousPoint.getX() - p1.getX()),
				(previousPoint.getY() - p1.getY())));
		double angle3 = (Math.atan2((p0.getX() - p1.getX()),
				(p0.getY() - p1.getY())));

		if (angle1 < 0)
			angle1 = 2 * Math.PI + angle1;
		if (angle2 < 0)
			angle2 = 2 * Math.PI + angle2;
		if (angle3 < 0)
			angle3 = 2 * Math.PI + angle3;

		double diff = angle1 - angle2;
		if (diff < 0)
			diff = 2 * Math.PI + diff;

		double max, min;
		// The branch chooses which side of the bend is the outer one. Example: vertex at origin,
		// previous point west, next point north gives angle1 0, angle2 3π/2 and diff π/2. That
		// makes min π and max π/2, so a station southeast, at angle3 3π/4, passes the test and
		// gets 135 + 90 = 225 degrees.
		if (diff < Math.PI) {
			max = angle1 + Math.PI / 2;
			min = angle2 - Math.PI / 2;

		} else {
			min = angle1 - Math.PI / 2;
			max = angle2 + Math.PI / 2;
		}

		min = (min + 2 * Math.PI) % (2 * Math.PI);
		max = (max + 2 * Math.PI) % (2 * Math.PI);

		// the point is facing when it lies outside the arc going from min to max
		boolean isFacing = max > min ? (angle3 > max || angle3 < min) : (angle3 > max && angle3 < min);

		if (isFacing) {
			if (diff < Math.PI) {
				// The returned bearing is perpendicular to the vertex-to-station direction, turned
				// by a quarter turn whose sign depends on the bend's orientation.
				diff = Math.toDegrees(angle3 + Math.PI / 2);
			} else
				diff = Math.toDegrees(angle3 - Math.PI / 2);

			diff = (diff + 360) % 360;

			return diff;
		}
		return Double.NaN;
	}

	/**
	 * evenement vise station est sur le zone ?
	 * 
	 * @param station
	 * @param evenement
	 * @return <0 is pas sur la zone sinon distance le long de la zone
	 */
	public int match(LdmStation station, LdmEvent evenement) {

		// Returns the distance truncated to whole meters; -1 stands for no traces or no match.
		if (evenement.getTraces() == null)
			return -1;

		// cree une voie par trace
		List<LdmLane> lanes = new ArrayList<LdmLane>();

		int i = 0;
		// One lane per trace with ids 1, 2, … in trace order; the first matching trace in that
		// order supplies the distance.
		for (List<Point> p : evenement.getTraces()) {
			i++;
			LdmLane lane = new LdmLane();
			lane.setGeom(p);
			lane.setLaneId(i);
			lanes.add(lane);
		}

		List<MatchResult> lst = match(station, lanes);
		if (lst == null || lst.isEmpty())
			return -1;
		return (int) lst.get(0).getDistanceAlongLinear();
	}

	public int matchOnHistory(LdmStation station, LdmEvent evenement) {

		if (evenement.getEventHistory() == null)
			return -1;

		// cree une voie sur l'historique
		List<LdmLane> lanes = new ArrayList<LdmLane>();

		LdmLane lane = new LdmLane();
		lane.setGeom(evenement.getEventHistory());
		lane.setLaneId(1);
		lanes.add(lane);

		// The history becomes a single lane matched with the reversed heading, so the station is
		// compared against the path already travelled.
		List<MatchResult> lst = match(station, lanes, true);
		if (lst == null || lst.isEmpty())
			return -1;
		return (int) lst.get(0).getDistanceAlongLinear();
	}

	/**
	 * Initial great-circle bearing from one lat/lon point to another in degrees within [0, 360); a
	 * point due east gives 90.
	 */
	public static double bearing(Point from, Point to) {
		double long1 = from.getX();
		double long2 = to.getX();
		double lat1 = Math.toRadians(from.getY());
		double lat2 = Math.toRadians(to.getY());
		double deltaLong = Math.toRadians(long2 - long1);

		double c1 = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLong);
		double c2 = Math.sin(deltaLong) * Math.cos(lat2);

		return (Math.toDegrees(Math.atan2(c2, c1)) + 360) % 360;
	}

	/**
	 * Planar Euclidean distance, meaningful for UTM coordinates in meters rather than for degrees.
	 */
	public static double distance(Point p1, Point p2) {
		return Math.sqrt((p1.getX() - p2.getX()) * (p1.getX() - p2.getX()) + (p1.getY() - p2.getY()) * (p1.getY() - p2.getY()));
	}

	public static Point project(Point a1, Point a2, Point b) {
		return project(a1, a2, b, false);
	}

	/**
	 * Returns the foot of the perpendicular from b onto line a1-a2, or null when it falls outside
	 * the segment beyond a 0.1 tolerance. Setting unbounded to true skips that check. Vertical and
	 * horizontal segments are handled separately to avoid dividing by a zero or infinite slope.
	 */
	public static Point project(Point a1, Point a2, Point b, boolean unbounded) {
		Point m;
		boolean onSegment = false;
		if (a1.getX() == a2.getX()) {
			m = new Point();
			m.setX(a1.getX());
			m.setY(b.getY());
			onSegment = unbounded || between(a1, a2, m);
		} else if (a1.getY() == a2.getY()) {
			m = new Point();
			m.setY(a1.getY());
			m.setX(b.getX());
			onSegment = unbounded || between(a1, a2, m);
		} else {
			// Line through a1-a2 as y = a·x + c, perpendicular through b with slope -1/a; their
			// intersection gives the foot. Example: a1 (0,0), a2 (2,2), b (2,0) gives a 1, c 0, c0
			// 2, xm 1, so the foot is (1,1).
			double a = (a2.getY() - a1.getY()) / (a2.getX() - a1.getX());
			double c = a1.getY() - a * a1.getX();
			double a0 = -1 / a;
			double c0 = b.getY() - a0 * b.getX();
			m = new Point();
			double xm = (c0 - c) / (a - a0);
			m.setX(xm);
			double ym = xm * a + c;
			m.setY(ym);
			onSegment = unbounded || between(a1, a2, m);

		}
		return onSegment ? m : null;

	}

	public static boolean between(Point p1, Point p2, Point m) {
		return isBetween(p1.getX(), p2.getX(), m.getX()) && isBetween(p1.getY(), p2.getY(), m.getY());
	}

	public static boolean isBetween(double x1, double x2, double x) {
		// The tolerance is in coordinate units, meters for UTM, and both orderings of the bounds
		// are accepted.
		double epsilon = 0.1;
		return (x1 - epsilon <= x && x <= x2 + epsilon) || (x2 - epsilon <= x && x <= x1 + epsilon);
	}

	private MatchResult match(Point stationUTMCoordinate, Point station, double bearingFromlatestLocation, IviZone zone, UTMProjectionUtil uTMProjectionUtil) {

		// AREA uses a point-in-polygon test on the UTM ring; SEGMENT builds a temporary lane and
		// ignores bearing; any other type throws.
		switch (zone.getType()) {
		case AREA:

			return matchInArea(stationUTMCoordinate, bearingFromlatestLocation, zone.getUtmCoordinates(station.getY(),station.getX()), uTMProjectionUtil, (int) zone.getHeading());
		case SEGMENT:
			return match(station, bearingFromlatestLocation, new LdmLane(station, zone.getCoordinates(),zone.getUtmCoordinates(station.getY(),station.getX())), stationUTMCoordinate, uTMProjectionUtil, false, true);

		default:
			throw new RuntimeException("Unknown zone type");
		}

	}

	/**
	 * la station est elle dans la zone
	 * 
	 * @param stationUTMCoordinate position UTM de la station
	 * @param station           station
	 * @param zone              zone
	 * @param uTMProjectionUtil projection UTM
	 * @return le résultat du matching, null si hors zone
	 */
	public MatchResult match(Point stationUTMCoordinate, LdmStation station, IviZone zone, UTMProjectionUtil uTMProjectionUtil) {

		// With bearing ignored for segment zones, the station heading only affects the sign of the
		// lateral distance.
		return match(stationUTMCoordinate,
				new Point(station.getLongitude(), station.getLatitude()),
				station.getHeading(),
				zone,
				uTMProjectionUtil);

	}

	/**
	 * Haversine great-circle distance in meters on a sphere of radius 6,371,009 m; latitude comes
	 * before longitude here, unlike Point's X/Y order.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		lat1 = Math.toRadians(lat1);
		lon1 = Math.toRadians(lon1);
		lat2 = Math.toRadians(lat2);
		lon2 = Math.toRadians(lon2);

		double a1 = Math.sin((lat2 - lat1) / 2);
		double b = Math.sin((lon2 - lon1) / 2);

		double t = a1 * a1 + Math.cos(lat1) * Math.cos(lat2) * b * b;
		double c = 2 * Math.asin(Math.sqrt(t));
		return QuadTreeConverter.Mercator.EARTH_RADIUS * c;
	}

	private MatchResult matchInArea(Point point, double heading, List<Point> coordinates, UTMProjectionUtil uTMProjectionUtil, int orientation) {

		boolean containsPoint = containsPoint(coordinates, point);

		if (containsPoint) {
			// An area hit carries no lane, zero distances and no projection.
			return new MatchResult(null, 0, 0, null);
		} else
			return null;
	}

	public static boolean containsPoint(List<Point> pPoly, Point ppoint) {
		boolean containsPoly = false;

		// Even-odd ray casting toward +X: each edge crossing the station's Y to its right toggles
		// the flag. j starts at the last vertex so the ring closes without a repeated point, and
		// the Y test keeps the division from seeing a zero denominator.
		for (int i = 0, j = pPoly.size() - 1; i < pPoly.size(); j = i++) {
			if ((pPoly.get(i).getY() > ppoint.getY()) != (pPoly.get(j).getY() > ppoint.getY()) && (ppoint.getX() < (pPoly.get(j).getX() - pPoly.get(i).getX())
					* (ppoint.getY() - pPoly.get(i).getY()) / (pPoly.get(j).getY() - pPoly.get(i).getY()) + pPoly.get(i).getX()))
				containsPoly = !containsPoly;
		}

		return containsPoly;
	}
	
	public static double length(List<Point> pPoly) {
		double d = 0;

		// Null or single-point lists measure 0; otherwise the haversine lengths of consecutive
		// lon/lat pairs are summed.
		if (pPoly == null || pPoly.size() <= 1)
			return d;

		for (int i = 1; i < pPoly.size(); i++) {
			Point fromPoint = pPoly.get(i - 1);
			Point toPoint = pPoly.get(i);
			d += distance(fromPoint.getY(), fromPoint.getX(), toPoint.getY(), toPoint.getX());
		}

		return d;
	}

	public static Point pointAhead(LdmStation station, double distance) {

		// Converts a compass heading, clockwise from north, to a math angle, counterclockwise from
		// east; heading 90 gives 270, plus 90° is 360, so the step goes along +X, east.
		double heading = (-station.getHeading() + 360) % 360;

		heading = Math.toRadians(heading);
		heading += Math.PI / 2;
		Point wgs84 = new Point();

		wgs84.setX(station.getLongitude());
		wgs84.setY(station.getLatitude());

		int utmZone = UTMProjectionUtil.getUtmZone(station.getLongitude());

		UTMProjectionUtil utm = UTMProjectionUtil.getInstance(utmZone,
				wgs84.getY() < 0);

		Point point = utm.toUTM(wgs84);

		// The offset is applied in UTM meters, then converted back to lat/lon.
		point.setX(point.getX() + Math.cos(heading) * distance);
		point.setY(point.getY() + Math.sin(heading) * distance);

		return utm.toLL(point);

	}
}
