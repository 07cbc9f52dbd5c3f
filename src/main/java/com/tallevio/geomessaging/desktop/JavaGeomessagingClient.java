/*
 * Builds the desktop geomessaging client by handing the token provider, logger and a newly created
 * JNI listener to the shared base class, and defines only the speed-to-zoom mapping here.
 */
package com.tallevio.geomessaging.desktop;

import com.normetec.its.common.logs.ILogger;
import com.tallevio.cmobile.backend.geomessaging.JniGeomessagingListener;
import com.tallevio.geomessaging.AbstractGeomessagingClient;
import com.tallevio.geomessaging.TokenProvider;

public class JavaGeomessagingClient extends AbstractGeomessagingClient {

	public JavaGeomessagingClient(TokenProvider tokenProvider, ILogger logger) throws Exception {
		super(tokenProvider, new JniGeomessagingListener(), logger);
	}

	/**
	 * Always returns zoom level 18, whatever the speed.
	 * @param speed	vehicle speed
	 */
	@Override
	public int getZoomFromSpeed(double speed) {
		return 18;
	}

}
