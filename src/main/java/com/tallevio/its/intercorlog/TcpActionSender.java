/*
 * Sends JSON-RPC-style requests to a server over a TcpLayer connection and pulls encoded logs
 * back. Two threads share one bounded queue. This instance, started in the constructor, sends the
 * queue head and removes it only after a matching reply. A second thread queues a getEncodedLogs
 * request every 10 seconds. sendAction and push add serialized actions to the same queue from any
 * caller thread. Log replies are hex-decoded and passed to the ILogReceiver, and close stops both
 * threads and the connection.
 */
package com.tallevio.its.intercorlog;

import com.normetec.its.common.ldmprovider.TcpLayer;
import com.normetec.its.common.logs.ILogger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallevio.its.intercorlog.action.CamAction;
import com.tallevio.its.intercorlog.action.DenmAction;
import com.tallevio.its.intercorlog.action.IviAction;
import com.tallevio.its.intercorlog.action.PoiAction;
import com.tallevio.its.intercorlog.action.TlmAction;

import java.util.LinkedList;

public class TcpActionSender extends Thread implements IActionSender {

	/**
	 * Milliseconds to pause after a failed request before the same queue head is tried again.
	 */
	public static final int RETRY_INTERVAL = 1000;

	public static final int LOG_CHECK_INTERVAL = 10000;

	/** Remember this amounts of actions. When full, oldest elements will be removed */
	public static final int MAX_STORAGE_COUNT = 20;

	public static final int API_PORT = 5458;

	private TcpLayer tcp;
	private ILogReceiver listener;

	private Thread retreiveThread = null;

	protected ILogger logger;

	private Gson gson;
	private JsonParser parser;
	/**
	 * Shared by the producers and the sender thread, and also the monitor used for wait and
	 * notify, so every access is synchronized on it.
	 */
	private final LinkedList<JsonObject> buffer = new LinkedList<JsonObject>();
	
	/** id of the action pushed to the server. Starts at 0 for each instance */
	private int internalId;
	
	private boolean cancelled = false;

	public TcpActionSender(String addr, int port, ILogReceiver listener, ILogger logger) {		
		this.tcp = new TcpLayer(addr, port, logger);

		this.listener = listener;
		this.logger = logger;

		gson = ActionGsonBuilder.create();
		parser = new JsonParser();
		
		// The sender thread starts only after tcp, gson, parser and the queue are assigned, since
		// run uses them immediately.
		start();
		
		// Log retriever
		retreiveThread = new Thread() {
			@Override
			public void run() {
				
				// An interrupt is only logged, so this loop ends solely once close has set
				// cancelled.
				while(!cancelled) { // If not cancelled
					
					try {
						requestEncodedLogs();
						
						// Retry in ~10seconds 
						Thread.sleep(LOG_CHECK_INTERVAL);
					
					} catch (InterruptedException e) {
						logger.log("Log retreiveThread interrupted");
					}
				}
			}
		} ;
		retreiveThread.start();
	}
	
	/**
	 * Request logs from the server.
	 */
	public void requestEncodedLogs() {
		
		synchronized(buffer) {
			
			JsonObject jsonObject = new JsonObject();
			// En appel TCP, method peut être utilisé pour la commande
			jsonObject.addProperty("method", "getEncodedLogs");
			// Ids come from one counter under the queue lock (0, 1, 2, ...), so each queued
			// request has a distinct id to match against its reply.
			jsonObject.addProperty("id", nextInternalId());
	
			JsonObject params = new JsonObject();
			jsonObject.add("params", params);
	
			buffer.add(jsonObject);
			
			// vérifie qu'on n'est pas au dessus de la limite
			while(buffer.size() > MAX_STORAGE_COUNT) {
				logger.log("Removing action, MAX_STORAGE_COUNT reached");

				// Remove the first
				buffer.removeFirst();
			}
			
			// and notify sender Thread
			buffer.notify();
		}
	}
	
	/**
	 * Pushes an action to be processed by the server.
	 */
	public void push(JsonObject params, String command) {
		
		synchronized(buffer) {
			JsonObject jsonObject = new JsonObject();
			// En appel TCP, method peut être utilisé pour la commande
			jsonObject.addProperty("method", command);
			jsonObject.addProperty("id", nextInternalId());
	
			jsonObject.add("params", params);
	
			buffer.add(jsonObject);
			
			while(buffer.size() > MAX_STORAGE_COUNT) {
				logger.log("Removing action, MAX_STORAGE_COUNT reached");

				// Remove the first
				buffer.removeFirst();
			}
			
			// and notify sender Thread
			buffer.notify();
		}
	}
	
	public void run() {
				
		while(!cancelled) { // If not cancelled
			
			try {
				JsonObject jsonObject = null;

				// The head is only peeked, not removed, so a request that fails stays first and is
				// resent after RETRY_INTERVAL.
				synchronized(buffer) {
					if(!buffer.isEmpty()) {
						jsonObject = buffer.getFirst();
					}
				}

				if(jsonObject != null) {

					try {
						long t = System.currentTimeMillis();
						// The blocking network call runs outside the lock, so producers can keep
						// queuing while a request is in flight.
						String response = tcp.request(jsonObject.toString());
						
						// Parse response to assert ID and status code.
						JsonObject responseParsed = parser.parse(response).getAsJsonObject();
			
						// A reply whose id differs from the request's is treated as a failure and
						// leads to a retry.
						if(jsonObject.get("id").getAsLong() != responseParsed.get("id").getAsLong()) {
							throw new RuntimeException("ReponseID and RequestID are different");
						}
						
						if(responseParsed.has("error")) {
							JsonObject jsonobjectError = responseParsed.get("error").getAsJsonObject();
							if(jsonobjectError.has("message")) {
								throw new RuntimeException("JsonRpcError : " + jsonobjectError.get("message").getAsString());
							} else {
								throw new RuntimeException("Unknown error");
							}
						}
						if(responseParsed.has("result")) {
							final JsonElement experimentResult = responseParsed.get("result");
							if(experimentResult.isJsonObject()) {
								final JsonObject obj = experimentResult.getAsJsonObject();
								if(obj.has("logs")) {
									// Logs received
									final String encodedLogs = obj.get("logs").getAsString();
									final byte[] converted = stringToBytes(encodedLogs);
									
									if(listener != null) {
										listener.onLogFileGenerated(converted);
									}

									logger.log("Logs received, requesting next logs");
									// Queues the next log request at once, so pending logs are
									// drained back to back instead of every 10 seconds.
									requestEncodedLogs();
								}
							}
						}

						long elapsed = System.currentTimeMillis() - t;
						logger.log("LogAction sent in " + elapsed + " ms");

						// Removal happens only after a fully handled reply; remove is used rather
						// than removeFirst because the head may have changed meanwhile.
						synchronized(buffer) {
							buffer.remove(jsonObject);
						}

					} catch (Exception e) {
						logger.error("Unable to send LogAction", e);
						// An interrupt during this pause propagates to the outer catch and is
						// logged there.
						Thread.sleep(RETRY_INTERVAL);
					}
				}

				synchronized(buffer) {
					// Waits only when nothing was taken this round and the queue is still empty;
					// otherwise the loop continues immediately to the next entry.
					if(jsonObject == null && buffer.isEmpty()) {
						// Nothing to send, wait for lock notification
						buffer.wait();
					}
				}
			} catch(InterruptedException e) {
				logger.log("LogAction SenderThread interrupted");
			}
		}
		logger.log("LogAction SenderThread finished");
	}
	
	/**
	 * Cancel thread and underlying TCP connection
	 */
	public void close() {
		// The flag is set before the interrupts, so both loops see it once they wake and stop.
		cancelled = true;
		
		if(retreiveThread != null) {
			retreiveThread.interrupt();
		}
		this.interrupt();
		
		tcp.close();
	}

	@Override
	public void sendAction(TlmAction action) {
		// The method name tells the server the action type; the other overloads differ only in
		// this name.
		push(gson.toJsonTree(action).getAsJsonObject(), "notifyTlmAction");
	}

	@Override
	public void sendAction(DenmAction action) {
		push(gson.toJsonTree(action).getAsJsonObject(), "notifyDenmAction");
	}

	@Override
	public void sendAction(IviAction action) {
		push(gson.toJsonTree(action).getAsJsonObject(), "notifyIviAction");
	}

	@Override
	public void sendAction(CamAction action) {
		push(gson.toJsonTree(action).getAsJsonObject(), "notifyCamAction");
	}

	@Override
	public void sendAction(PoiAction action) {
		push(gson.toJsonTree(action).getAsJsonObject(), "notifyPoiAction");
	}
	
	/**
	 * Not synchronized itself; both callers hold the queue lock, which keeps the increments from
	 * racing.
	 */
	private long nextInternalId() { return this.internalId++; }

	// Decodes a hexadecimal string into bytes
	private byte[] stringToBytes(String hex) {
		// Each pair of hex digits becomes one byte: "0aff" gives (0<<4)+10 = 10 and (15<<4)+15 =
		// 255, stored as the bytes 10 and -1.
		int len = hex.length();
		byte[] data = new byte[len / 2];
		for(int i = 0; i < len; i+=2) {
			data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
					+ Character.digit(hex.charAt(i+1), 16));
		}
		return data;
	}

}
