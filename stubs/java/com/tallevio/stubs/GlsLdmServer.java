package com.tallevio.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Stand-in for the GLS-LDM of an on-board unit: JSON-RPC 2.0, one JSON line each way over TCP on
 * 127.0.0.1. It holds an LDM in memory (the JSON that Converter.parseLdm reads) that the trigger and
 * cancel requests really change: "ldm" returns it, "subscribe" sends it as a snapshot, then one
 * line per add, update and delete, and the local station every second. Writes answer "ok". It
 * also sends the UDP log datagrams of the GLS (timestamp, type, ';'-separated text).
 */
public class GlsLdmServer implements AutoCloseable {
	public static final int UDP_LOG_PORT = 5459;

	private final ServerSocket server;
	private final JSONObject ldm;
	private final Map<String, Object> properties = new ConcurrentHashMap<>();
	private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
	private volatile boolean closed;

	private static final class Subscription {
		final Object id;
		final Writer out;

		Subscription(Object id, Writer out) {
			this.id = id;
			this.out = out;
		}
	}

	public GlsLdmServer(JSONObject initialLdm) throws IOException {
		ldm = initialLdm;
		for (String list : new String[] { "stations", "events", "ivis", "pois", "srms", "intersections" })
			ldm.putIfAbsent(list, new JSONArray());
		server = new ServerSocket();
		server.bind(new InetSocketAddress("127.0.0.1", 0));
		thread(this::accept);
		thread(this::heartbeat);
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Properties set by setproperty and setproperties. */
	public Map<String, Object> properties() {
		return properties;
	}

	private static void thread(Runnable body) {
		Thread t = new Thread(body);
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (!closed) {
			try {
				Socket socket = server.accept();
				thread(() -> serve(socket));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			String line;
			while ((line = in.readLine()) != null) {
				JSONRPC2Request request = JSONRPC2Request.parse(line);
				JSONRPC2Response response;
				synchronized (ldm) {
					if (request.getMethod().equals("subscribe")) {
						send(out, new JSONRPC2Response(copy(ldm), request.getID()));
						subscriptions.add(new Subscription(request.getID(), out));
						continue;
					}
					try {
						Map<String, Object> params = request.getNamedParams();
						response = new JSONRPC2Response(handle(request.getMethod(), params == null ? new JSONObject() : new JSONObject(params)), request.getID());
					} catch (JSONRPC2Error e) {
						response = new JSONRPC2Response(e, request.getID());
					}
				}
				send(out, response);
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	private Object handle(String method, JSONObject params) throws JSONRPC2Error {
		switch (method) {
		case "ldm":
			return copy(ldm);
		case "denmtrigger":
			addEvent(params);
			return "ok";
		case "denmtriggers":
			for (Object trigger : (JSONArray) params.get("events"))
				addEvent((JSONObject) trigger);
			return "ok";
		case "denmcancel": {
			String station = params.get("originatingStationID").toString(), seq = params.get("sequenceNumber").toString();
			remove("events", "event", e -> e.get("originatingStationID").toString().equals(station) && e.get("sequenceNumber").toString().equals(seq),
					delete("originatingStationId", station, "sequenceNumber", seq));
			return "ok";
		}
		case "ivitrigger":
			upsert("ivis", "ivi", (JSONObject) params.get("ivi"), "providerId", "id");
			return "ok";
		case "poitrigger":
			upsert("pois", "poi", (JSONObject) params.get("poi"), "providerId", "id");
			return "ok";
		case "ivicancel":
		case "poicancel": {
			String provider = params.get("providerId").toString(), id = params.get("id").toString();
			boolean ivi = method.equals("ivicancel");
			remove(ivi ? "ivis" : "pois", ivi ? "ivi" : "poi",
					o -> o.get("providerId").toString().equals(provider) && o.get("id").toString().equals(id),
					delete("id", id, "providerid", provider));
			return "ok";
		}
		case "srmtrigger":
			upsert("srms", "srm", (JSONObject) params.get("srm"), "stationId", "sequenceNumber");
			return "ok";
		case "srmcancel": {
			Object requestor = params.get("requestorId");
			for (Object o : new JSONArray() {{ addAll((JSONArray) ldm.get("srms")); }}) {
				String vehicle = ((JSONObject) ((JSONObject) o).get("requestor")).get("vehicleId").toString();
				if (requestor == null || requestor.toString().equals(vehicle))
					remove("srms", "srm", s -> s == o, delete("requestorId", vehicle));
			}
			return "ok";
		}
		case "setproperty":
			properties.put(params.get("name").toString(), params.get("value"));
			return "ok";
		case "setproperties": {
			JSONArray results = new JSONArray();
			for (Object p : (JSONArray) params.get("properties")) {
				JSONObject property = (JSONObject) p;
				properties.put(property.get("name").toString(), property.get("value"));
				JSONObject result = new JSONObject();
				result.put("name", property.get("name"));
				result.put("ok", true);
				results.add(result);
			}
			return results;
		}
		default:
			throw JSONRPC2Error.METHOD_NOT_FOUND;
		}
	}

	/**
	 * A DENM trigger, {"event": the event, ...}: the DENM, stamped with its reference time as the
	 * unit that sends it does, is added to, or updated in, the LDM.
	 */
	private void addEvent(JSONObject trigger) {
		JSONObject event = (JSONObject) trigger.get("event");
		event.putIfAbsent("referenceTime", System.currentTimeMillis());
		upsert("events", "event", event, "originatingStationID", "sequenceNumber");
	}

	private void upsert(String list, String type, JSONObject object, String key1, String key2) {
		JSONArray objects = (JSONArray) ldm.get(list);
		String action = "add";
		for (Iterator<Object> it = objects.iterator(); it.hasNext();) {
			JSONObject o = (JSONObject) it.next();
			if (o.get(key1).toString().equals(object.get(key1).toString()) && o.get(key2).toString().equals(object.get(key2).toString())) {
				it.remove();
				action = "update";
			}
		}
		objects.add(object);
		JSONObject update = new JSONObject();
		update.put(type, object);
		push(action, type, update);
	}

	private void remove(String list, String type, Predicate<JSONObject> which, JSONObject deletion) {
		if (((JSONArray) ldm.get(list)).removeIf(o -> which.test((JSONObject) o)))
			push("delete", type, deletion);
	}

	private static JSONObject delete(String... keysAndValues) {
		JSONObject deletion = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			deletion.put(keysAndValues[i], Long.parseLong(keysAndValues[i + 1]));
		return deletion;
	}

	private void push(String action, String type, JSONObject update) {
		update.put("action", action);
		update.put("type", type);
		for (Subscription subscription : subscriptions) {
			try {
				send(subscription.out, new JSONRPC2Response(update, subscription.id));
			} catch (IOException e) {
				subscriptions.remove(subscription);
			}
		}
	}

	/** The local station every second, so that a subscriber hears at least a line every 3 s. */
	private void heartbeat() {
		while (!closed) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (ldm) {
				JSONObject update = new JSONObject();
				update.put("local", ldm.get("local"));
				push("update", "local", update);
			}
		}
	}

	private static void send(Writer out, JSONRPC2Response response) throws IOException {
		synchronized (out) {
			out.write(response.toJSONString() + "\n");
			out.flush();
		}
	}

	private static JSONObject copy(JSONObject json) {
		return (JSONObject) JSONValue.parse(json.toJSONString());
	}

	/** A UDP log datagram of the GLS to 127.0.0.1, sent from the given local address. */
	public static void sendUdpLog(String from, long timestamp, int type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ByteBuffer datagram = ByteBuffer.allocate(Long.BYTES + 1 + body.length);
		datagram.putLong(timestamp).put((byte) type).put(body);
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0))) {
			socket.send(new DatagramPacket(datagram.array(), datagram.capacity(), InetAddress.getByName("127.0.0.1"), UDP_LOG_PORT));
		}
	}

	@Override
	public void close() throws IOException {
		closed = true;
		server.close();
	}
}
