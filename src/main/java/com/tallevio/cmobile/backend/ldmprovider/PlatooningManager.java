/*
 * Turns a local dynamic map snapshot into platooning advice for the local vehicle. updateLdm keeps
 * only heavy or light trucks in the special transport role and measures how far each one is ahead
 * of or behind the local station by map matching each vehicle onto the other's path history. The
 * nearest truck in each direction then sets a status and an advised speed, or only a follow status
 * when advice is off. The enabled flag is the only state kept between calls; each call builds a
 * fresh Platooning result.
 */
package com.tallevio.cmobile.backend.ldmprovider;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.mapmatching.MapMatching;
import com.normetec.its.common.mapmatching.MatchResult;
import com.normetec.its.common.utils.MapUtils;
import com.tallevio.cmobile.beans.Platooning;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Platooning advising
 */
public class PlatooningManager {
	
	/**
	 * Copied into every result and chooses between speed advice and the DISABLED_FOLLOWED or
	 * DISABLED_FOLLOWING statuses; changed only through setEnabled.
	 */
	private boolean enabled = false;
	
	private static final String TAG = "[C-ACC] ";

	/**
	 * Target gap to the nearest truck. The code treats 40 to 60 m (this value ±10) as in position,
	 * and more than 100 m (twice this value) behind as falling back.
	 */
	private static final int INTERVAL_DISTANCE = 50;		// m
	private static final double DISTANCE_DELTA_THRESHOLD = 0.2;
	/**
	 * Fraction of the local speed used as the speed tolerance and step, so 10% of 70 gives 7.
	 */
	private static final double SPEED_DELTA_THRESHOLD = 0.1;
	/**
	 * Speeds are compared with these km/h limits, and advice above MAX_SPEED is never produced,
	 * except when the truck ahead is too close.
	 */
	private static final int MAX_SPEED = 90;			// km/h
	private static final int MIN_SPEED = 50;			// km/h
	
	
	public PlatooningManager() {
		
	}
	
	/**
	 * Update the platooning informations
	 * @param ldm all the information available
	 */
	public Platooning updateLdm(final Ldm ldm) {
		
		// Stays null when the map or its local station is missing, so callers must handle a null
		// result.
		Platooning platooning = null;
		
		if( ldm != null && ldm.getLocalStation() != null) {
			
			platooning = new Platooning();
			platooning.enabled = enabled;
			platooning.status = Platooning.PlatooningStatus.NOTHING;
			// -2 survives when the station list is null or advice is disabled. When advice is
			// enabled and no truck is found, -1 replaces it.
			platooning.adviceSpeed = -2;
			
			if( ldm.getStations() != null ) {
			
				// Keep only the special transport trucks
				List<LdmStation> trucks = new ArrayList<LdmStation>( ldm.getStations().size() ); 
				for( LdmStation station : ldm.getStations() ) {
					if( ( EtsiTypes.StationType.heavyTruck == station.getStationType() ||
						  EtsiTypes.StationType.lightTruck == station.getStationType() ) &&
						 EtsiTypes.VehicleRole.specialTransport == station.getVehicleRole() ) {
						trucks.add( station );
					}
				}
				
				if( trucks.isEmpty() == false ) {
					
					platooning.ahead = new LinkedHashMap<LdmStation, Double>();
					platooning.behind = new LinkedHashMap<LdmStation, Double>();
					
					LdmLane localLine = new LdmLane();
					localLine.setGeom( ldm.getLocalStation().getPathHistory() );
					
					// distance to the first point of the path history
					double localDistance = 0;
					// The offset to the first history point is added only when the history has at
					// least two points; otherwise it stays 0.
					if( ldm.getLocalStation().getPathHistory() != null &&
						ldm.getLocalStation().getPathHistory().size() > 1 ) {
						localDistance = MapMatching.distance(	ldm.getLocalStation().getLatitude(), 
																ldm.getLocalStation().getLongitude(), 
																ldm.getLocalStation().getPathHistory().get( 0 ).y, 
																ldm.getLocalStation().getPathHistory().get( 0 ).x );
					}
					
					for( LdmStation station : trucks ) {
						if( station.getPathHistory() != null && station.getPathHistory().isEmpty() == false ) {
						
							LdmLane targetLine = new LdmLane();
							targetLine.setGeom( station.getPathHistory() );
	
							// ahead
							MatchResult result = MapMatching.getInstance().match( ldm.getLocalStation(), 
																	       targetLine );
							if( result != null ) {
								Point start = station.getPathHistory().get( 0 );
								double distance = result.getDistanceAlongLinear() + 
													MapMatching.distance(	station.getLatitude(), 
																	station.getLongitude(), 
																	start.y, 
																	start.x );
								platooning.ahead.put( station, distance );
							}
	
							// behind
							result = MapMatching.getInstance().match( station, 
																	  localLine );
							if( result != null ) {
								double distance = result.getDistanceAlongLinear() + 
													localDistance;
								platooning.behind.put( station, distance );
							}
							
						} else {
							LogFactory.getLog().log("PathHistory is empty");
						}
					}
					

					// Empty maps become null so that the later null checks mean no truck in that
					// direction.
					if( platooning.ahead.isEmpty() ) {
						platooning.ahead = null;
					} else {
						// sort trucks ascending distance
						platooning.ahead = MapUtils.sortByValue( platooning.ahead, true );
						LogFactory.getLog().log( TAG + platooning.ahead.size() + " truck ahead" );
					}
	
					if( platooning.behind.isEmpty() ) {
						platooning.behind = null;
					} else {
						// sort trucks ascending distance
						platooning.behind = MapUtils.sortByValue( platooning.behind, true );						
						LogFactory.getLog().log( TAG + platooning.behind.size() + " truck behind" );
					}
				} // trucks list not empty

				if( enabled ) {
					double localSpeed = ldm.getLocalStation().getSpeed();
					
					Map.Entry<LdmStation, Double> truckAhead = null;
					Map.Entry<LdmStation, Double> truckBehind = null;
					if( platooning.ahead != null ) {
						// After sorting, the first entry is taken as the nearest truck. If a truck
						// is ahead, any truck behind is ignored for advice.
						truckAhead = platooning.ahead.entrySet().iterator().next();
					}
					if( platooning.behind != null ) {
						truckBehind = platooning.behind.entrySet().iterator().next();						
					}
					
					// Holding the current speed is the fallback when no branch below changes the
					// status.
					platooning.status = Platooning.PlatooningStatus.ENABLED_MAINTAIN;			// default
					platooning.adviceSpeed = localSpeed;
					if( truckAhead == null ) {
						if( truckBehind == null ) {
							platooning.status = Platooning.PlatooningStatus.NOTHING;
							platooning.adviceSpeed = -1;
						} else {
							// only a truck behind
							double behindDistance = truckBehind.getValue();
							double behindSpeed = truckBehind.getKey().getSpeed();
							// With a truck only behind, acceleration needs the local speed under
							// 90, a gap strictly between 40 and 60 m, and the follower within ±10%
							// of the local speed. At 70 km/h with a follower at 50 m doing 68,
							// that advises min(90, 77) = 77.
							double threshold = localSpeed * SPEED_DELTA_THRESHOLD;
							if( localSpeed < MAX_SPEED && 
								behindDistance + 10 > INTERVAL_DISTANCE &&
								behindDistance - 10 < INTERVAL_DISTANCE &&
								behindSpeed + threshold > localSpeed && 
								behindSpeed - threshold < localSpeed ) {	// distance ok && speed ok
								platooning.status = Platooning.PlatooningStatus.ENABLED_ACCELERATE;
								platooning.adviceSpeed = Math.min( MAX_SPEED, localSpeed + threshold );
							}
							// A follower more than 100 m back and faster than 50 km/h gives a
							// lower speed, its speed minus the tolerance. This distance range
							// cannot overlap the 40 to 60 m case above.
							if( behindDistance > 2 * INTERVAL_DISTANCE &&
								behindSpeed > MIN_SPEED ) {
								platooning.status = Platooning.PlatooningStatus.ENABLED_DECELERATE;
								platooning.adviceSpeed = Math.min( MAX_SPEED, behindSpeed - threshold );
							}
						} // truck behind 
					
					} else {
						// check the distance/speed of the truck ahead
						double aheadDistance = truckAhead.getValue();
						double aheadSpeed = truckAhead.getKey().getSpeed();
						
						double threshold = localSpeed * SPEED_DELTA_THRESHOLD;
						
						LogFactory.getLog().log( TAG + "Truck is " + aheadDistance + " m ahead" );
						// Under 40 m, the advice is the leader's speed minus the tolerance, with
						// no lower bound.
						if( aheadDistance < INTERVAL_DISTANCE - 10 ) {
							// decrease speed
							platooning.status = Platooning.PlatooningStatus.ENABLED_DECELERATE;
							platooning.adviceSpeed = aheadSpeed - threshold;
							LogFactory.getLog().log( TAG + "Too close" );
							
						} else if( aheadDistance > INTERVAL_DISTANCE + 10 ) {
							// increase speed
							platooning.status = Platooning.PlatooningStatus.ENABLED_ACCELERATE;
							// Over 60 m, the advice is the leader's speed plus the tolerance,
							// capped at 90 and never below the local speed. At 80 km/h behind a
							// leader doing 85, min(90, 93) = 90, so the status falls back to
							// MAINTAIN.
							platooning.adviceSpeed = Math.max( localSpeed, Math.min( MAX_SPEED, aheadSpeed + threshold ) );
							if( platooning.adviceSpeed >= MAX_SPEED ) {
								platooning.status = Platooning.PlatooningStatus.ENABLED_MAINTAIN;		// never go above 90 km/h
							}
							LogFactory.getLog().log( TAG + "Too far" );
							
						} else {
							// follow the speed of the truck ahead
							LogFactory.getLog().log( TAG + "Within delta" );
							platooning.adviceSpeed = aheadSpeed;
							// Within the band, the leader's speed is advised, and the status
							// depends on whether the local speed differs from it by the tolerance
							// or more.
							if( Math.abs( localSpeed - aheadSpeed ) < threshold ) {
								platooning.status = Platooning.PlatooningStatus.ENABLED_MAINTAIN;
							} else if( localSpeed < aheadSpeed ) {
								platooning.status = Platooning.PlatooningStatus.ENABLED_ACCELERATE;
							} else {
								platooning.status = Platooning.PlatooningStatus.ENABLED_DECELERATE;								
							}
						} // distance ok
					
					} // else (truck ahead)
				
				} else {	// if( enabled )
									
					// With advice off, a truck behind takes precedence over one ahead. With
					// neither, the status stays NOTHING.
					if( platooning.behind != null ) {
						platooning.status = Platooning.PlatooningStatus.DISABLED_FOLLOWED;
					} else if( platooning.ahead != null ) {
						platooning.status = Platooning.PlatooningStatus.DISABLED_FOLLOWING;
					}
					
				}
				
			} // stations != null
		} // ldm != null

		return platooning;
	}

	
	public void setEnabled( boolean b ) {
		enabled = b;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	
	public void close() {
	
	}
	
}
