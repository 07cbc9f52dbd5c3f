/*
 * All KeyStore and generator instances share one static map keyed by alias, so a pair generated
 * under an alias replaces any earlier pair under it and is seen by every KeyStore instance.
 */
package com.tallevio.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's key store, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore and an EC KeyPairGenerator that takes a KeyGenParameterSpec.
 * As on a device, the generator keeps the pair under the spec's alias, with a certificate that
 * gives the public key back. Keys live in memory, for the life of the JVM.
 */
public final class AndroidKeyStoreProvider extends Provider {
	public static final String NAME = "AndroidKeyStore";

	private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

	private static final class Entry {
		final PrivateKey privateKey;
		final Certificate certificate;
		final Date created = new Date();

		Entry(KeyPair pair) {
			privateKey = pair.getPrivate();
			certificate = new PublicKeyCertificate(pair.getPublic());
		}
	}

	/** Registers the provider once in this JVM. */
	public static synchronized void register() {
		if (Security.getProvider(NAME) == null) {
			Security.addProvider(new AndroidKeyStoreProvider());
		}
	}

	private AndroidKeyStoreProvider() {
		super(NAME, "1.0", "In-memory stand-in for the Android key store");
		putService(new Service(this, "KeyStore", NAME, KeyStoreSpiImpl.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new KeyStoreSpiImpl();
			}
		});
		putService(new Service(this, "KeyPairGenerator", "EC", EcGenerator.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new EcGenerator();
			}
		});
	}

	/** A certificate that only carries the public key. */
	private static final class PublicKeyCertificate extends Certificate {
		private final PublicKey publicKey;

		PublicKeyCertificate(PublicKey publicKey) {
			super("X.509");
			this.publicKey = publicKey;
		}

		@Override
		public PublicKey getPublicKey() {
			return publicKey;
		}

		@Override
		public byte[] getEncoded() {
			return publicKey.getEncoded();
		}

		/**
		 * Accepts any key and never throws, unlike the X.509 certificate a real Android key store
		 * returns, whose verify checks the signature and throws when the key does not match.
		 */
		@Override
		public void verify(PublicKey key) {
		}

		@Override
		public void verify(PublicKey key, String sigProvider) {
		}

		@Override
		public String toString() {
			return "PublicKeyCertificate " + publicKey;
		}
	}

	/**
	 * Takes android.security.keystore.KeyGenParameterSpec, read by its getters so that any class
	 * loader's copy of the class will do.
	 */
	public static final class EcGenerator extends KeyPairGeneratorSpi {
		private String alias;
		private AlgorithmParameterSpec curve;

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("initialize with a KeyGenParameterSpec");
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			try {
				alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
				curve = (AlgorithmParameterSpec) params.getClass().getMethod("getAlgorithmParameterSpec").invoke(params);
			} catch (ReflectiveOperationException e) {
				throw new InvalidAlgorithmParameterException("not a KeyGenParameterSpec: " + params, e);
			}
		}

		@Override
		public KeyPair generateKeyPair() {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
				generator.initialize(curve);
				KeyPair pair = generator.generateKeyPair();
				ENTRIES.put(alias, new Entry(pair));
				return pair;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static final class KeyStoreSpiImpl extends KeyStoreSpi {
		@Override
		public Key engineGetKey(String alias, char[] password) {
			Entry entry = ENTRIES.get(alias);
			return entry == null ? null : entry.privateKey;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Entry entry = ENTRIES.get(alias);
			return entry == null ? null : new Certificate[] { entry.certificate };
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			Entry entry = ENTRIES.get(alias);
			return entry == null ? null : entry.certificate;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			Entry entry = ENTRIES.get(alias);
			return entry == null ? null : entry.created;
		}

		/**
		 * Importing a key always throws here, unlike the Android key store, which accepts a
		 * private key imported with its certificate chain.
		 */
		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("keys are made by the KeyPairGenerator");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("keys are made by the KeyPairGenerator");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("keys are made by the KeyPairGenerator");
		}

		@Override
		public void engineDeleteEntry(String alias) {
			ENTRIES.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(ENTRIES.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return ENTRIES.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return ENTRIES.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return ENTRIES.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
				if (entry.getValue().certificate.equals(cert))
					return entry.getKey();
			}
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("the key store is kept in memory");
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) throws NoSuchAlgorithmException {
		}
	}
}
