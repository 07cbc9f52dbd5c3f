package com.tallevio.geomessaging;

/**
 * Typical use: call reloadInfo when shouldReloadInfo is true, then call getInfo, which may block
 * on the network.
 */
public interface MqttConnectionInfoProvider {
	/**
	 * Indicates whether the info should be reloaded now.
	 * This gives an opportunity to refresh the credentials/topics before even connecting
	 * to the MQTT server in order to avoid the authentication error.
	 * 
	 * @return
	 */ 
	public boolean shouldReloadInfo();

	/**
	 * Reload information about credentials/topics (eg. ask for a new token to the Geomessaging API)
	 */
	public void reloadInfo();
	
	/**
	 * Returns the current MQTT connection information.
	 * If connection information is not ready yet, this method can be allowed to create it,
	 * which can be slow or blocking for some time (eg. network call to obtain a new token).
	 * 
	 * @return
	 */
	public MqttConnectionInfo getInfo();
}
