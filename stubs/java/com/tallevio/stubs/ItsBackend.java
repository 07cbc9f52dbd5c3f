/*
 * Runs a loopback HTTP server on a port the OS picks, so callers learn its address only through
 * url() after construction. Each handler answers and then closes its exchange. Registrations and
 * uploads that pass the checks, and the status of every regions request, are appended to
 * synchronized lists that callers can inspect. A missing registration field gets 400 and a failed
 * signature check gets 403; neither is recorded.
 */
package com.tallevio.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the ITS back end, which can't be had: one HTTP server on 127.0.0.1 with
 * - GET  /regions_v2?cached=ms  the regions file, or 304 when cached is not older than the file;
 * - POST /registration          checks the form fields and their ECDSA signature against
 *                               public_key, and answers {"mqtt": JWT} naming the broker, the
 *                               client id, an expiry and the stream claims;
 * - POST /logupload?...         checks the query's signature and keeps the body.
 */
public class ItsBackend {
	private static final String[] REGISTRATION_FIELDS = { "app_key", "app_name", "app_version", "country_code",
			"public_key", "timestamp", "vehicle_type", "signature" };
	private static final String[] SUBSCRIBED = { "map", "spat", "denm", "ivi", "poi", "cam" };
	private static final String[] PUBLISHED = { "cam", "denm" };

	private final HttpServer server;
	private final File regionsFile;
	private final int brokerPort;
	private final String prefix;
	private final List<String> registeredClients = Collections.synchronizedList(new ArrayList<>());
	private final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<>());
	private final List<Integer> regionsAnswers = Collections.synchronizedList(new ArrayList<>());

	public ItsBackend(File regionsFile, int brokerPort, String prefix) throws IOException {
		this.regionsFile = regionsFile;
		this.brokerPort = brokerPort;
		this.prefix = prefix;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/regions_v2", this::regions);
		server.createContext("/registration", this::registration);
		server.createContext("/logupload", this::upload);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Client ids that registered, in order. */
	public List<String> registeredClients() {
		return registeredClients;
	}

	/** HTTP statuses of the regions requests, in order. */
	public List<Integer> regionsAnswers() {
		return regionsAnswers;
	}

	/** Log files uploaded with a valid signature. */
	public List<byte[]> uploads() {
		return uploads;
	}

	private void regions(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		long cached = query.containsKey("cached") ? Long.parseLong(query.get("cached")) : 0;
		int status = cached >= regionsFile.lastModified() ? 304 : 200;
		regionsAnswers.add(status);
		reply(exchange, status, status == 200 ? Files.readAllBytes(regionsFile.toPath()) : null);
	}

	private void registration(HttpExchange exchange) throws IOException {
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		Map<String, String> form = parse(body);
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (!field.getKey().equals("signature"))
				signed.append(field.getKey()).append(field.getValue());
		}
		for (String field : REGISTRATION_FIELDS) {
			if (!form.containsKey(field)) {
				reply(exchange, 400, ("missing " + field).getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		if (!verify(form.get("public_key"), signed.toString(), form.get("signature"))) {
			reply(exchange, 403, "bad signature".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String clientId = form.get("public_key").substring(37, 57);
		StringBuilder claims = new StringBuilder();
		for (String stream : SUBSCRIBED)
			claim(claims, "subscribe", stream);
		for (String stream : PUBLISHED)
			claim(claims, "publish", stream);
		String payload = "{\"endpoint\":\"tcp://127.0.0.1:" + brokerPort + "\",\"client-id\":\"" + clientId
				+ "\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + ",\"claims\":[" + claims + "]}";
		Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		String jwt = base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".unsigned";
		registeredClients.add(clientId);
		reply(exchange, 200, ("{\"mqtt\":\"" + jwt + "\"}\n").getBytes(StandardCharsets.UTF_8));
	}

	private void claim(StringBuilder claims, String action, String stream) {
		if (claims.length() > 0)
			claims.append(",");
		claims.append("{\"action\":\"").append(action).append("\",\"resource\":{\"prefix\":\"").append(prefix)
				.append("\",\"stream\":\"").append(stream).append("\",\"topic\":\"#\"}}");
	}

	private void upload(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		int at = query == null ? -1 : query.indexOf("&signature=");
		byte[] body = readAll(exchange.getRequestBody());
		if (at < 0 || !verify(parse(query).get("public_key"), query.substring(0, at),
				URLDecoder.decode(query.substring(at + "&signature=".length()), StandardCharsets.UTF_8))) {
			reply(exchange, 403, "bad signature".getBytes(StandardCharsets.UTF_8));
			return;
		}
		uploads.add(body);
		reply(exchange, 200, null);
	}

	private static boolean verify(String publicKeyBase64, String signed, String signatureBase64) {
		try {
			PublicKey key = KeyFactory.getInstance("EC")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initVerify(key);
			signature.update(signed.getBytes(StandardCharsets.UTF_8));
			return signature.verify(Base64.getDecoder().decode(signatureBase64));
		} catch (Exception e) {
			return false;
		}
	}

	/** Form or query fields, decoded, in their order. */
	private static Map<String, String> parse(String encoded) {
		Map<String, String> fields = new LinkedHashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
