/*
 * Static checks that sort ETSI station types into motorised road vehicles and cyclists.
 */
package com.normetec.its.common.utils;

import com.normetec.its.common.EtsiTypes.StationType;

public class EtsiUtils {

	/**
	 * Vehicule routier motorise; false pour null.
	 */
	public static boolean isVehicle(StationType type) {
		if (type == null)
			return false;
		switch (type) {
		case moped:
		case motorcycle:
		case passengerCar:
		case bus:
		case lightTruck:
		case heavyTruck:
		case trailer:
		case specialVehicles:
		case tram:
			return true;
		// Every type not listed, cyclist included, falls here and yields false.
		default:
			return false;
		}
	}

	public static boolean isCyclist(StationType type) {
		return type == StationType.cyclist;
	}
}
