/*
 * Wraps a Paho MqttClient: the constructor builds the broker URL and connect options from an
 * MqttServer and connects at once, recording a failure in the status instead of throwing it. Paho
 * then calls back into this object on connect, loss and message arrival, and each event is passed
 * on to the registered MqttListeners while the listener list is locked. The set of subscribed
 * topics is held in topics under TOPICS_MTX. replaceTopics compares it with a wanted set and
 * subscribes or unsubscribes the difference, and a reconnect empties it so that the next
 * replaceTopics subscribes to everything again.
 */
package com.tallevio.geomessaging;

import com.normetec.its.common.logs.ILogger;
import com.normetec.its.common.logs.LogFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttLayer implements MqttCallbackExtended
{
	/**
	 * Lock guarding topics, shared by replaceTopics and connectComplete so that a reconnect's
	 * clear cannot run in the middle of a comparison.
	 */
	private static final String TOPICS_MTX = new String("iuypqo");
	
	/**
	 * These methods are called from this layer's Paho callbacks while the listener list is locked,
	 * so addListener and removeListener on other threads wait until a callback returns.
	 */
	public static interface MqttListener
	{
		public void onMessageReceived(String topic, MqttMessage msg);
		public void onConnectionComplete(boolean reconnected);
		public void onConnectionLost();
	}
	
	public static enum MqttStatus {
		NOT_INITIALIZED,
		OK,
		CONFIGURATION_ERROR,
		AUTHENTICATION_ERROR,
		COMMUNICATION_ERROR,
		
	}
	private ILogger logger = null;
	private MqttClient client = null;
	private MqttConnectOptions options = null;
	/**
	 * Becomes OK in connectComplete and COMMUNICATION_ERROR on a failed connect or in
	 * connectionLost. It becomes AUTHENTICATION_ERROR only when the broker rejects the credentials
	 * during construction.
	 */
	private MqttStatus status = MqttStatus.NOT_INITIALIZED;
	
	/**
	 * Topics this layer considers subscribed; it is emptied on reconnect because the session is
	 * clean.
	 */
	private List<String> topics = new LinkedList<String>();
	
	private List<MqttListener> listeners = new ArrayList<MqttListener>();
	
	/**
	 * Listener that only logs; onMessageReceived writes the payload as uppercase hex, so bytes
	 * 0x0A and 0xFF give "0AFF".
	 */
	public static class DummyMqttListener implements MqttListener
	{
		private ILogger logger;
		
		public DummyMqttListener(ILogger logger)
		{
			this.logger = logger;
			if (logger == null)
				this.logger = LogFactory.getSilentLog();
		}

		@Override
		public void onMessageReceived(String topic, MqttMessage msg) {
			byte[] payload = msg.getPayload();
			String hex = "";
			
			for (byte b : payload) 
			{
				hex+=String.format("%02X", b);
			}
			logger.log("Message received on (" + topic + ") : " + hex);
		}

		@Override
		public void onConnectionComplete(boolean reconnected) {
			logger.log("Connection complete");
		}

		@Override
		public void onConnectionLost() {
			logger.log("Connection lost");
		}
	}
	
	public static class MqttServer
	{
		public String hostname;
		public int port;
		public String username;
		public String password;
		public String sslCACert;
		public boolean ssl;
	}
	
	/**
	 * Volatile because Paho callback threads write it and isConnected reads it from any thread.
	 */
	private volatile boolean connected = false;


	private String url;
	
	/** Creates the MQTT layer and immediately initializes the connection and connects using the given parameters. */
	public MqttLayer(MqttServer server, String clientId, ILogger logger)
	{
		if (logger == null)
		{
			logger= LogFactory.getSilentLog();
		}

		this.logger=logger;
		
		this.logger.log("Creating MQTTLayer with parameters : " + "hostname=" + server.hostname + ", " +
				"port=" + server.port + ", " +
				"ssl=" + server.ssl + ", " +
				"username=" + server.username + ", " +
				"clientId=" + clientId);
		
		StringBuilder url=new StringBuilder();
		url.append(server.ssl?"ssl://":"tcp://").append(server.hostname).append(":").append(server.port);
		this.url=url.toString();
		
		options = new MqttConnectOptions();
		// A clean session makes the broker drop all subscriptions on each new connection, which is
		// why connectComplete clears topics on a reconnect.
		options.setCleanSession(true);
		options.setAutomaticReconnect(true);
		options.setMaxReconnectDelay(5000); // max delay between retries
		options.setUserName(server.username);
		options.setPassword(server.password.toCharArray());
		options.setConnectionTimeout(10); // timeout seconds
		options.setKeepAliveInterval(30); // seconds
		
		// With ssl set, the JVM's default SSL socket factory is used.
		if (server.ssl) {
			options.setSocketFactory(SSLSocketFactory.getDefault());
		}
		
		try {
			client = new MqttClient(url.toString(), clientId,new MemoryPersistence());
			client.setCallback(this);
		}
		catch (MqttException e) {
			this.logger.error("Cannot create MQTT client", e);
			throw new RuntimeException("Cannot create MQTT client", e);
		}

		// A failed first connect is not rethrown: the object is still built, and callers must
		// check getStatus or isConnected.
		try {
			client.connect(options);
		}
		catch (MqttSecurityException e) {
			this.logger.error("MQTT server rejected credentials", e);
			status=MqttStatus.AUTHENTICATION_ERROR;

		}
		catch (MqttException e) {
			this.logger.error("Cannot connect MQTT client", e);
			status=MqttStatus.COMMUNICATION_ERROR;
		}
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public void disconnect()
	{
		try
		{
			// Allows up to 1000 ms for in-flight work and 1000 ms for the disconnect itself.
			// close(true) then releases the client, and any failure is only logged.
			client.disconnectForcibly(1000,1000);
			client.close(true);
			logger.log("MQTT closed");
		}
		catch(Exception e) 
		{
			logger.error("Cannot disconnect MQTT client", e);
		}
	}
	
	public void publish(String topic, MqttMessage message)
	{
		try 
		{
			client.publish(topic,message);
		}
		catch (Exception e) 
		{
			// Every publish failure reaches the caller as an unchecked RuntimeException wrapping
			// the Paho error.
			throw new RuntimeException("Cannot publish",e);
		}
	}
	
	/**
	 * Copies the list into a HashSet so duplicates collapse and the caller's list is left
	 * unchanged by the Set overload.
	 */
	public boolean replaceTopics(List<String> newTopics) 
	{
		Set<String> newSet = new HashSet<>();
		for (String topic : newTopics) {
			newSet.add(topic);
		}
		return replaceTopics(newSet);
	}
	
	
	/**
	 * Compares the wanted set with topics: topics already held are removed from newTopics, so the
	 * argument is modified. Dropped topics are unsubscribed and the rest are subscribed. Example:
	 * with topics {a,b} and newTopics {b,c}, a is unsubscribed and c is subscribed.
	 */
	public boolean replaceTopics(Set<String> newTopics) 
	{
		
		try 
		{
			List<String> toUnsubscribe=new ArrayList<String>();
			List<String> toSubscribe=new ArrayList<String>();
			
			synchronized (TOPICS_MTX) 
			{
				Iterator<String> iter = topics.iterator();
				while (iter.hasNext()) 
				{
					String topic = iter.next();
					if (newTopics.contains(topic)) 
					{
						//If topic still present in the new topics, then we keep it so we remove it from newTopics
						newTopics.remove(topic);
					}
					else 
					{
						//If the current topic is not in the new topics set, remove it
						iter.remove();
						//So it can be removed from server
						toUnsubscribe.add(topic);
					}
				}
				
				for (String newTopic : newTopics) {
					//All remaining topics are new so we add them to the topic list and mark them to be added
					topics.add(newTopic);
					toSubscribe.add(newTopic);
				}
			}

			
			// The broker calls run after the lock is released, so slow network calls do not hold
			// up connectComplete.
			for (String topic : toUnsubscribe) {
				client.unsubscribe(topic);
			}
			
			for (String topic : toSubscribe) {
				client.subscribe(topic);
			}
				
			return true;
		}
		catch (MqttException e) {
			logger.error("Unable to replace topics", e);
		}
		return false;
	}
	
	@Override
	public void connectionLost(Throwable cause) 
	{
		// Cleared before the listeners run, so a listener already sees isConnected return false.
		connected=false;
		logger.error("Connection lost !", cause);
		status=MqttStatus.COMMUNICATION_ERROR;
		
		synchronized (listeners) {					
			for (MqttListener listener : listeners) {
				listener.onConnectionLost();
			}
		}
	}
	@Override
	public void deliveryComplete(IMqttDeliveryToken token) 
	{		
	}

	@Override
	public void messageArrived(String topic, MqttMessage msg) throws Exception 
	{			
		byte[] payload = msg.getPayload();
		String hex = "";
		
		for (byte b : payload) 
		{
			hex+=String.format("%02X", b);
		}
		
		// Logs the payload as hex before handing the message to each listener in the order they
		// were added.
		logger.log("Message received on (" + topic + ") : " + hex);
		
		synchronized (listeners) {					
			for (MqttListener listener : listeners) {
				listener.onMessageReceived(topic, msg);
			}
		}
	}
	
	public void addListener(MqttListener listener)
	{
		synchronized (listeners) {			
			this.listeners.add(listener);
		}
	}
	
	public void removeListener(MqttListener listener)
	{
		synchronized (listeners) {			
			this.listeners.remove(listener);
		}
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI)
	{
		if (reconnect)
			logger.log("MQTT Re-Connected !");
		else
			logger.log("MQTT Connected !");
		
		// On a first connect topics is kept. On a reconnect the clean session has already dropped
		// every subscription, so clearing topics makes the next replaceTopics subscribe every
		// wanted topic.
		if (reconnect) {
			//Clearing the topics that means all topics will be re-subscribed.
			synchronized (TOPICS_MTX) {
				logger.log("Clearing topics to force re-subscribe");
				this.topics.clear();
			}
		}


		synchronized (listeners) {					
			for (MqttListener listener : listeners) {
				listener.onConnectionComplete(reconnect);
			}
		}
		
		// Set only after the listeners return, so isConnected is still false inside
		// onConnectionComplete.
		connected=true;
		status=MqttStatus.OK;
	}
	
	
	public MqttStatus getStatus()
	{
		return status;
	}
	
	public static MqttListener createDummyListener(ILogger logger)
	{
		return new DummyMqttListener(logger);
	}

}
