/*
 * Exercises map matching of a station onto lane geometry, together with the geometric helpers it
 * relies on: bearing deviation, a point projected ahead along a heading, UTM projection,
 * point-in-polygon and polyline length. Lane data comes either from the converter test's LDM or
 * from geometries built in metres around its local station.
 */
package com.normetec.its.common.mapmatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.normetec.its.common.converter.ConverterTest;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.Point;

public class MapMatchingTest {

	@Test
	public void stationMatchesIngressLaneWithDistanceToStopLine() throws Exception {
		Ldm ldm = ConverterTest.ldm();
		List<LdmLane> lanes = ldm.getTopos().get(0).getLanes();

		List<MatchResult> results = MapMatching.getInstance().match(ldm.getLocalStation(), lanes);

		assertEquals(1, results.size());
		MatchResult result = results.get(0);
		assertEquals(1, result.getLane().getLaneId());
		assertEquals(166.8, result.getDistanceAlongLinear(), 0.5);
		assertEquals(0, result.getLateralDistance(), 0.1);
		assertEquals(48.8485, result.getProjection().y, 1e-6);
	}

	/** A point east and north of the local station (48.8485, 2.35), in metres. */
	private static Point offset(double east, double north) {
		// 73193 and 111195 are metres per degree of longitude near latitude 48.85 and per degree
		// of latitude, so the offsets hold only over short distances.
		return new Point(2.35 + east / 73193.0, 48.8485 + north / 111195.0);
	}

	@Test
	public void distanceAlongCountsEverySegmentBeforeTheMatch() throws Exception {
		LdmStation station = ConverterTest.ldm().getLocalStation();
		LdmLane lane = new LdmLane();
		// the station projects onto the first segment, 18.6 m off and heading across it, and lies
		// on the second one, 20 m from its start
		lane.setGeom(Arrays.asList(offset(-50, 0), offset(0, 20), offset(0, -20)));
		// The first segment runs from 50 m west to 20 m north, sqrt(50² + 20²) ≈ 53.9 m, and all
		// of it is counted before the 20 m along the second.
		assertEquals(53.9 + 20, MapMatching.getInstance().match(station, lane).getDistanceAlongLinear(), 0.5);

		// the station lies outside the bend at the second vertex, which is taken
		lane.setGeom(Arrays.asList(offset(0, 40), offset(0, 0), offset(40, -40)));
		station.setLatitude(offset(-4, -2).y);
		station.setLongitude(offset(-4, -2).x);
		// Station (-4, -2) projects past the end of the first segment and before the start of the
		// second, so the vertex (0, 0) is the match, 40 m along after the whole first segment.
		MatchResult vertex = MapMatching.getInstance().match(station, lane);
		assertEquals(40, vertex.getDistanceAlongLinear(), 0.5);
		assertEquals(offset(0, 0).y, vertex.getProjection().y, 1e-6);
	}

	@Test
	public void stationHeadingAwayOrTooFarDoesNotMatch() throws Exception {
		Ldm ldm = ConverterTest.ldm();
		LdmLane ingress = ldm.getTopos().get(0).getLanes().get(0);
		LdmStation station = ldm.getLocalStation();

		station.setHeading(180);
		// Turning the heading from 0 to 180 alone makes the match fail, with the position
		// unchanged.
		assertNull(MapMatching.getInstance().match(station, ingress));

		station.setHeading(0);
		station.setLongitude(2.3503); // about 22 m east of the lane
		assertNull(MapMatching.getInstance().match(station, ingress));
	}

	@Test
	public void bearingDeviationAcrossBothRanges() {
		// 350 and 10 are 20 degrees apart across north, so the difference wraps rather than giving
		// 340.
		assertEquals(20, MapMatching.bearingDeviation(350, 10), 1e-9);
		// a heading in [0, 360) against a bearing in (-180, 180]: the event is behind
		assertEquals(160, MapMatching.bearingDeviation(350, -170), 1e-9);
		assertEquals(10, MapMatching.bearingDeviation(-175, 175), 1e-9);
	}

	@Test
	public void pointAheadFollowsHeading() {
		LdmStation station = new LdmStation();
		station.setLatitude(48.8584);
		station.setLongitude(2.2945);

		station.setHeading(0);
		Point north = MapMatching.pointAhead(station, 100);
		assertEquals(100, MapMatching.distance(48.8584, 2.2945, north.y, north.x), 0.5);
		assertTrue(north.y > 48.8584);
		// grid north, about half a degree off true north here
		assertEquals(2.2945, north.x, 2e-5);

		station.setHeading(90);
		Point east = MapMatching.pointAhead(station, 100);
		assertTrue(east.x > 2.2945);
		assertEquals(48.8584, east.y, 1e-5);
	}

	@Test
	public void utmProjectionMatchesReferenceAndRoundTrips() {
		// Zones are 6 degrees wide from -180: (2.2945 + 180) / 6 = 30.38 gives zone 31, and 180,
		// which would give 61, stays in zone 60.
		assertEquals(31, UTMProjectionUtil.getUtmZone(2.2945));
		assertEquals(30, UTMProjectionUtil.getUtmZone(-0.1));
		assertEquals(1, UTMProjectionUtil.getUtmZone(-180));
		assertEquals(60, UTMProjectionUtil.getUtmZone(180));

		UTMProjectionUtil utm = UTMProjectionUtil.getInstance(31, false);
		Point eiffel = new Point(2.2945, 48.8584);
		Point projected = utm.toUTM(eiffel);
		// toUTM returns a new point rather than altering its argument.
		assertNotSame(eiffel, projected);
		assertEquals(448252.0, projected.x, 0.5);
		assertEquals(5411954.9, projected.y, 0.5);
		Point back = utm.toLL(projected);
		assertEquals(2.2945, back.x, 1e-8);
		assertEquals(48.8584, back.y, 1e-8);

		// southern hemisphere, and a point projected in its neighbour's zone
		Point sydney = new Point(151.2093, -33.8688);
		Point s = UTMProjectionUtil.getInstance(56, true).toUTM(sydney);
		assertEquals(334369, s.x, 1);
		assertEquals(6250948, s.y, 1);
		// Paris lies east of zone 30, yet projecting it in that zone and back still returns its
		// longitude.
		Point outside = UTMProjectionUtil.getInstance(30, false).toLL(UTMProjectionUtil.getInstance(30, false).toUTM(eiffel));
		assertEquals(2.2945, outside.x, 1e-8);
	}

	@Test
	public void polygonContainsAndLength() {
		List<Point> square = Arrays.asList(new Point(0, 0), new Point(1, 0), new Point(1, 1), new Point(0, 1));
		assertTrue(MapMatching.containsPoint(square, new Point(0.5, 0.5)));
		assertTrue(!MapMatching.containsPoint(square, new Point(1.5, 0.5)));
		// The four points form an open line of three one-degree edges of about 111195 m each; the
		// closing edge is not counted, and the tolerance absorbs the slightly shorter edge along
		// latitude 1.
		assertEquals(111195 * 3, MapMatching.length(square), 50);
	}
}
