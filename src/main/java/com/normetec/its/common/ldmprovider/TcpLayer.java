/*
 * Sends one line of UTF-8 text over a TCP connection that is opened lazily and reused, and returns
 * the single line the peer sends back. request is synchronized so concurrent callers cannot
 * interleave writes and reads on the shared socket, reader and writer. Any failure closes and
 * drops the socket before rethrowing, so the next request reconnects. close releases the streams
 * and the socket.
 */
package com.normetec.its.common.ldmprovider;

import com.normetec.its.common.logs.ILogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class TcpLayer {

	private int port;

	private String host;

	private Socket socket;

	private BufferedReader reader;

	private BufferedWriter writer;

	private ILogger logger;

	public TcpLayer(String host, int port, ILogger logger) {
		super();
		this.host = host;
		this.port = port;
		this.logger = logger;
	}

	public synchronized String request(String urlData, int timeout) throws UnknownHostException, IOException, RuntimeException {
		try {
			InetAddress addr = InetAddress.getByName(host);
			if (socket == null || socket.isClosed()) {
				if (logger != null) {
					logger.log("Connecting to " + host + ":" + port);
				}
				socket = new Socket();			
				// The connection attempt gives up after 3000 ms, whatever the timeout argument is.
				socket.connect(new InetSocketAddress(addr, port), 3000);
				if (logger != null) {
					logger.log("Connected !");
				}
				// The read timeout is set only when a connection is opened, so a later call with a
				// different timeout keeps the value in effect on that socket.
				socket.setSoTimeout(timeout);
				writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			}
			writer.append(urlData).append('\n');
			writer.flush();
			String result = reader.readLine();
			// readLine returns null once the peer has closed its side. Throwing here sends that
			// case through the reconnect path below.
			if (result == null) {
				throw new RuntimeException("End of stream");
			}
			return result;
		}
		catch (Exception e) {
			try {
				socket.close();
			}
			catch (Exception e2) {
			}
			socket = null;
			if (logger != null) {
				logger.error("TCP request failed : " + e.getClass().getSimpleName() + " (" + e.getMessage() + ") ");
			}
			throw e;
		}
	}

	public synchronized String request(String urlData) throws UnknownHostException, IOException {
		// Uses a default read timeout of 4000 ms, which takes effect only if this call opens the
		// connection.
		return request(urlData, 4000);
	}

	public void close() {
		if (logger != null) {
			logger.log("TcpLayer : Close called");
		}
		try {
			reader.close();
		}
		catch (Exception e) {
		}
		try {
			writer.close();
		}
		catch (Exception e) {
		}
		try {
			socket.close();
		}
		catch (Exception e) {
		}
		socket = null;
	}
}
