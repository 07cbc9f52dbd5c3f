/*
 * Uploads log files on its own background thread, one at a time. onLogFileGenerated queues each
 * file under the buffer lock and wakes the thread. run sends the oldest queued file as a signed
 * POST and drops it only after an HTTP 200. A failed upload stays first and is retried after a
 * pause, and close ends the loop.
 */
package com.tallevio.cmobile.backend.logging;

import android.content.Context;

import com.normetec.its.common.logs.LogFactory;
import com.tallevio.cmobile.backend.geomessaging.RegionManager;
import com.tallevio.cmobile.beans.Region;
import com.tallevio.cmobile.ui.preferences.PreferenceUtils;
import com.tallevio.cmobile.utils.KeyStoreManager;
import com.tallevio.its.intercorlog.ILogReceiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public class HttpLogSender extends Thread implements ILogReceiver {

	private static final int TIMEOUT = 1000 * 10;
	private static final long RETRY_INTERVAL = 1000 * 10;
	/**
	 * When this cap is exceeded, the oldest queued files are dropped first.
	 */
	private static final int MAX_LOG_TO_STORE_IN_CASE_OF_FAILURE = 20;
	private final LinkedList<byte[]> buffer = new LinkedList<>();
	private boolean cancelled = false;
	private final String uploadUrl;

	/**
	 * The thread starts only if the key pair exists or can be created; otherwise it is marked
	 * cancelled and queued files are never sent.
	 */
	public HttpLogSender(Context ctx) {
		uploadUrl = PreferenceUtils.getString(ctx, "upload_url");
		try {
			KeyStoreManager.createKeyPairIfNotExists(ctx);
			start();
		} catch (Exception e) {
			LogFactory.getLog().error("Cannot launch logsender", e);
			cancelled = true;
		}
	}

	@Override
	public void onLogFileGenerated(byte[] dataToSend) {
		synchronized (buffer) {
			buffer.add(dataToSend);
			while(buffer.size() > MAX_LOG_TO_STORE_IN_CASE_OF_FAILURE){
				LogFactory.getLog().log("Removing old LogFile, MAX_STORAGE_COUNT reached");
				buffer.removeFirst();
			}
			buffer.notify();
		}
	}

	@Override
	public void run() {
		while (!cancelled) {
			try {
				byte[] dataToSend = null;

				synchronized (buffer) {
					if (!buffer.isEmpty()) {
						// The file is peeked rather than removed, so a file whose upload fails is
						// still first on the next pass.
						dataToSend = buffer.getFirst();
					}
				}

				if (dataToSend != null) {
					try {
						String base64PublicKey = KeyStoreManager.getPublicKeyBase64();
						StringBuilder sbUrl = new StringBuilder();
						StringBuilder sbToSign = new StringBuilder();
						// Both builders get the same fields in the same order with the same
						// encoding, so the signature covers exactly the query before
						// "&signature=", e.g. public_key=…&region=…&version=2&debug=false.
						addField("public_key", base64PublicKey, sbUrl, sbToSign);

						Region region = RegionManager.getCurrentRegion();
						if(region != null)
							addField("region", region.getName(), sbUrl, sbToSign);
						addField("version", "2", sbUrl, sbToSign);
						addField("debug", String.valueOf(false), sbUrl, sbToSign);

						String signatureBase64 = KeyStoreManager.sign(sbToSign.toString().getBytes(StandardCharsets.UTF_8));
						String urlString = uploadUrl + "?" + sbUrl.toString() + "&signature=" + URLEncoder.encode(signatureBase64, "UTF-8");
						LogFactory.getLog().log("Log upload URL = "+urlString);

						URL url = new URL(urlString);
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setConnectTimeout(TIMEOUT);
						connection.setReadTimeout(TIMEOUT);
						connection.setRequestMethod("POST");
						connection.addRequestProperty("Content-Type", "application/octet-stream");
						connection.addRequestProperty("Content-Length", String.valueOf(dataToSend.length));
						connection.setDoOutput(true);
						connection.getOutputStream().write(dataToSend);

						int responseCode = connection.getResponseCode();
						if (responseCode != 200) {
							String errorMsg = "HTTP "+responseCode+"\n";

							try {
								BufferedReader r = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
								String line;
								while ((line = r.readLine()) != null) {
									errorMsg += line +"\n";
								}
							} catch (Exception e) {
								// ne rien faire, juste un problème de lecture du stream d'erreur
							}

							// Any status other than 200 becomes an exception carrying the error
							// body when it can be read, so it takes the same retry path as network
							// errors.
							throw new RuntimeException(errorMsg);
						}

						synchronized (buffer) {
							// Removal matches the array by reference; if the cap already dropped
							// this file, nothing is removed.
							buffer.remove(dataToSend);
						}
					} catch (Exception e) {
						LogFactory.getLog().error("Unable to send log file",e); 
						// A failing server is tried again at most every ten seconds.
						sleep(RETRY_INTERVAL);
					}
				}

				synchronized (buffer) {
					// The check and the wait run in one block under the lock that
					// onLogFileGenerated takes, so no file can be queued unnoticed between them.
					// After any send attempt the loop peeks again instead of waiting.
					if (dataToSend == null && buffer.isEmpty())
						buffer.wait();
				}
			} catch (InterruptedException e) {
				LogFactory.getLog().log("Sender Thread interrupted");
			}
		}
	}

	@Override
	public void close() {
		cancelled = true;
		// The interrupt breaks a wait or a retry sleep, so the loop sees cancelled at once.
		interrupt();
	}

	private void addField(String key, String value, StringBuilder sbUrl, StringBuilder sbToSign) throws UnsupportedEncodingException {
		if (sbUrl.length() != 0)
			sbUrl.append("&");
		sbUrl.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
		if (sbToSign.length() != 0)
			sbToSign.append("&");
		sbToSign.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
	}
}
