/*
 * Receives the bound MainService on connection and a notice on disconnection.
 */
package com.tallevio.cmobile.backend;

public interface ServiceConnectionObserver {
	void onServiceConnected(MainService service);
	void onServiceDisconnected();
}
