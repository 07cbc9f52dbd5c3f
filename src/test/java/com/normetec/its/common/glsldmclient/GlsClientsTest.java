/*
 * Exercises the on-board unit clients against local servers on the loopback address: the LDM
 * client in request-response and mirrored versions, UDP logs, binary SPaT, HTTP topology download
 * and the TCP action sender. Each test starts its server, drives the client and then checks
 * results; deliveries that arrive on other threads are polled with waitFor.
 */
package com.normetec.its.common.glsldmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.converter.ConverterTest;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.LdmTopo;
import com.normetec.its.common.ldmprovider.LdmListenerImpl;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.time.SystemTimeProvider;
import com.normetec.its.glosa.BinSpatTcpClient;
import com.normetec.its.glosa.HttpTopoLoader;
import com.sun.net.httpserver.HttpServer;
import com.tallevio.its.intercorlog.TcpActionSender;
import com.tallevio.its.intercorlog.action.DenmAction;
import com.tallevio.stubs.BinSpatServer;
import com.tallevio.stubs.GlsLdmServer;
import com.tallevio.stubs.TcpLogServer;

import net.minidev.json.JSONObject;

/**
 * Jobs 18 to 23: the library's clients of an on-board unit, against its stand-ins.
 */
public class GlsClientsTest {

	/**
	 * Polls up to 100 times at 50 ms intervals, about 5 s in all, then returns the last check so
	 * the caller can assert on it.
	 */
	private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		return condition.getAsBoolean();
	}

	@Test
	public void clientV1ReadsLdmAndWrites() throws Exception {
		Ldm fixture = ConverterTest.ldm();
		LdmEvent event = fixture.getEvents().get(0);
		LdmIvi ivi = fixture.getIvis().get(0);
		// The server starts from the fixture without its events and IVIs, so each write can be
		// seen arriving.
		JSONObject empty = ConverterTest.ldmJson();
		empty.remove("events");
		empty.remove("ivis");
		try (GlsLdmServer server = new GlsLdmServer(empty)) {
			// SystemTimeProvider supplies the current time to the client, and the silent log keeps
			// test output quiet.
			GlsLdmClient client = new GlsLdmClient("127.0.0.1", server.port(), LogFactory.getSilentLog(), new SystemTimeProvider());

			Ldm ldm = client.list();
			assertEquals(42, ldm.getStations().get(0).getId());
			assertTrue(ldm.getEvents().isEmpty());
			// lane connections are resolved
			assertEquals(2, ldm.getTopos().get(0).getLanes().get(0).getConnections().get(0).getLane().getLaneId());

			// createEvent is expected to return 7 for the new event.
			assertEquals(7, client.createEvent(event));
			client.createIvi(ivi);
			ldm = client.list();
			assertEquals(3, ldm.getEvents().get(0).getCause());
			assertEquals(5, ldm.getIvis().get(0).getId());

			// Deletes use the same objects that were created, and a fresh list then shows both
			// kinds empty again.
			client.deleteEvent(event);
			client.deleteIvi(ivi);
			ldm = client.list();
			assertTrue(ldm.getEvents().isEmpty());
			assertTrue(ldm.getIvis().isEmpty());
			client.close();
		}
	}

	@Test
	public void clientV2MirrorsLdmAndTellsListeners() throws Exception {
		LdmEvent event = ConverterTest.ldm().getEvents().get(0);
		// A CopyOnWriteArrayList, because listener callbacks come on the client's thread while the
		// test reads the list.
		List<String> told = new CopyOnWriteArrayList<>();
		try (GlsLdmServer server = new GlsLdmServer(ConverterTest.ldmJson())) {
			GlsLdmClientV2 client = new GlsLdmClientV2("127.0.0.1", server.port(), LogFactory.getSilentLog());
			client.addLdmListener(new LdmListenerImpl() {
				@Override
				public void onEventAdded(LdmEvent e) {
					told.add("added " + e.getSequenceNumber());
				}

				@Override
				public void onEventUpdated(LdmEvent e) {
					told.add("updated " + e.getSequenceNumber());
				}

				@Override
				public void onEventDeleted(LdmEvent e) {
					told.add("deleted " + e.getSequenceNumber());
				}
			});
			client.start();
			// list() stays null until the first mirror arrives, hence the wait.
			assertTrue(waitFor(() -> client.list() != null));
			assertEquals(1, client.list().getEvents().size());

			// Sequence number 8 differs from the fixture event's, so this create adds a second
			// event.
			event.setSequenceNumber(8);
			client.createEvent(event);
			assertTrue(waitFor(() -> told.size() == 1));
			// A second create with the same sequence number is reported as an update, not an
			// addition.
			client.createEvent(event);
			assertTrue(waitFor(() -> told.size() == 2));
			assertEquals(2, client.list().getEvents().size());
			client.deleteEvent(event);
			assertTrue(waitFor(() -> told.size() == 3));
			assertEquals(List.of("added 8", "updated 8", "deleted 8"), told);
			// After the delete, only the fixture's own event remains.
			assertEquals(1, client.list().getEvents().size());

			client.setProperty(GlsLdmClientV2.Property.stationType, EtsiTypes.StationType.heavyTruck);
			// heavyTruck reaches the server as the integer 8.
			assertEquals(8, ((Number) server.properties().get("stationType")).intValue());

			// the subscription outlives the 3 s read timeout: the server's local updates keep it
			Thread.sleep(3500);
			// No further callbacks after 3.5 s, and the mirrored list is unchanged.
			assertEquals(3, told.size());
			assertEquals(1, client.list().getEvents().size());
			client.close();

			// with the unit gone, a delete fails instead of seeming done
			server.close();
			// With the server closed, both kinds of delete must throw.
			assertThrows(RuntimeException.class, () -> client.deleteEvent(event));
			assertThrows(RuntimeException.class, () -> client.deleteIvi(ConverterTest.ldm().getIvis().get(0)));
		}
	}

	@Test
	public void udpLogsFromTheGlsHostOnly() throws Exception {
		List<String> logs = new CopyOnWriteArrayList<>();
		// The client keeps only log datagrams whose source is 127.0.0.1.
		UdpLoggingClient client = new UdpLoggingClient("127.0.0.1", LogFactory.getSilentLog());
		client.addListener(new UdpLoggingClient.UdpLoggingListener() {
			@Override
			public void onEnumReceived(long timestamp, UdpLoggingClient.UdpLogType logType, List<String> arguments) {
				logs.add(timestamp + " " + logType + " " + arguments);
			}

			@Override
			public void onLogReceived(long timestamp, String message) {
				logs.add(timestamp + " " + message);
			}
		});
		try {
			// Gives the client time to start listening before the first datagram is sent.
			Thread.sleep(300);
			GlsLdmServer.sendUdpLog("127.0.0.2", 1, 0, "from elsewhere");
			// As the assertion below shows, a type argument of 3 comes back as an enum log whose
			// payload splits at ';' into two arguments, while 0 comes back as a plain message.
			GlsLdmServer.sendUdpLog("127.0.0.1", 2, 3, "http://conf;404");
			GlsLdmServer.sendUdpLog("127.0.0.1", 3, 0, "started");
			assertTrue(waitFor(() -> logs.size() == 2));
			// The extra wait lets a late third entry show up before the exact list is compared.
			Thread.sleep(200);
			assertEquals(List.of("2 CONFIGURATION_DOWNLOAD_FAILED [http://conf, 404]", "3 started"), logs);
		} finally {
			client.close();
		}
	}

	@Test
	public void binarySpatGoesIntoTheTopoLanes() throws Exception {
		LdmTopo topo = ConverterTest.ldm().getTopos().get(0);
		LdmLane lane = topo.getLanes().get(0); // signal 3
		// The server reports signal 3 as stop-and-remain with a value of 125; the check below
		// expects a change 12,500 ms ahead, so the value counts tenths of a second.
		try (BinSpatServer server = new BinSpatServer(Map.of(3, new int[] { BinSpatTcpClient.MovementPhaseState_stop_And_Remain, 125 }))) {
			long before = System.currentTimeMillis();
			// built with no logger, as the other call sites allow
			BinSpatTcpClient client = new BinSpatTcpClient(null, new SystemTimeProvider(), topo, "127.0.0.1", true);
			client.start();
			// Waits up to 5 s for the client thread to finish.
			client.join(5000);
			assertEquals(LdmLane.SIGNAL_STATE.RED, lane.getCurrentPhase(System.currentTimeMillis()).getSignal());
			long change = lane.getCurrentPhase(System.currentTimeMillis()).getTimeOfChange();
			// The change time must lie between the test start and now, each plus 12,500 ms.
			assertTrue(change >= before + 12500 && change <= System.currentTimeMillis() + 12500);
			// the egress lane has no signal 3
			assertEquals(LdmLane.SIGNAL_STATE.UNKNOW, topo.getLanes().get(1).getCurrentPhase(System.currentTimeMillis()).getSignal());
		}
	}

	@Test
	public void topoLoaderUnzips() throws Exception {
		// The handler gzips this small JSON body, so equality proves that the loader decompresses
		// it.
		byte[] topos = "{\"intersections\":[]}".getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/topos", exchange -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(topos);
			}
			// The content length is the compressed size.
			exchange.sendResponseHeaders(200, zipped.size());
			exchange.getResponseBody().write(zipped.toByteArray());
			exchange.close();
		});
		server.start();
		try (InputStream in = new HttpTopoLoader().load("http://127.0.0.1:" + server.getAddress().getPort() + "/topos")) {
			assertEquals(new String(topos, StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void actionsComeBackAsEncodedLogs() throws Exception {
		List<byte[]> logs = Collections.synchronizedList(new ArrayList<>());
		try (TcpLogServer server = new TcpLogServer()) {
			TcpActionSender sender = new TcpActionSender("127.0.0.1", server.port(), new com.tallevio.its.intercorlog.ILogReceiver() {
				@Override
				public void onLogFileGenerated(byte[] data) {
					logs.add(data);
				}

				@Override
				public void close() {
				}
			}, LogFactory.getSilentLog());
			DenmAction action = new DenmAction();
			// One action is sent and then the encoded logs are requested; one byte array should
			// come back, starting with the action's name.
			sender.sendAction(action);
			sender.requestEncodedLogs();
			assertTrue(waitFor(() -> logs.size() == 1));
			assertTrue(new String(logs.get(0), StandardCharsets.UTF_8).startsWith("notifyDenmAction {"));
			// none pending: nothing more is handed on
			sender.requestEncodedLogs();
			// Waits half a second to make sure nothing more arrives.
			Thread.sleep(500);
			assertEquals(1, logs.size());
			sender.close();
		}
	}
}
