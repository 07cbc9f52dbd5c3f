/*
 * Holds one predicted phase of a signal cycle: the signal state, starting as
 * LdmLane.SIGNAL_STATE.UNKNOW, and the epoch millisecond at which the phase begins, which stays -1
 * until set.
 */
package com.normetec.its.common.ldm;

/**
 * Phase du cycle.
 * 
 *
 */
public class SignalPhase {
	
	private LdmLane.SIGNAL_STATE signal = LdmLane.SIGNAL_STATE.UNKNOW;

	/**
	 * Prédiction : EPOCH Milli du début de la phase.
	 */
	private long timeOfChange = -1;
	

	@Override
	public String toString() {
		// The label reads SignalChange rather than the class name, so searches in logs must use
		// that text.
		return "SignalChange [signal=" + signal + ", timeOfChange=" + timeOfChange + "]";
	}

	public LdmLane.SIGNAL_STATE getSignal() {
		return signal;
	}

	public void setSignal(LdmLane.SIGNAL_STATE  signal) {
		this.signal = signal;
	}

	public long getTimeOfChange() {
		return timeOfChange;
	}

	public void setTimeOfChange(long timeOfChange) {
		this.timeOfChange = timeOfChange;
	}
}
