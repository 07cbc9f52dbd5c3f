package com.tallevio.geomessaging;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

/**
 * Caches the last parsed token. The parser object doubles as the lock for currentToken and
 * reloadRequested.
 */
public abstract class TokenProvider implements MqttConnectionInfoProvider {
    private JSONParser parser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
    private RegistrationToken currentToken = null;
    private boolean reloadRequested = false;

    public abstract boolean ignoreExpiration();
    public abstract String getRawToken();
    public abstract byte[] decodeBase64(String base64);


    /**
     * Drops the current token so that the next call to {@link #shouldReloadInfo()} returns true.
     * The actual reloading only occurs when {@link #getInfo()} is then called.
     */
    @Override
    public void reloadInfo() {
        synchronized (parser) {
            currentToken = null;
            reloadRequested = true;
        }
    }

    /**
     * Returns true if there is no current token, or if the current token is expired
     * and expiration is not ignored.
     * @return
     */
    @Override
    public boolean shouldReloadInfo() {
        synchronized (parser) {
            if (currentToken == null) {
                return true;
            }
            else if (!ignoreExpiration() && currentToken.isExpired()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public MqttConnectionInfo getInfo() {
        // Always fetches a new token rather than returning the cached one. The network call runs
        // outside the lock.
        synchronized (parser) {
            reloadRequested = false;
        }
        // Called outside the try, so a RegistrationException reaches the caller unchanged.
        String tokenStr = getRawToken();
        JSONObject tokenObj;

        try {
            tokenObj = (JSONObject)parser.parse(tokenStr);

            if (!tokenObj.containsKey("mqtt")) {
                throw new RuntimeException("Token should be in the 'mqtt' field of the JSON response");
            }

            String mqttToken = tokenObj.get("mqtt").toString();
            // A JWT has three dot-separated parts: header, payload and signature. Only the payload
            // is decoded.
            String[] splitToken = mqttToken.split("\\.");

            if (splitToken.length != 3) {
                throw new RuntimeException("JWT is not split in 3 parts");
            }

            // Base64 decoding is left to the subclass.
            String payloadStr = new String(decodeBase64(splitToken[1]));

            JSONObject payload = (JSONObject)parser.parse(payloadStr);
            currentToken = new RegistrationToken(payload, mqttToken);
            return currentToken;
        }
        catch (Exception e)
        {
            // Parse and validation errors all end up here. Only the cause's message is kept; the
            // cause itself is not chained.
            throw new RuntimeException("Invalid token ! (" + e.getMessage() + ")");
        }
    }
}
