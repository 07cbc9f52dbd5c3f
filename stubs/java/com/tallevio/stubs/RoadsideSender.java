package com.tallevio.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.normetec.its.common.mapmatching.QuadTreeConverter;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Stand-in for the roadside units and the road operators' senders: publishes message files, each
 * the JSON that Converter reads (as the libcmobile stand-in puts it on the wire), on
 * prefix/stream/quadtree levels/id, the 18 levels from the project's QuadTreeConverter at the
 * message's position; SPaT goes on prefix/spat/id. In a file, a string "now", "now+ms" or
 * "now-ms" stands for that time in epoch milliseconds when the message is sent.
 */
public class RoadsideSender implements AutoCloseable {
	private static final Pattern NOW = Pattern.compile("\"now([+-]\\d+)?\"");
	private static final int LEVELS = 18;

	private final MqttClient client;
	private final String prefix;

	public RoadsideSender(String brokerUrl, String prefix) throws MqttException {
		this.prefix = prefix;
		client = new MqttClient(brokerUrl, "roadside-" + System.nanoTime(), new MemoryPersistence());
		client.connect();
	}

	/** Publishes a message file of the stream (cam, denm, ivi, map, spat or poi); returns the topic. */
	public String publish(String stream, Path file) throws IOException, MqttException {
		String json = withTimes(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		String topic = topic(stream, (JSONObject) JSONValue.parse(json));
		client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 0, false);
		return topic;
	}

	/** Publishes the empty payload that cancels the message of this file. */
	public String cancel(String stream, Path file) throws IOException, MqttException {
		String topic = topic(stream, (JSONObject) JSONValue.parse(withTimes(Files.readString(file))));
		client.publish(topic, new byte[0], 0, false);
		return topic;
	}

	static String withTimes(String json) {
		long now = System.currentTimeMillis();
		Matcher m = NOW.matcher(json);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(out, String.valueOf(now + (m.group(1) == null ? 0 : Long.parseLong(m.group(1)))));
		}
		m.appendTail(out);
		return out.toString();
	}

	private String topic(String stream, JSONObject m) {
		String id;
		double lat, lon;
		switch (stream) {
		case "cam":
			id = m.get("id").toString();
			lat = number(m.get("latitude"));
			lon = number(m.get("longitude"));
			break;
		case "denm":
			id = m.get("originatingStationID") + "_" + m.get("sequenceNumber");
			lat = number(((JSONArray) m.get("coord")).get(1));
			lon = number(((JSONArray) m.get("coord")).get(0));
			break;
		case "ivi":
			id = m.get("providerId") + "_" + m.get("id");
			lat = number(m.get("referenceLat"));
			lon = number(m.get("referenceLon"));
			break;
		case "poi":
			id = m.get("providerId") + "_" + m.get("id");
			lat = number(((JSONObject) m.get("location")).get("lat"));
			lon = number(((JSONObject) m.get("location")).get("lon"));
			break;
		case "map":
			id = m.get("id").toString();
			JSONArray first = (JSONArray) ((JSONArray) ((JSONObject) ((JSONArray) m.get("lanes")).get(0)).get("geom")).get(0);
			lat = number(first.get(1));
			lon = number(first.get(0));
			break;
		case "spat":
			return prefix + "/spat/" + m.get("id");
		default:
			throw new IllegalArgumentException("unknown stream " + stream);
		}
		return prefix + "/" + stream + "/" + QuadTreeConverter.getQuadTree(lat, lon, LEVELS) + "/" + id;
	}

	private static double number(Object value) {
		return Double.parseDouble(value.toString());
	}

	@Override
	public void close() throws MqttException {
		client.disconnect();
		client.close();
	}
}
