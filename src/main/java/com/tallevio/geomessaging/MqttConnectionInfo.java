package com.tallevio.geomessaging;

import java.util.List;

/**
 * Provide basic parameters for establishing a connection
 * to the MQTT server for exchanging messages with other
 * systems using GEOMessaging.
 */
public interface MqttConnectionInfo {
	/**
	 * Both checks take a concrete topic and answer against the topics granted to this client.
	 */
	boolean isSubscribeAllowed(String topic);
	boolean isPublishAllowed(String topic);
	List<String> findStreamsRx(String prefix);
	List<String> findStreamsTx(String prefix);
	MqttLayer.MqttServer getServer();
	
	/**
	 * Returns this client's identifier.
	 * It is required to use this identifier when specifying the MQTT client Id field.
	 * @return
	 */
	String getClientId();
}
