/*
 * Keeps one EC key pair under the alias "identity" in the Android Keystore and uses it to identify
 * this device and sign data. createKeyPairIfNotExists must run first; getPublicKeyBase64 and sign
 * read the same entry afterwards and throw RuntimeException when it is absent. Every method opens
 * and loads the keystore itself, so no state is held between calls.
 */
package com.tallevio.cmobile.utils;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.normetec.its.common.logs.LogFactory;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class KeyStoreManager {

    /**
     * Returns the stored public key when both the private key and its certificate exist; otherwise
     * generates a new P-256 key and returns its public half. On any failure the entry is deleted
     * before the RuntimeException is thrown, so the next call starts from an empty alias.
     */
    public static ECPublicKey createKeyPairIfNotExists(Context applicationContext) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // An Android Keystore must be loaded, with a null parameter, before any lookup.
            ks.load(null);

            PrivateKey privateKey = (PrivateKey) ks.getKey("identity", null);
            if (privateKey != null && ks.getCertificate("identity") != null) {
                return (ECPublicKey) ks.getCertificate("identity").getPublicKey();
            }

            // Check if public key Base64 representation contains special characters, in order
            // to build a valid identity
            boolean valid;
            ECPublicKey publicKey;
            do {
                KeyPairGenerator keyPairGenerator;
                // API 23 and later use KeyGenParameterSpec, limited to signing and verifying with
                // SHA-256; older releases use KeyPairGeneratorSpec, which needs the context and an
                // explicit self-signed certificate subject, serial and validity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    keyPairGenerator = KeyPairGenerator.getInstance("EC",
                            "AndroidKeyStore");

                    keyPairGenerator.initialize(
                            new KeyGenParameterSpec.Builder(
                                    "identity",
                                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                                    .setDigests(KeyProperties.DIGEST_SHA256)
                                    .build());
                } else {
                    keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,
                            "AndroidKeyStore");
                    keyPairGenerator.initialize(
                            new KeyPairGeneratorSpec.Builder(applicationContext)
                                    .setKeyType("EC")
                                    .setSubject(new X500Principal("CN=cmobile, O=TalleVio C=FR"))
                                    .setKeySize(256)
                                    .setSerialNumber(BigInteger.ONE)
                                    .setAlias("identity")
                                    .setStartDate(new Date())
                                    .setEndDate(new Date(new Date().getTime() + 10L * 365 * 24 * 3600 * 1000))
                                    .build());
                }

                KeyPair keyPair = keyPairGenerator.generateKeyPair();
                publicKey = (ECPublicKey) keyPair.getPublic();

                String base64PublicKey = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
                // Characters 37 to 56 of the Base64 public key form the twenty-character identity;
                // keys are regenerated under the same alias until that slice holds no '/' or '+'.
                String identity = base64PublicKey.substring(37, 57);
                LogFactory.getLog().log("Generated identity = " + identity);

                valid = !(identity.contains("/") || identity.contains("+"));
            } while (!valid);

            LogFactory.getLog().log("Key pair created");
            return publicKey;
        } catch (Exception e) {
            removeKeyPair();
            throw new RuntimeException("Unable to generate KeyPair (" + e.getClass().getSimpleName() + ")", e);
        }
    }

    /**
     * Logs and returns false, rather than throwing, when the entry cannot be deleted.
     */
    public static boolean removeKeyPair() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry("identity");
            return true;
        } catch (Exception e) {
            LogFactory.getLog().error("Unable to remove KeyPair(" + e.getClass().getSimpleName() + ")", e);
            return false;
        }
    }

    /**
     * Returns the X.509-encoded public key as single-line Base64; without a certificate
     * getCertificate returns null, which ends in RuntimeException.
     */
    public static String getPublicKeyBase64() {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            Certificate ecKeyPair = ks.getCertificate("identity");
            PublicKey publicKey = ecKeyPair.getPublicKey();
            return Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            LogFactory.getLog().error("Cannot retrieve public key", e);
            throw new RuntimeException("Cannot retrieve public key");
        }
    }

    /**
     * Signs with SHA256withECDSA using the identity private key and returns the signature as
     * single-line Base64; a missing key or any other failure is logged and rethrown as
     * RuntimeException.
     */
    public static String sign(byte[] bytes) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            PrivateKey privateKey = (PrivateKey) ks.getKey("identity", null);
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
            signature.update(bytes);
            byte[] sign = signature.sign();
            return Base64.encodeToString(sign, Base64.NO_WRAP);
        } catch (Exception e) {
            LogFactory.getLog().error("Cannot sign bytes", e);
            throw new RuntimeException("Cannot sign bytes");
        }
    }
}
