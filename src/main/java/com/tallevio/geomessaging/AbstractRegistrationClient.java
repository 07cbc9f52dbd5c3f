package com.tallevio.geomessaging;

import com.normetec.its.common.logs.ILogger;
import com.normetec.its.common.logs.LogFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds a signed, form-encoded registration request, posts it to the configured URL and returns
 * the raw token text. Subclasses supply the identity fields, the public key and the signing.
 */
public abstract class AbstractRegistrationClient extends TokenProvider {
	public static enum RegistrationStatus {
		URL_NOT_CONFIGURED,
		NO_COUNTRY_CODE,
		NO_RESPONSE_BODY,
		HTTP_ERROR,
		NETWORK_ERROR
	}
	
	public static final int TIMEOUT=10000;
    private String urlstr;
    private ILogger logger;
    /**
     * 0 leaves out the Requested-Token-Validity header. Any other value, negative included, is
     * sent as is.
     */
    private long requestedTokenValidity = 0;


    public AbstractRegistrationClient(ILogger logger) {
        // A null logger is replaced, so logger is never null below.
        this.logger = logger != null ? logger : LogFactory.getSilentLog();
    }

    /**
     * This can be used to hint the API about the requested time duration for the token.
     * A value of 0 means no hint is sent.
     *
     * @param requestedTokenValidity the requested time window for which the token should be valid
     */
    public void setRequestedTokenValidity(long requestedTokenValidity) {
        this.requestedTokenValidity = requestedTokenValidity;
    }

    /** Sets the registration endpoint.
     *
     * @param urlstr - a full URL pointing to the GEOMessaging API endpoint
     */
    public void setUrl(String urlstr) {
        this.urlstr = urlstr;
    }

    public String getUrl() {
        return urlstr;
    }

    public abstract int getVehicleType();
    public abstract String getPublicKey();
    public abstract String sign(byte[] data);
    public abstract String getAppKey();
    public abstract String getAppName();
    public abstract String getAppVersion();
    public abstract String getCountryCode();
    public abstract String getRegion();

	
    @Override
    public String getRawToken() {
    	// Uses the configured URL and sends no identity, so this is never a proxy request.
    	return getRawToken(getCountryCode(), getRegion(), getVehicleType());
    }
    
    private String getRawToken(String countryCode, String region, int vehicleType) 
    {
    	return getRawToken(urlstr, countryCode, region, vehicleType, null);
    }

    /**
     * Calls the GEOMessaging API endpoint and (if successful) returns the token obtained as a String object.
     * If you want to obtain the token description as a ready-to-use object, use {@link #getInfo() getInfo} instead.
     *
     * @param url
     * @param countryCode
     * @param region
     * @param vehicleType
     * @param identity : if not null, it is sent in the 'identity' field to request a token on behalf of
     *                   that identity (proxy request).
     *
     * @return a String with a JSON object representing the ready-to-use token
     * @throws RegistrationException if the token cannot be obtained
     *
     * @see #getInfo()
     */
    public String getRawToken(String url, String countryCode, String region, int vehicleType, String identity) 
    {
    	HttpURLConnection connection;
        
    	
        try 
        {
        	//On regarde si on a la config nécessaire
        	if (url == null) 
        	{
        		throw new RegistrationException(RegistrationStatus.URL_NOT_CONFIGURED);
        	}
        	
        	
            // build up registration request
        	String publicKey = getPublicKey();
            // payload is the form body; concat is the string that gets signed. Both are filled
            // only by addField, in the same order, so the signature covers exactly the fields
            // sent.
            StringBuilder payload = new StringBuilder();
            StringBuilder concat = new StringBuilder();
            // Fields are added in alphabetical order of name. The signed string depends on this
            // order, so reordering the calls changes what is signed.
            addField("app_key",getAppKey(), payload, concat);
            addField("app_name",getAppName(), payload, concat);
            addField("app_version",getAppVersion(), payload, concat);
            
            //Si countryCode est nul, on retourne une exception.
            if (countryCode == null) 
            {
				logger.log("No country code available, unable to request");
				// A null country code fails before any connection is opened.
				throw new RegistrationException(RegistrationStatus.NO_COUNTRY_CODE, "No country code");
            }
            
            addField("country_code", countryCode, payload, concat);
            
            
            if (identity != null) {
            	logger.log("Creating proxy request for identity " + identity);
            	addField("identity", identity, payload, concat);
            }

            addField("public_key",publicKey, payload, concat);
            
            //On ajoute la région si on en a une.
            if (region != null) {
            	  addField("region",region, payload, concat);
            }
            // Milliseconds since epoch. It is part of the signed data, so two requests never sign
            // the same string unless they fall in the same millisecond.
            long timestamp = System.currentTimeMillis();
            addField("timestamp", String.valueOf(timestamp), payload, concat);        
            addField("vehicle_type", String.valueOf(vehicleType), payload, concat);
            LogFactory.getLog().log("Signed data = " + concat.toString());

            // add signature
            String signature = sign(concat.toString().getBytes(StandardCharsets.UTF_8));
            // The signature is encoded like the other values but is left out of concat, since it
            // is computed over concat.
            payload.append("&signature=");
            payload.append(URLEncoder.encode(signature, "UTF-8"));
            
            logger.log("Payload = " + payload.toString());

            LogFactory.getLog().log("Registration URL = " + url);
             // create connection
            URL conn_url = new URL(url);
            connection = (HttpURLConnection)conn_url.openConnection();
            // TIMEOUT is in milliseconds (10000 = 10 s) and bounds both connecting and each read.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.addRequestProperty("Accept", "*/*");
            
            if (requestedTokenValidity != 0) {
                connection.addRequestProperty("Requested-Token-Validity", String.valueOf(requestedTokenValidity));
            }

            connection.setDoOutput(true);
            // The body is sent as UTF-8, the same charset URLEncoder used for the values.
            connection.getOutputStream().write(payload.toString().getBytes(StandardCharsets.UTF_8));


            // That's it, execute the request
            if (connection.getResponseCode() == 200) 
            {
            	// Only the first line of the body is read, so the token must arrive on a single
            	// line.
            	String str = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine();
    			// An empty body gives null here.
    			if (str == null) {
    				throw new RegistrationException(RegistrationStatus.NO_RESPONSE_BODY);
    			}
                logger.log("Response received (" + str.length() + " chars)");
				return str;
            }
            else 
            {
            	// The error body is read best effort. Any failure, including a missing error
            	// stream, leaves msg partial or empty, and HTTP_ERROR is still thrown.
            	String msg = "";
            	
            	try
            	{
            		BufferedReader r = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
	            	String line = null;
	            	
	            	while ((line = r.readLine()) != null) {
	            		msg += line + "\n";
	            	}
            	}
            	
            	catch (Exception e2) {
            		
            	}
            	
            	throw new RegistrationException(RegistrationStatus.HTTP_ERROR, msg);
            }
        	
        }
        catch (IOException e) 
        {
        	e.printStackTrace();
        	// Every IOException, including a malformed URL or a timeout, becomes NETWORK_ERROR.
        	// RegistrationExceptions thrown above are unchecked, so they pass through unchanged.
        	throw new RegistrationException(RegistrationStatus.NETWORK_ERROR);
        }
    }

    /**
     * Appends one field to both builders. value must not be null, since URLEncoder rejects it.
     * Example: field "app_key", value "a b" gives "app_key=a+b" in payload and "app_keya b" in
     * concat.
     */
    private void addField(String field, String value, StringBuilder payload, StringBuilder concat) throws UnsupportedEncodingException {
        // The separator goes only before the second and later fields.
        if (payload.length()!=0) payload.append("&");
        payload.append(field);
        payload.append("=");
        payload.append(URLEncoder.encode(value, "UTF-8"));

        // the signed data is the plain concatenation of field names and values
        concat.append(field);
        concat.append(value);
    }


}
