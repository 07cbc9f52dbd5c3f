/*
 * Holds one signal status message in public fields; packages starts as an empty list ready to add
 * to, while countryCode stays null until assigned.
 */
package com.normetec.its.common.ldm;

import com.normetec.its.common.ldm.priority.SignalStatusPackage;

import java.util.ArrayList;
import java.util.List;

public class LdmSsm {

	public int protocolVersion = 1;
	public long stationId = 0;
	public long timestamp = 0;
	public int sequenceNumber = 0;
	public int intersectionId = 0;
	public int intersectionRegion = 0;
	public List<SignalStatusPackage> packages = new ArrayList<>();
	public String countryCode = null;

}
