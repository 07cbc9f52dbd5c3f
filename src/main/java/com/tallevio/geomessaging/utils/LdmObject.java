package com.tallevio.geomessaging.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The expiration field holds an absolute epoch time in milliseconds. The value 0 (NOT_EXPIRABLE)
 * means the object never expires.
 */
public class LdmObject<T> {
	private T object;

	private long expiration = NOT_EXPIRABLE;

	public static final long NOT_EXPIRABLE = 0;

	public LdmObject(T object) {
		this.object = object;
	}

	public LdmObject(T object, long ttlInMs) {
		this.object = object;
		// A ttl of zero or less makes the object invalid at once. For example, a ttl of 5000 at
		// t=1000 gives an expiration of 6000.
		expiration = System.currentTimeMillis() + ttlInMs;
	}

	public T object() {
		return object;
	}

	/**
	 * This method checks the object validity.
	 * Returns true if the object is locally known NOT_EXPIRABLE, or it has a non-expired TTL value.
	 */
	public boolean isValid() {
		return expiration == NOT_EXPIRABLE || expiration > System.currentTimeMillis();
	}

	/**
	 * The method sets an expiration date (UNIX time format) from the current time in millis
	 *
	 * @param ttlInMs
	 */
	public void expiresFromNow(long ttlInMs) {
		expiration = System.currentTimeMillis() + ttlInMs;
	}

	public void expiresAt(long unixTime) {
		// Passing 0 makes the object permanent, not expired.
		expiration = unixTime;
	}

	public void clearExpiration() {
		expiration = NOT_EXPIRABLE;
	}

	// STATIC UTILITIES

	public static <T> List<T> toObjectList(Collection<LdmObject<T>> list) {
		// Expired entries are skipped. The result may be shorter than the input, and the input is
		// left unchanged.
		List<T> result = new ArrayList<T>(list.size());
		for(LdmObject<T> o : list) {
			if(!o.isValid()) continue;
			result.add(o.object());
		}
		return result;
	}

	public static <T> void makeExpire(List<LdmObject<T>> list, long ttlInMs) {
		// All entries share one deadline computed once, so they expire together.
		long expiration = System.currentTimeMillis() + ttlInMs;
		for(LdmObject<T> o : list) {
			o.expiresAt(expiration);
		}
	}

	public static <K, T> void makeExpire(Map<K, LdmObject<T>> map, long ttlInMs) {
		long expiration = System.currentTimeMillis() + ttlInMs;
		for(java.util.Map.Entry<K, LdmObject<T>> e : map.entrySet()) {
			e.getValue().expiresAt(expiration);
		}
	}
}
