/*
 * Turns encoded EC key bytes into key objects by reflectively calling the byte-array constructors
 * of the JDK-internal sun.security.ec classes. Any failure, including a missing class or malformed
 * bytes, is logged and returned as null rather than thrown, so callers must check for null.
 */
package com.tallevio.geomessaging.utils;

import com.normetec.its.common.logs.LogFactory;

import java.lang.reflect.Constructor;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

public class SunSecurityEcWrapper {

	public static ECPublicKey loadEcPublicKey(byte[] key) {
		try {
			Class<?> cpkey = Class.forName("sun.security.ec.ECPublicKeyImpl");
			Constructor<?> cpk = cpkey.getDeclaredConstructor(new Class<?>[] {byte[].class});
			cpk.setAccessible(true);
			// Expects the X.509 form that ECPublicKey.getEncoded produces.
			return (ECPublicKey) cpk.newInstance(new Object[] {key});
		} catch (Exception e) {
			LogFactory.getLog().error("Cannot create public key", e);
			return null;
		}
	}

	public static ECPrivateKey loadEcPrivateKey(byte[] key) {
		try {
			Class<?> cpkey = Class.forName("sun.security.ec.ECPrivateKeyImpl");
			Constructor<?> cpk = cpkey.getDeclaredConstructor(new Class<?>[] {byte[].class});
			cpk.setAccessible(true);
			// Expects the PKCS#8 form that ECPrivateKey.getEncoded produces.
			return (ECPrivateKey) cpk.newInstance(new Object[] {key});
		} catch (Exception e) {
			LogFactory.getLog().error("Cannot create private key", e);
			return null;
		}
	}
}
