package com.tallevio.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.normetec.its.common.converter.Converter;

/**
 * Stand-in for the intercor log server of an on-board unit, on 127.0.0.1: takes the action lines
 * of TcpActionSender (JSON-RPC, one line each way), answers "ok" and keeps each action; a
 * getEncodedLogs request is answered with {"logs": hex} of the actions taken since the last one,
 * one per line, or with {} when none are pending.
 */
public class TcpLogServer implements AutoCloseable {
	private final ServerSocket server;
	private final StringBuilder pending = new StringBuilder();
	private volatile boolean closed;

	public TcpLogServer() throws IOException {
		server = new ServerSocket();
		server.bind(new InetSocketAddress("127.0.0.1", 0));
		Thread accept = new Thread(this::accept);
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	private void accept() {
		while (!closed) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				String line;
				while ((line = in.readLine()) != null) {
					JsonObject request = JsonParser.parseString(line).getAsJsonObject();
					JsonObject response = new JsonObject();
					response.add("id", request.get("id"));
					if (request.get("method").getAsString().equals("getEncodedLogs")) {
						JsonObject logs = new JsonObject();
						synchronized (pending) {
							if (pending.length() > 0) {
								logs.addProperty("logs", Converter.dataToHex(pending.toString().getBytes(StandardCharsets.UTF_8)));
								pending.setLength(0);
							}
						}
						response.add("result", logs);
					} else {
						synchronized (pending) {
							pending.append(request.get("method").getAsString()).append(' ').append(request.get("params")).append('\n');
						}
						response.addProperty("result", "ok");
					}
					out.write(response + "\n");
					out.flush();
				}
			} catch (IOException | RuntimeException e) {
				// the client went away
			}
		}
	}

	@Override
	public void close() throws IOException {
		closed = true;
		server.close();
	}
}
