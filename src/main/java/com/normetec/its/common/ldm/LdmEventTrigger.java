package com.normetec.its.common.ldm;

/**
 * Un déclencheur de DENM.
 */
public class LdmEventTrigger {

	/**
	 * Setters store values as given, with no null or range checks, so a negative radius or
	 * interval is kept unchanged.
	 */
	private LdmEvent event;

	/** Date à laquelle arrêter la répétition (0 si pas de répétition) */
	private long endOfRepetition;

	/** Interval de temps entre les répétitions (0 = pas de répétition) */
	private long repetitionInterval;

	/** Rayon de la zone de diffusion (en mètres) */
	private int destAreaRadius;

	/** Point central de la zone de diffusion */
	private Point destAreaCenter;

	public LdmEvent getEvent() {
		return event;
	}

	public void setEvent(LdmEvent event) {
		this.event = event;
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

	/**
	 * Rayon de la zone de diffusion (en mètres).<br>
	 * Un rayon de 0 signifie une diffusion sur toutes les unités radios joignables
	 */
	public int getDestAreaRadius() {
		return destAreaRadius;
	}

	public void setDestAreaRadius(int destAreaRadius) {
		this.destAreaRadius = destAreaRadius;
	}

	/**
	 * Centre paired with getDestAreaRadius; it is null until setDestAreaCenter is called.
	 */
	public Point getDestAreaCenter() {
		return destAreaCenter;
	}

	public void setDestAreaCenter(Point destAreaCenter) {
		this.destAreaCenter = destAreaCenter;
	}

	@Override
	public String toString() {
		// The event is printed through its own toString, and the centre prints as null when it is
		// unset.
		return "LdmEventTrigger [event=" + event + ", endOfRepetition=" + endOfRepetition + ", repetitionInterval="
				+ repetitionInterval + ", destAreaRadius=" + destAreaRadius + ", destAreaCenter=" + destAreaCenter + "]";
	}

}
