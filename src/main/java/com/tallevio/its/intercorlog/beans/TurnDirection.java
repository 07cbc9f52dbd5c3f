package com.tallevio.its.intercorlog.beans;

/**
 * The turn direction for this approach and lane
 *
 */
public enum TurnDirection {
	/**
	 * Ordinals follow this order, from UTURN at 0 to SHARPLEFT at 7.
	 */
	UTURN,
	SHARPRIGHT,
	RIGHT,
	SLIGHTRIGHT,
	STRAIGHT,
	SLIGHTLEFT,
	LEFT,
	SHARPLEFT
}
