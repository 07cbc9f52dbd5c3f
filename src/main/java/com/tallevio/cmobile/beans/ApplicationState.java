/*
 * Tracks the health of GPS, geomessaging and GLOSA as enum values that start at NOT_INITIALIZED,
 * and folds each into an ok or not-ok check.
 */
package com.tallevio.cmobile.beans;

import com.tallevio.geomessaging.GeomessagingStatus;

public class ApplicationState {
	public Gps gps = Gps.NOT_INITIALIZED;
	public GeomessagingStatus geomessaging = GeomessagingStatus.NOT_INITIALIZED;
	public Glosa glosa = Glosa.NOT_INITIALIZED;

	@Override
	public boolean equals(Object o) {
		if (o instanceof ApplicationState) {
			ApplicationState s = (ApplicationState) o;

			return s.gps == gps && s.geomessaging == geomessaging && s.glosa == glosa;
		}

		return false;
	}

	public boolean isGpsOk() {
		return gps == Gps.NOT_INITIALIZED || gps == Gps.OK;
	}

	public boolean isGlosaOk() {
		return glosa == Glosa.NOT_INITIALIZED || glosa == Glosa.OK;
	}

	public boolean isGeomessagingOk() {
		// Besides connected and registered, both the not-yet-initialized state and a registration
		// that failed only for lack of a country code count as ok.
		return geomessaging == GeomessagingStatus.NOT_INITIALIZED || geomessaging == GeomessagingStatus.CONNECTED || geomessaging == GeomessagingStatus.REGISTERED || geomessaging == GeomessagingStatus.REGISTRATION_FAIL_NO_COUNTRY_CODE;
	}

	public boolean isEverythingOk() {
		// For example, gps NO_SIGNAL makes this false even when the other two are OK.
		return isGpsOk() && isGlosaOk() && isGeomessagingOk();
	}

	public static enum Gps {
		NOT_INITIALIZED,
		OK,
		PROVIDER_DISABLED,
		NO_SIGNAL;
	}

	public static enum Glosa {
		NOT_INITIALIZED,
		OK,
		NO_SPAT;
	}
}
