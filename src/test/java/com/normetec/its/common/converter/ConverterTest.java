/*
 * Tests Converter against the ldm.json resource. ldmJson parses that resource permissively and ldm
 * turns it into an Ldm; both helpers are also used by other test classes. The tests check that
 * every kind of entry is read, that lane connections resolve through Ldm.updateConnectedLanes,
 * that connection actions and signal requests survive a convert-then-parse round trip, and that a
 * missing required field makes parsing fail.
 */
package com.normetec.its.common.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.LdmLaneConnection;
import com.normetec.its.common.ldm.LdmSrm;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.ivi.IviZone;
import com.normetec.its.common.ldm.poi.LdmParkingPoi;
import com.normetec.its.common.ldm.priority.IntersectionAccessPoint;
import com.normetec.its.common.ldm.priority.SignalRequest;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

public class ConverterTest {

	public static JSONObject ldmJson() throws Exception {
		// Reads a fresh copy on every call, so a test can edit the returned object without
		// affecting the others.
		return (JSONObject) new JSONParser(JSONParser.MODE_PERMISSIVE).parse(
				new InputStreamReader(ConverterTest.class.getResourceAsStream("/ldm.json"), StandardCharsets.UTF_8));
	}

	public static Ldm ldm() throws Exception {
		return Converter.parseLdm(ldmJson());
	}

	@Test
	public void parseLdmReadsEveryKind() throws Exception {
		Ldm ldm = ldm();

		// A delta of 0 demands exact equality with the value in the fixture.
		assertEquals(48.8485, ldm.getLocalStation().getLatitude(), 0);
		LdmStation rsu = ldm.getStations().get(0);
		assertEquals(42, rsu.getId());
		assertEquals(LdmStation.STATION_TYPE.RSU, rsu.getType());

		LdmEvent event = ldm.getEvents().get(0);
		assertEquals(3, event.getCause());
		// x is the longitude and y the latitude, as in Point.
		assertEquals(2.35, event.getCoordinate().x, 0);
		assertEquals(48.851, event.getCoordinate().y, 0);
		// the one-point trace is dropped
		assertEquals(1, event.getTraces().size());
		assertEquals(3, event.getTraces().get(0).size());

		LdmLane ingress = ldm.getTopos().get(0).getLanes().get(0);
		assertEquals(12, ingress.getIntersectId());
		assertEquals(3, ingress.getSignalId());
		assertEquals(LdmLane.SIGNAL_STATE.GREEN, ingress.getCurrentPhase(0).getSignal());
		// The phase is read at time 0, and its change time is an absolute millisecond value taken
		// from the fixture.
		assertEquals(1700000030000L, ingress.getCurrentPhase(0).getTimeOfChange());
		LdmLaneConnection connection = ingress.getConnections().get(0);
		assertEquals(LdmLaneConnection.Action.STRAIGHT, connection.getAction());
		// -1 is LdmLaneConnection's default, so the fixture's connection carries no id.
		assertEquals(-1, connection.getId());

		IviZone zone = ldm.getIvis().get(0).getZones().get(1);
		assertEquals(IviZone.Type.AREA, zone.getType());
		// The AREA zone in the fixture has four corner points.
		assertEquals(4, zone.getCoordinates().size());

		// The cast requires the first POI in the fixture to be a parking.
		LdmParkingPoi parking = (LdmParkingPoi) ldm.getPois().get(0);
		assertEquals("Parking Centre", parking.getLocation().getName());
		assertEquals(2.351, parking.getLocation().getPosition().x, 0);
		assertEquals(48.852, parking.getLocation().getPosition().y, 0);
		assertEquals(12, parking.getRemainingSpots());
	}

	@Test
	public void laneConnectionResolvesToItsLane() throws Exception {
		Ldm ldm = ldm();
		LdmLane ingress = ldm.getTopos().get(0).getLanes().get(0);
		LdmLane egress = ldm.getTopos().get(0).getLanes().get(1);
		LdmLaneConnection connection = ingress.getConnections().get(0);

		// assertSame checks that the link is the very egress object held in the topo's lane list.
		ldm.updateConnectedLanes();
		assertSame(egress, connection.getLane());

		// a target intersection that is gone clears the link
		ldm.getTopos().get(0).setId(99);
		// With the topo's id changed, the connection's intersectionId no longer matches any topo.
		ldm.updateConnectedLanes();
		assertNull(connection.getLane());
	}

	@Test
	public void connectionActionAsCodeRoundTrips() throws Exception {
		Ldm ldm = ldm();
		LdmLane lane = ldm.getTopos().get(0).getLanes().get(0);
		lane.getConnections().get(0).setAction(LdmLaneConnection.Action.LEFT);

		// The lane is written to JSON text and read back, so both directions of the action code
		// are covered.
		String wire = Converter.convertLane(lane).toJSONString();
		LdmLane back = Converter.parseLane((JSONObject) new JSONParser(JSONParser.MODE_PERMISSIVE).parse(wire));
		// LEFT carries code 1 and the fixture holds STRAIGHT (0), so a lost value would fail this
		// check.
		assertEquals(LdmLaneConnection.Action.LEFT, back.getConnections().get(0).getAction());
	}

	@Test
	public void srmRequestReadTwiceIsOneKey() throws Exception {
		LdmSrm srm = new LdmSrm();
		SignalRequest request = new SignalRequest();
		request.intersectionId = 12;
		request.inBoundLane = new IntersectionAccessPoint();
		request.inBoundLane.laneId = 1;
		srm.requests = Arrays.asList(request);
		// Only intersectionId and the inbound laneId are set; every other field keeps its default.
		String wire = Converter.convertSrm(srm).toJSONString();

		// Two separate parses give distinct objects, so contains succeeds only if SignalRequest
		// and IntersectionAccessPoint define equals and hashCode by value.
		HashSet<SignalRequest> seen = new HashSet<>(Converter.parseSrm((JSONObject) new JSONParser(JSONParser.MODE_PERMISSIVE).parse(wire)).requests);
		SignalRequest again = Converter.parseSrm((JSONObject) new JSONParser(JSONParser.MODE_PERMISSIVE).parse(wire)).requests.get(0);
		assertTrue(seen.contains(again));
		// This second check compares the parsed inbound lane with the original object, not with
		// another parsed one.
		assertTrue(new HashSet<>(Arrays.asList(request.inBoundLane)).contains(again.inBoundLane));
	}

	@Test
	public void missingRequiredFieldFails() throws Exception {
		JSONObject json = ldmJson();
		JSONObject event = (JSONObject) ((java.util.List<?>) json.get("events")).get(0);
		event.remove("cause");
		// The lambda parses the edited json object, so the removed cause is what triggers the
		// exception.
		assertThrows(NullPointerException.class, () -> Converter.parseLdm(json));

		// a cancellation needs no cause
		event.put("termination", "cancellation");
		// The same event, still without a cause, now parses, and the termination is read as the
		// enum constant.
		assertEquals(EtsiTypes.Termination.cancellation, Converter.parseLdm(json).getEvents().get(0).getTermination());

		json.remove("local");
		// The top-level "local" entry is required as well.
		assertThrows(NullPointerException.class, () -> Converter.parseLdm(json));
	}
}
