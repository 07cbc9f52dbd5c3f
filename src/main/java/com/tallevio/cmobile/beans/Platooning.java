/*
 * Public-field holder for platooning state: Double-valued LdmStation maps for the stations ahead
 * and behind, a status, an enabled flag and an advice speed.
 */
package com.tallevio.cmobile.beans;

import com.normetec.its.common.ldm.LdmStation;

import java.util.Map;

public class Platooning {

	public Map<LdmStation, Double> ahead;
	public Map<LdmStation, Double> behind;
	public PlatooningStatus status;
	public boolean enabled;
	public double adviceSpeed;
	
	public static enum PlatooningStatus {
		NOTHING,
		DISABLED_FOLLOWING, 
		DISABLED_FOLLOWED,
		ENABLED_MAINTAIN, 
		ENABLED_ACCELERATE, 
		ENABLED_DECELERATE;
	}
}
