/*
 * Tests three sources of position and messages, each test on its own with no shared state: the
 * simulated drive, read about a second apart and compared by distance; an NMEA resource replayed
 * into a LocationListener; and a desktop geomessaging client that registers with ItsBackend and
 * talks over a local Moquette broker. The waits are bounded polling loops, so a slow run fails on
 * an assertion instead of hanging. In the third test the broker starts first, because its port
 * goes to the backend, the roadside sender and the listener, and the finally block stops the
 * backend before the broker.
 */
package com.tallevio.cmobile.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.mapmatching.MapMatching;
import com.tallevio.cmobile.backend.ldmprovider.JsonLdmProvider;
import com.tallevio.cmobile.backend.location.FakeGpsNmea;
import com.tallevio.geomessaging.GeomessagingStatus;
import com.tallevio.geomessaging.desktop.JavaGeomessagingClient;
import com.tallevio.geomessaging.desktop.JavaRegistrationClient;
import com.tallevio.stubs.ItsBackend;
import com.tallevio.stubs.RoadsideSender;

import io.moquette.broker.Server;

/**
 * Jobs 24 to 26: the simulated drive, the NMEA replay and the desktop geomessaging client.
 */
public class ProvidersJobsTest {

	@Test
	public void simulatedDriveMovesAlongItsRoute() throws Exception {
		JsonLdmProvider provider = new JsonLdmProvider(null);
		// The first read gives the start of the drive, checked against fixed coordinates and a
		// speed of 35.
		LdmStation start = provider.list().getLocalStation();
		assertEquals(44.8430141, start.getLatitude(), 1e-7);
		assertEquals(-0.5863202, start.getLongitude(), 1e-7);
		assertEquals(35, start.getSpeed(), 0);
		// the same position within the second
		assertEquals(start.getLatitude(), provider.list().getLocalStation().getLatitude(), 0);

		// Three slots, so that index s holds the distance after s sleeps; slot 0 stays unused.
		double[] moved = new double[3];
		for (int s = 1; s <= 2; s++) {
			// With the time each pass takes, the s-th read lands close to s seconds after the
			// start read.
			Thread.sleep(950);
			LdmStation now = provider.list().getLocalStation();
			// Measured from the start point each time, not from the previous read, so moved[2] is
			// the whole distance over both passes.
			moved[s] = MapMatching.distance(start.getLatitude(), start.getLongitude(), now.getLatitude(), now.getLongitude());
		}
		// 35 km/h, 9.7 m a second
		assertEquals(9.7, moved[1], 0.3);
		// Two seconds at 35000 / 3600 ≈ 9.72 m/s give about 19.4 m, and the tolerance doubles with
		// it to 0.6.
		assertEquals(19.4, moved[2], 0.6);
	}

	@Test
	public void nmeaFileIsReplayedIntoLocationListener() throws Exception {
		// Synchronized because the replay adds fixes through the listener while this thread reads
		// the list's size.
		List<Location> fixes = Collections.synchronizedList(new ArrayList<>());
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				fixes.add(location);
			}
		};
		FakeGpsNmea replay = new FakeGpsNmea(listener, getClass().getResourceAsStream("/drive.nmea"), 1, 10f);
		replay.start();
		// At most 40 × 50 ms = 2 s, ending early once four fixes have arrived.
		for (int i = 0; i < 40 && fixes.size() < 4; i++)
			Thread.sleep(50);
		// Cancelled before the assertions; more than four fixes may already be in, hence the >=
		// check.
		replay.cancel();

		// from the start line, the RMC fixes with status A; the void one is skipped
		assertTrue(fixes.size() >= 4);
		Location first = fixes.get(0);
		assertEquals(48.5, first.getLatitude(), 1e-9);
		assertEquals(2.35, first.getLongitude(), 1e-9);
		// 27 knots × 1.852 = 50.004 km/h, / 3.6 ≈ 13.89 m/s, then × 10 ≈ 138.9 m/s; the factor 10
		// is the 10f given to FakeGpsNmea.
		assertEquals(27 * 1.852 * 10 / 3.6, first.getSpeed(), 1e-3);
		assertEquals(10, first.getBearing(), 0);
		assertEquals(48.5002, fixes.get(1).getLatitude(), 1e-9);
		// a speed that does not parse counts as 0, and W and S turn the sign
		assertEquals(0, fixes.get(2).getSpeed(), 0);
		assertEquals(-2.3501, fixes.get(2).getLongitude(), 1e-9);
		assertEquals(-48.5006, fixes.get(3).getLatitude(), 1e-9);
	}

	/** A caller's registration client: its country code and region. */
	static class DemoRegistration extends JavaRegistrationClient {
		/**
		 * The key file path goes to JavaRegistrationClient; the test builds a second instance on
		 * the same file to check that the saved pair is read back.
		 */
		DemoRegistration(String url, File keys) throws Exception {
			super(url, LogFactory.getSilentLog(), keys.getPath());
		}

		@Override
		public String getCountryCode() {
			return "FR";
		}

		@Override
		public String getRegion() {
			return "IDF";
		}
	}

	@Test
	public void desktopClientRegistersReceivesAndPublishes() throws Exception {
		Server broker = new Server();
		int brokerPort = com.tallevio.cmobile.Drive.startBroker(broker);
		ItsBackend backend = new ItsBackend(new File("stubs/data/regions.json"), brokerPort, "its");
		// A fresh temporary folder, so no key file exists before the first registration.
		File keys = new File(Files.createTempDirectory("keys").toFile(), "id_ecdsa");
		try (RoadsideSender roadside = new RoadsideSender("tcp://127.0.0.1:" + brokerPort, "its")) {
			List<String> cams = Collections.synchronizedList(new ArrayList<>());
			MqttClient listener = new MqttClient("tcp://127.0.0.1:" + brokerPort, "listener", new MemoryPersistence());
			listener.connect();
			// Subscribed before the client publishes, since MQTT hands a message that is not
			// retained only to subscribers already in place.
			listener.subscribe("its/cam/#", (topic, message) -> cams.add(new String(message.getPayload())));

			DemoRegistration registration = new DemoRegistration(backend.url() + "/registration", keys);
			JavaGeomessagingClient client = new JavaGeomessagingClient(registration, LogFactory.getSilentLog());
			assertFalse(client.isParkingSearchModeEnabled());
			// token parts use the URL-safe alphabet
			assertEquals("?>?", new String(registration.decodeBase64("Pz4_")));
			client.updatePosition(48.8462, 2.35, 50);
			client.start();
			// Up to 100 × 100 ms = 10 s for the client to reach CONNECTED.
			for (int i = 0; i < 100 && client.getStatus() != GeomessagingStatus.CONNECTED; i++)
				Thread.sleep(100);
			assertEquals(GeomessagingStatus.CONNECTED, client.getStatus());
			assertEquals(1, backend.registeredClients().size());

			// The DENM is sent again every 250 ms, for up to 5 s, because any copy published
			// before the client's subscription exists never reaches it.
			for (int i = 0; i < 20 && client.getEvents().isEmpty(); i++) {
				roadside.publish("denm", com.tallevio.cmobile.Drive.message("denm"));
				Thread.sleep(250);
			}
			assertEquals(3, client.getEvents().get(0).getCause());

			LdmStation car = new LdmStation();
			car.setId(77);
			car.setStationType(EtsiTypes.StationType.passengerCar);
			car.setVehicleRole(EtsiTypes.VehicleRole.fromValue(0));
			car.setLatitude(48.8462);
			car.setLongitude(2.35);
			car.setTime(System.currentTimeMillis());
			// Station id 77 is what the listener then looks for in the CAM's JSON text.
			assertTrue(client.publishCAM(car));
			for (int i = 0; i < 40 && cams.isEmpty(); i++)
				Thread.sleep(50);
			assertTrue(cams.get(0).contains("\"id\":77"));
			// The client is closed before a second registration client is built on the same key
			// file.
			client.close();
			listener.disconnect();

			// the next start takes the saved key pair again
			assertEquals(registration.getPublicKey(), new DemoRegistration(backend.url() + "/registration", keys).getPublicKey());
		} finally {
			backend.stop();
			broker.stopServer();
		}
	}
}
