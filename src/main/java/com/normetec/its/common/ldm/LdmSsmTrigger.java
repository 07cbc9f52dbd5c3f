/*
 * Holds one trigger for an LdmSsm: the ssm reference plus two long values, endOfRepetition and
 * repetitionInterval. The class only stores and returns them through getters and setters, and
 * nothing here schedules or checks them.
 */
package com.normetec.its.common.ldm;

/**
 * On parle de déclencheur d'alerte/roadsign
 * 
 *
 */
public class LdmSsmTrigger {
	/**
	 * Null until setSsm is called; toString concatenates it, so a missing ssm prints as "null".
	 */
	private LdmSsm ssm;
	/**
	 * Timestamp - fin de la répétition du déclenchement.
	 */
	private long endOfRepetition;
	
	/**
	 * Interval de répétition du déclenchement.
	 */
	private long repetitionInterval;

	public LdmSsm getSsm() {
		return ssm;
	}

	public void setSsm(LdmSsm ssm) {
		this.ssm = ssm;
	}

	public long getEndOfRepetition() {
		return endOfRepetition;
	}

	public void setEndOfRepetition(long endOfRepetition) {
		this.endOfRepetition = endOfRepetition;
	}

	public long getRepetitionInterval() {
		return repetitionInterval;
	}

	public void setRepetitionInterval(long repetitionInterval) {
		this.repetitionInterval = repetitionInterval;
	}

	@Override
	public String toString() {
		return "LdmSsmTrigger [ssm=" + ssm + ", endOfRepetition=" + endOfRepetition + ", repetitionInterval="
				+ repetitionInterval + "]";
	}
	
	

}
