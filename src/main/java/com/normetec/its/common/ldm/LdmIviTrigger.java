package com.normetec.its.common.ldm;

/**
 * Un déclencheur d'IVI.
 */
public class LdmIviTrigger {

	/**
	 * Setters store values as given, with no null or range checks.
	 */
	private LdmIvi ivi;

	/** Date à laquelle arrêter la répétition (0 si pas de répétition) */
	private long endOfRepetition;

	/** Interval de temps entre les répétitions (0 = pas de répétition) */
	private long repetitionInterval;

	/** Rayon de la zone de diffusion (en mètres) */
	private int destAreaRadius;

	/** Point central de la zone de diffusion */
	private Point destAreaCenter;

	public LdmIvi getIvi() {
		return ivi;
	}

	public void setIvi(LdmIvi ivi) {
		this.ivi = ivi;
	}

	/**
	 * Date à laquelle faire expirer (en temps UNIX millisecondes) ce déclencheur
	 * d'IVI, 0 si illimité
	 */
	public long getEndOfRepetition() {
		return endOfRepetition;
	}

	public void setEndOfRepetition(long endOfRepetition) {
		this.endOfRepetition = endOfRepetition;
	}

	/**
	 * Interval de répétition de l'IVI en millisecondes.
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
		// The IVI is printed through LdmIvi.toString, which leaves out several of its fields.
		return "LdmIviTrigger [ivi=" + ivi + ", endOfRepetition=" + endOfRepetition + ", repetitionInterval="
				+ repetitionInterval + ", destAreaRadius=" + destAreaRadius + ", destAreaCenter=" + destAreaCenter
				+ "]";
	}

}
