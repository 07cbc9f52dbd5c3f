/*
 * Keeps one secp256r1 ECDSA key pair for the registration client. The constructor loads the pair
 * from two Base64 text files, or generates and saves a new pair when the private key can't be
 * read. getPublicKey then returns the public key's encoding in standard Base64, and sign signs
 * with SHA256withECDSA. App key, name, version and vehicle type are fixed values. The class is
 * declared abstract, so only subclasses can be instantiated.
 */
package com.tallevio.geomessaging.desktop;

import com.normetec.its.common.logs.ILogger;
import com.normetec.its.common.logs.LogFactory;
import com.tallevio.geomessaging.AbstractRegistrationClient;
import com.tallevio.geomessaging.utils.SunSecurityEcWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

/**
 * Basic java implementation of the registration client. Generates and saves keys and provides app name/key/version informations
 */
public abstract class JavaRegistrationClient extends AbstractRegistrationClient {
	private ECPrivateKey privateKey;
	private ECPublicKey publicKey;

	public JavaRegistrationClient(String authUrl, ILogger logger) throws Exception {
		// With the default base name, the keys live in id_ecdsa.prv and id_ecdsa.pub, resolved
		// against the process's working directory.
		this(authUrl, logger, "id_ecdsa");
	}

	/**
	 * @param keyPairFile	base file name of the Java ECDSA keypair (".prv" and ".pub" are appended)
	 */
	public JavaRegistrationClient(String authUrl, ILogger logger, String keyPairFile) throws Exception {
		super(logger);
		String privKeyFileName = keyPairFile+".prv";
		String pubKeyFileName = keyPairFile+".pub";

		setUrl(authUrl);

		final File privFile = new File(privKeyFileName);
		final File pubFile = new File(pubKeyFileName);

		try {
			// try to load the keys
			privateKey = loadPrivateKey(privFile);
			publicKey = loadPublicKey(pubFile);
		} catch(Exception e) {
			logger.error("Unable to load keys", e);
			privateKey = null;
			publicKey = null;
		}
		if(privateKey == null) {
			logger.log("Creating a new keypair");
			KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
			gen.initialize(new ECGenParameterSpec("secp256r1"));
			KeyPair kp = gen.generateKeyPair();
			privateKey = (ECPrivateKey) kp.getPrivate();
			publicKey = (ECPublicKey) kp.getPublic();

			logger.log("Saving keys");
			// FileOutputStream truncates, so an unreadable existing pair is overwritten by the new
			// one.
			saveKey(privFile, privateKey.getEncoded());
			saveKey(pubFile, publicKey.getEncoded());
		} else {
			LogFactory.getLog().log("Keypair loaded");
		}

		// Logs characters 37 to 56 of the Base64 public key as a short identity. The secp256r1
		// X.509 encoding is 91 bytes, or 124 Base64 characters, so the range always exists for
		// keys made here.
		logger.log("Identity = "+ getPublicKey().substring(37, 57));
		logger.log("Public key = "+ getPublicKey());
	}

	/**
	 * Writes the key as a single line of standard Base64 with no line break, which is the form the
	 * loaders read back with one readLine.
	 */
	private void saveKey(File f, byte[] data) throws IOException {
		f.createNewFile();
		String s = Base64.getEncoder().encodeToString(data);
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f)));
		w.write(s);
		w.flush();
		w.close();
	}

	/**
	 * Only the first line is read, so the whole key must sit on one line, as saveKey writes it.
	 */
	private ECPrivateKey loadPrivateKey(File f) throws InvalidKeyException, IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		String s = r.readLine();
		r.close();
		byte[] data = Base64.getDecoder().decode(s);
		return  SunSecurityEcWrapper.loadEcPrivateKey(data);
	}

	private ECPublicKey loadPublicKey(File f) throws InvalidKeyException, IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
		String s = r.readLine();
		r.close();
		byte[] data = Base64.getDecoder().decode(s);
		return  SunSecurityEcWrapper.loadEcPublicKey(data);
	}

	@Override
	public String getPublicKey() {
		byte[] data = publicKey.getEncoded();

		return Base64.getEncoder().encodeToString(data);
	}

	@Override
	public String sign(byte[] bytes) {
		try {
			Signature ecdsaSign = Signature.getInstance("SHA256withECDSA");
			ecdsaSign.initSign(privateKey);
			ecdsaSign.update(bytes);

			return Base64.getEncoder().encodeToString(ecdsaSign.sign());
		} catch (Exception e) {
			// Wraps any signing failure in an unchecked exception that keeps only the message
			// text.
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public byte[] decodeBase64(String token) {
		// Uses the URL-safe alphabet ('-' and '_'), unlike the standard alphabet used for keys and
		// signatures. A token containing '+' or '/' makes this throw IllegalArgumentException.
		return Base64.getUrlDecoder().decode(token);
	}

	@Override
	public String getAppKey() {
		return "appkey";
	}

	@Override
	public String getAppName() {
		return "CMobile";
	}

	@Override
	public String getAppVersion() {
		return "1.0";
	}

	@Override
	public int getVehicleType() {
		return 5;
	}

	@Override
	public boolean ignoreExpiration() {
		return false;
	}
}
