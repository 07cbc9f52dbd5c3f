package com.tallevio.cmobile.beans;

import com.normetec.its.common.display.IviDisplay;
import com.normetec.its.glosa.Glosa;

import java.util.List;

/**
 * Keeps alert state for two consecutive steps, a previous and a current value of each alert, so
 * callers can tell what appeared, changed or cleared.
 */
public class Alerts {
	/**
	 * List of GLOSA alerts (from previous step).
	 */
	public List<Glosa> previousGLOSA;
	/**
	 * List of current GLOSA alerts (from last step).
	 */
	public List<Glosa> currentGLOSA;
	
	/**
	 * Road hazard warning alert (from previous step).
	 */
	public EventDisplay previousRHW; 
	/**
	 * Road hazard warning alert (from last step).
	 */
	public EventDisplay currentRHW; 
	
	/**
	 * True if "baseline module" is running (from last step).
	 */
	public boolean baselineRunning = false;
	
	/**
	 * True if "baseline module" was running (from previous step).
	 */
	public boolean wasBaselineRunning = false;
	
	/**
	 * Red-light alert (from previous step).
	 */
	public SignalViolation previousSVW;
	/**
	 * Red-light alert (from last step).
	 */
	public SignalViolation currentSVW;
	
	/**
	 * In-vehicle signage screen (from previous step).
	 */
	public IviDisplay.IviScreen previousIVS;
	/**
	 * In-vehicle signage screen (from last step).
	 */
	public IviDisplay.IviScreen currentIVS;
	
	/**
	 * Emergency vehicule approch alert (from previous step).
	 */
	public EmergencyVehicleApproaching previousEVA;
	/**
	 * Emergency vehicule approch alert (from last step).
	 */
	public EmergencyVehicleApproaching currentEVA;
	
	/**
	 * Pedestrian ahead alert (from previous step).
	 */
	public PedestrianAhead previousPA;
	/**
	 * Pedestrian ahead alert (from last step).
	 */
	public PedestrianAhead currentPA;
	
	/**
	 * Platooning alert (from previous step).
	 */
	public Platooning previousPlatooning;
	/**
	 * Platooning alert (from last step).
	 */
	public Platooning currentPlatooning;
	
	/**
	 * Parking navigation status (from previous step).
	 */
	public ParkingDestination previousParkingDestination;
	/**
	 * Parking navigation status (from last step).
	 */
	public ParkingDestination currentParkingDestination;
	
	public Alerts() {
	}
	
	/**
	 * Builds the next step: the prior step's current values become this step's previous values.
	 * References are shared, not copied. Every current field stays null, and baselineRunning
	 * false, until set.
	 */
	public Alerts(Alerts step) {
		previousGLOSA = step.currentGLOSA;
		previousRHW = step.currentRHW;
		previousSVW = step.currentSVW;
		previousIVS = step.currentIVS;
		previousEVA = step.currentEVA;
		previousPA = step.currentPA;
		previousPlatooning = step.currentPlatooning;
		wasBaselineRunning = step.baselineRunning;
		previousParkingDestination = step.currentParkingDestination;
	}
	
	/**
	 * True if any of GLOSA, SVW, RHW, EVA, IVS or PA is non-null in either step. Platooning,
	 * parking and the baseline flags are not taken into account.
	 */
	public boolean isUsecaseRunning() {
		return previousGLOSA != null || previousSVW != null || previousRHW != null || previousEVA != null || previousIVS != null ||  previousPA != null || currentGLOSA != null || currentSVW != null || currentRHW != null || currentEVA != null || currentIVS != null || currentPA != null;
	}
}
