package com.normetec.its.common.time;

/**
 * Source de l'heure courante, en millisecondes EPOCH.
 */
public interface ITimeProvider {
	long timeInMillis();
}
