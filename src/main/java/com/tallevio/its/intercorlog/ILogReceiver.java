/*
 * Callback for log bytes fetched from the server, with a close hook.
 */
package com.tallevio.its.intercorlog;

public interface ILogReceiver {

	public void onLogFileGenerated(byte logs[]);
	
	public void close();
}
