/*
 * Builds registration payloads of the kind a JWT carries and checks what RegistrationToken derives
 * from them: the broker's host, port, TLS flag and credentials, and which topics may be subscribed
 * to or published on. A token with a past expiry or a scheme other than tcp or ssl throws at
 * construction. The last test turns MQTT topic filters into regular expressions with TopicUtils.
 */
package com.tallevio.geomessaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.tallevio.geomessaging.utils.TopicUtils;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class RegistrationTokenTest {

	/**
	 * Each claim grants one action on one stream, with prefix its and topic #.
	 */
	private static JSONObject claim(String action, String stream) {
		JSONObject resource = new JSONObject();
		resource.put("prefix", "its");
		resource.put("stream", stream);
		resource.put("topic", "#");
		JSONObject claim = new JSONObject();
		claim.put("action", action);
		claim.put("resource", resource);
		return claim;
	}

	private static JSONObject payload(String endpoint, long exp) {
		JSONObject payload = new JSONObject();
		payload.put("endpoint", endpoint);
		payload.put("client-id", "client-1");
		payload.put("exp", exp);
		JSONArray claims = new JSONArray();
		claims.add(claim("subscribe", "denm"));
		claims.add(claim("subscribe", "spat"));
		claims.add(claim("publish", "cam"));
		// An action that is neither subscribe nor publish, so ivi appears in no stream list and in
		// no permission.
		claims.add(claim("delete", "ivi"));
		payload.put("claims", claims);
		return payload;
	}

	@Test
	public void claimsGiveServerAndTopics() {
		// Expiry in seconds, one hour ahead, so the token is valid when built.
		long exp = System.currentTimeMillis() / 1000 + 3600;
		RegistrationToken token = new RegistrationToken(payload("tcp://127.0.0.1:1884/", exp), "the.jwt");

		assertEquals("127.0.0.1", token.getServer().hostname);
		assertEquals(1884, token.getServer().port);
		assertFalse(token.getServer().ssl);
		assertEquals("client-1", token.getServer().username);
		// The client-id becomes the MQTT username and the raw JWT string the password.
		assertEquals("the.jwt", token.getServer().password);
		assertFalse(token.isExpired());

		assertEquals(Arrays.asList("its/denm"), token.findStreamsRx("denm"));
		assertEquals(Arrays.asList("its/cam"), token.findStreamsTx("cam"));
		assertTrue(token.findStreamsRx("ivi").isEmpty());

		assertTrue(token.isSubscribeAllowed("its/denm/1/2/0/3/42"));
		assertFalse(token.isSubscribeAllowed("its/cam/1/2/0/3/42"));
		assertTrue(token.isPublishAllowed("its/cam/1/2/0/3/42"));
		assertFalse(token.isPublishAllowed("its/ivi/1/2/0/3/42"));

		RegistrationToken ssl = new RegistrationToken(payload("ssl://broker", exp), "jwt");
		// With no port in the ssl endpoint, 8883, the usual MQTT port over TLS, is chosen.
		assertEquals(8883, ssl.getServer().port);
		assertTrue(ssl.getServer().ssl);
	}

	@Test
	public void expiredOrUnknownSchemeIsRejected() {
		long past = System.currentTimeMillis() / 1000 - 10;
		// Ten seconds in the past is enough to be refused in the constructor.
		assertThrows(RuntimeException.class, () -> new RegistrationToken(payload("tcp://host", past), "jwt"));
		long exp = System.currentTimeMillis() / 1000 + 3600;
		assertThrows(RuntimeException.class, () -> new RegistrationToken(payload("ws://host", exp), "jwt"));
	}

	@Test
	public void topicFilterMatchesQuadTreeLevels() {
		String plus = TopicUtils.buildRegexFromTopicFilter("its/denm/+/+/+");
		// quadtree digits, then any station id
		assertTrue("its/denm/1/2/42".matches(plus));
		// A second level of 4 fails where 2 passes, so these levels accept only some digits.
		assertFalse("its/denm/1/4/42".matches(plus));
		// Two levels after denm where the filter asks for three.
		assertFalse("its/denm/1/42".matches(plus));
		// wildcards apart
		String apart = TopicUtils.buildRegexFromTopicFilter("its/+/denm/+/42");
		assertTrue("its/1/denm/2/42".matches(apart));
		assertFalse("its/1/denm/42".matches(apart));

		String hash = TopicUtils.buildRegexFromTopicFilter("its/denm/#");
		assertTrue("its/denm/0/1/2/3/77".matches(hash));
		// # also matches a single level after denm, unlike the + filter above.
		assertTrue("its/denm/77".matches(hash));
		assertFalse("its/cam/0/77".matches(hash));
	}
}
