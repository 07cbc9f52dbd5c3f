package com.tallevio.its.intercorlog.beans;

/**
 * If enabled, an audible warning should be used
 */
public enum WarningSound {
	/**
	 * DISABLED has ordinal 0 and ENABLED 1; reordering swaps them.
	 */
	DISABLED,
	ENABLED
}
