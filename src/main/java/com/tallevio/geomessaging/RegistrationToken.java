/*
 * Builds MQTT connection info from a decoded JWT payload. The constructor turns the endpoint into
 * host, port and SSL flag, converts exp to milliseconds and rejects an expired token. It also
 * sorts each claim into read or write topic filters and RX or TX stream names. The JWT itself
 * becomes the MQTT password and the client id becomes the user name. The permission checks and
 * stream searches afterwards only read these lists.
 */
package com.tallevio.geomessaging;

import com.normetec.its.common.logs.LogFactory;
import com.tallevio.geomessaging.utils.TopicUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class RegistrationToken implements MqttConnectionInfo
{
	/**
	 * Stream names of the form prefix/stream, one per subscribe or publish claim; these lists are
	 * public and can be changed from outside.
	 */
	public final List<String> STREAMS_RX = new ArrayList<String>();
	public final List<String> STREAMS_TX = new ArrayList<String>();
	
	/**
	 * Full prefix/stream/topic filters taken from subscribe claims and checked by
	 * isSubscribeAllowed; the write list is filled the same way from publish claims.
	 */
	private List<String> authorizedTopicsRead = new ArrayList<String>();
	private List<String> authorizedTopicsWrite = new ArrayList<String>();
	private MqttLayer.MqttServer server;
	private String clientId = null;
	private String jwt = null;
	/**
	 * Expiry time in epoch milliseconds, taken from the exp claim in seconds times 1000.
	 */
	private long expiration = 0;
	

	/**
	 * Returns true if the token is expired and should be renewed. Returns false otherwise.
	 */
	public boolean isExpired()
	{
		// Expiration is epoch time of the expiration date in milliseconds
		if ((expiration < System.currentTimeMillis()))
		{
			// A moment exactly equal to expiration still counts as valid; only a strictly earlier
			// expiration is expired.
			return true;
		}
		
		return false;
	}
	
	/**
	 * Creates a new MQTTToken from the payload object, which is assumed to be valid and corresponds to the JWT passed in parameter.
	 * @param payload
	 * @param jwt
	 */
	public RegistrationToken(JSONObject payload, String jwt)
	{
		this.jwt = jwt;
		
		LogFactory.getLog().log("Decoded JWT payload = " + payload.toJSONString());
		
		// endpoint, client-id, exp and claims are required: if one is missing, get returns null
		// and the following toString or iterator call throws.
		String endpoint = payload.get("endpoint").toString();
		boolean ssl = true;
		int port;
		
		/* remove trailing / */
		if (endpoint.endsWith("/"))
			endpoint = endpoint.substring(0,endpoint.length()-1);
		
		int n = endpoint.indexOf("://");
		
		if (n != -1)
		{
			String scheme = endpoint.substring(0, n);
			
			if ("tcp".equals(scheme)) {
				port = 1883;
				ssl = false;
			}
			else if ("ssl".equals(scheme)) {
				port = 8883;
			}
			else {
				throw new RuntimeException("Unknown protocol : " + scheme);
			}
			endpoint = endpoint.substring(n + 3);
		}
		else {
			port = 8883; // default port for ssl protocol
		}
		
		// An explicit port overrides the scheme default: "broker:9000" gives host "broker" and
		// port 9000. A port that is not a number throws NumberFormatException.
		n = endpoint.indexOf(':');
		
		if (n != -1) 
		{
			String host = endpoint.substring(0, n);
			port = Integer.valueOf(endpoint.substring(n + 1));
			
			endpoint = host;
		}
		
		clientId = payload.get("client-id").toString();
		// exp is in seconds; for example 1700000000 becomes 1700000000000 ms.
		expiration = (Long.parseLong(payload.get("exp").toString())*1000l);
		
		if (expiration < System.currentTimeMillis()) {
			throw new RuntimeException("Token is expired");
		}
		
		JSONArray claims =(JSONArray)payload.get("claims");
		Iterator<Object> iterClaims = claims.iterator();
		
		while (iterClaims.hasNext()) 
		{
			JSONObject claim = (JSONObject) iterClaims.next();
			JSONObject resource = (JSONObject)claim.get("resource");
			
			String topic = resource.get("prefix").toString();
			// Example: prefix "p", stream "s" and topic "t" store "p/s/t" as an authorized filter
			// and "p/s" as a stream name.
			String stream = resource.get("prefix").toString() + "/" + resource.get("stream").toString() + "/" + resource.get("topic").toString();
			
			// The action must equal "subscribe" or "publish" exactly; any other claim is logged
			// and skipped.
			if (claim.get("action").toString().equals("subscribe")) {
				authorizedTopicsRead.add(stream);
				STREAMS_RX.add(topic + "/" + resource.get("stream").toString());
			}
			else if (claim.get("action").toString().equals("publish")) {
				authorizedTopicsWrite.add(stream);
				STREAMS_TX.add(topic + "/" + resource.get("stream").toString());
			}
			else {
				LogFactory.getLog().log("Ignoring claim '" + stream + "' : unknown action (" + claim.get("action").toString());
			}
		}
		
		// The broker authenticates with the client id as user name and the complete JWT as
		// password.
		server = new MqttLayer.MqttServer();
		server.hostname = endpoint;
		server.port = port;
		server.username = clientId;
		server.password = jwt;
		server.ssl = ssl;
		
	}

	@Override
	public boolean isSubscribeAllowed(String topic)
	{
		for (String pattern : authorizedTopicsRead) {
			// Each authorized filter is turned into a regex through TopicUtils on every call, and
			// the whole topic must match it.
			if (topic.matches(TopicUtils.buildRegexFromTopicFilter(pattern))) return true;
		}
		return false;
	}

	@Override
	public boolean isPublishAllowed(String topic)
	{
		for (String pattern : authorizedTopicsWrite) {
			if (topic.matches(TopicUtils.buildRegexFromTopicFilter(pattern))) return true;
		}
		return false;
	}
	
	public String getJwt() {
		return jwt;
	}

	@Override
	public List<String> findStreamsRx(String criteria) {
		List<String> res = new ArrayList<>();
		for (String stream : STREAMS_RX) {
			int n = stream.lastIndexOf('/');
			// Compares only the last segment, lower-cased, with criteria: "p/cam" matches "ca",
			// and an empty criteria matches every stream. A criteria with upper-case letters never
			// matches.
			if (stream.substring(n + 1).toLowerCase().startsWith(criteria)) 
			{
				res.add(stream);
			}
		}
		return res;
	}

	@Override
	public List<String> findStreamsTx(String criteria) {
		List<String> res = new ArrayList<>();
		for (String stream : STREAMS_TX) {
			int n = stream.lastIndexOf('/');
			// Same search as findStreamsRx, run over the publish streams.
			if (stream.substring(n + 1).toLowerCase().startsWith(criteria)) 
			{
				res.add(stream);
			}
		}
		return res;
	}

	@Override
	public MqttLayer.MqttServer getServer() {
		return server;
	}

	@Override
	public String getClientId() {
		return clientId;
	}
}
