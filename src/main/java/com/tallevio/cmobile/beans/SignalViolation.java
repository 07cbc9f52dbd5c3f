/*
 * Public fields for the long time and double distance left before a red light.
 */
package com.tallevio.cmobile.beans;

public class SignalViolation {
	public long timeBeforeRedLight;
	public double distanceToRedLight;
}
