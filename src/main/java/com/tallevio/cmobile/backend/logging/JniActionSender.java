/*
 * Bridges action reporting to native code from the "cmobile" library: each sendAction turns its
 * action into JSON with the Gson from ActionGsonBuilder and passes the string to the matching
 * native method. The constructor starts native logging. It also starts a background thread that
 * repeatedly pulls encoded log chunks from getEncodedLogs and hands them to the listener. close
 * stops native logging and ends that thread.
 */
package com.tallevio.cmobile.backend.logging;

import com.normetec.its.common.logs.LogFactory;
import com.google.gson.Gson;
import com.tallevio.its.intercorlog.ActionGsonBuilder;
import com.tallevio.its.intercorlog.IActionSender;
import com.tallevio.its.intercorlog.ILogReceiver;
import com.tallevio.its.intercorlog.action.CamAction;
import com.tallevio.its.intercorlog.action.DenmAction;
import com.tallevio.its.intercorlog.action.IviAction;
import com.tallevio.its.intercorlog.action.PoiAction;
import com.tallevio.its.intercorlog.action.TlmAction;

public class JniActionSender implements IActionSender {

	private Gson gson;
	private Thread retreiveThread;
	private boolean cancelled = false;

	private static final int LOG_CHECK_INTERVAL = 5000;

	public JniActionSender(long loggingFrequency, final ILogReceiver listener) {

		// The library has to be loaded before startLogging or any other native method is called,
		// so this stays the first step.
		System.loadLibrary("cmobile");

		gson = ActionGsonBuilder.create();
		startLogging(loggingFrequency);

		retreiveThread = new Thread() {
			@Override
			public void run() {

				while (!cancelled) {

					try {

						byte[] v = null;
						// Drains every chunk available right now, and a null return ends the burst
						// so the thread can sleep 5 s. With a null listener the chunks are still
						// pulled and dropped.
						while ((v = getEncodedLogs()) != null) {
							if (listener != null) {
								listener.onLogFileGenerated(v);
							}
						}

						Thread.sleep(LOG_CHECK_INTERVAL);
					} catch (InterruptedException e) {
						// An interrupt only cuts the sleep short, and the outer loop then rechecks
						// cancelled. close sets cancelled before interrupting, so the thread sees
						// it and exits.
						LogFactory.getLog().log("Log retreiveThread interrupted");
					}
				}
			}
		};
		retreiveThread.start();
	}

	@Override
	public void sendAction(TlmAction action) {
		manageTlmAction(gson.toJson(action));
	}

	@Override
	public void sendAction(DenmAction action) {
		manageDenmAction(gson.toJson(action));
	}

	@Override
	public void sendAction(IviAction action) {
		manageIviAction(gson.toJson(action));
	}

	@Override
	public void sendAction(CamAction action) {
		manageCamAction(gson.toJson(action));
	}

	@Override
	public void sendAction(PoiAction action) {
		managePoiAction(gson.toJson(action));
	}

	@Override
	public void close() {
		stopLogging();
		cancelled = true;
		retreiveThread.interrupt();
	}

	private native void manageTlmAction(String tlmAction);
	private native void manageDenmAction(String denmAction);
	private native void manageCamAction(String camAction);
	private native void managePoiAction(String poiAction);
	private native void manageIviAction(String iviAction);

	private native void startLogging(long loggingFrequency);

	public native byte[] getEncodedLogs();

	private native void stopLogging();

	public native void setMinimumLoggingModelId(int tlm, int denm, int ivi, int cam, int poi);

	public native boolean changeStationId(long nStationId);

}
