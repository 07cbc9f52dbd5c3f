package com.normetec.its.common.ldm;

/**
 * Unlike the event, IVI and POI triggers, this one has no broadcast radius or centre, only the SRM
 * and its repetition timing.
 */
public class LdmSrmTrigger {
	private LdmSrm srm;

	/** Date à laquelle arrêter la répétition (0 si pas de répétition) */
	private long endOfRepetition;

	/** Interval de temps entre les répétitions (0 = pas de répétition) */
	private long repetitionInterval;

	public LdmSrm getSrm() {
		return srm;
	}

	public void setSrm(LdmSrm srm) {
		this.srm = srm;
	}

	/**
	 * Date à laquelle faire expirer (en temps UNIX millisecondes) ce déclencheur
	 * d'événement, 0 si illimité
	 */
	public long getEndOfRepetition() {
		return endOfRepetition;
	}

	public void setEndOfRepetition(long endOfRepetition) {
		this.endOfRepetition = endOfRepetition;
	}

	/**
	 * Interval de répétition de l'événement en millisecondes.
	 */
	public long getRepetitionInterval() {
		return repetitionInterval;
	}

	public void setRepetitionInterval(long repetitionInterval) {
		this.repetitionInterval = repetitionInterval;
	}

	@Override
	public String toString() {
		return "LdmSrmTrigger [srm=" + srm + ", endOfRepetition=" + endOfRepetition + ", repetitionInterval="
				+ repetitionInterval + "]";
	}

}
