package com.tallevio.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the binary SPaT server of an on-board unit, on 127.0.0.1:1240 (the port the client
 * uses): reads the topo id line, then answers a frame a second from the phase table it is given:
 * signal id -> {state, tenths of a second before the change}. A frame is the 2-byte intersection
 * id, the 1-byte group count, then per group the 1-byte signal id, the 1-byte state and the 2-byte
 * time, big-endian.
 */
public class BinSpatServer implements AutoCloseable {
	public static final int PORT = 1240;

	private final ServerSocket server;
	private final Map<Integer, int[]> phases;
	private volatile boolean closed;

	public BinSpatServer(Map<Integer, int[]> phases) throws IOException {
		this.phases = phases;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", PORT));
		Thread accept = new Thread(this::accept);
		accept.setDaemon(true);
		accept.start();
	}

	private void accept() {
		while (!closed) {
			try (Socket socket = server.accept()) {
				int topo = Integer.parseInt(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine().trim());
				OutputStream out = socket.getOutputStream();
				while (!closed) {
					out.write(frame(topo));
					out.flush();
					Thread.sleep(1000);
				}
			} catch (IOException | InterruptedException | RuntimeException e) {
				// the client went away
			}
		}
	}

	private byte[] frame(int topo) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(topo >> 8);
		frame.write(topo);
		frame.write(phases.size());
		for (Map.Entry<Integer, int[]> phase : phases.entrySet()) {
			frame.write(phase.getKey());
			frame.write(phase.getValue()[0]);
			frame.write(phase.getValue()[1] >> 8);
			frame.write(phase.getValue()[1]);
		}
		return frame.toByteArray();
	}

	@Override
	public void close() throws IOException {
		closed = true;
		server.close();
	}
}
