/*
 * Extends LdmPoi with dock booking data: a provider number, a terminal name, a web service address
 * and a list of per-day dock timeslot entries.
 */
package com.normetec.its.common.ldm;

import java.util.List;

public class LdmPoiDockTimeslot extends LdmPoi {

	/**
	 * Separate from the inherited providerId; setting one leaves the other unchanged.
	 */
	private int provider;
	private String terminalName;
	private String webServiceUrl;
	/**
	 * Package-private and null until setDocks is called.
	 */
	List<LdmPoiDayTimeslotInformation> docks;

	public int getProvider() {
		return provider;
	}

	public void setProvider(int provider) {
		this.provider = provider;
	}

	public String getTerminalName() {
		return terminalName;
	}

	public void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}

	public String getWebServiceUrl() {
		return webServiceUrl;
	}

	public void setWebServiceUrl(String webServiceUrl) {
		this.webServiceUrl = webServiceUrl;
	}

	public List<LdmPoiDayTimeslotInformation> getDocks() {
		return docks;
	}

	public void setDocks(List<LdmPoiDayTimeslotInformation> docks) {
		this.docks = docks;
	}

}
