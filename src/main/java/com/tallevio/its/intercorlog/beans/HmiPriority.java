package com.tallevio.its.intercorlog.beans;

/**
 * The HMI priority to apply to this signal group's state
 */
public enum HmiPriority {
	/**
	 * Ordinal and compareTo follow this declaration order, so reordering changes comparisons.
	 */
	INFORMATION,
	RELEVANT,
	WARNING,
	SEVERE_WARNING
}
