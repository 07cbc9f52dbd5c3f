package com.tallevio.cmobile.backend.geomessaging;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.logs.ILogger;
import com.normetec.its.common.logs.LogFactory;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.ui.preferences.PreferenceUtils;
import com.tallevio.cmobile.utils.KeyStoreManager;
import com.tallevio.geomessaging.AbstractRegistrationClient;

/**
 * Client d'enregistrement
 */
public class AndroidRegistrationClient extends AbstractRegistrationClient {
    private String appName;
    private Context context;

    public AndroidRegistrationClient(Context context, ILogger logger) {
        super(logger);
        this.appName = context.getString(R.string.app_name);
        this.context = context;
        storeIdentity();
    }

    /**
     * Creates the key pair if there is none, and stores the client id made from it.
     */
    private void storeIdentity() {
        // Creates the key pair on first use. Any failure is logged and rethrown, so construction
        // fails when no identity can be made.
        try {
            // Clé publique encodée
            String publicKeyBase64 = Base64.encodeToString(KeyStoreManager.createKeyPairIfNotExists(context).getEncoded(), Base64.NO_WRAP);
            LogFactory.getLog().log("Public key = " + publicKeyBase64);
            // Identifiant : 20 caractères de la clé publique encodée
            String clientId = publicKeyBase64.substring(37, 57);
            // Characters 37 to 56 of the encoded key become the client ID. An encoded key shorter
            // than 57 characters throws StringIndexOutOfBoundsException here.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(PreferenceUtils.CLIENT_ID, clientId)
                    .apply();
        } catch (Exception e) {
            LogFactory.getLog().error("Unable to generate identity", e);
            throw e;
        }
    }

    @Override
    public boolean ignoreExpiration() {
        // Read from preferences on each call, so a settings change applies without recreating the
        // client.
        return PreferenceUtils.getBoolean(context, "ignore_token_expiration");
    }

    @Override
    public String getPublicKey() {
        // An identity deleted in the settings is made again by the next registration.
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains(PreferenceUtils.CLIENT_ID))
            storeIdentity();
        return KeyStoreManager.getPublicKeyBase64();
    }

    @Override
    public String sign(byte[] data) {
        return KeyStoreManager.sign(data);
    }

    @Override
    public byte[] decodeBase64(String value) {
        // Token parts use the URL-safe alphabet; NO_WRAP, as for the public key above, has no line
        // breaks.
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getCountryCode() {
        return RegionManager.getCountryCodeParameter();
    }

    @Override
    public String getRegion() {
        return RegionManager.getRegionParameter();
    }

    @Override
    public int getVehicleType() {
        // Always declares the vehicle as a passenger car.
        return EtsiTypes.StationType.passengerCar.getValue();
    }

    @Override
    public String getAppKey() {
        return "YOUR_APP_KEY";
    }

    @Override
    public String getAppVersion() {
        return "3.3.6";
    }
}
