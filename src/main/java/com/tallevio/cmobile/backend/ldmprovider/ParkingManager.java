/*
 * Tracks a search for a parking lot: it toggles parking-search mode on a geomessaging client and
 * forwards positions while searching. On each updateLdm call it finds the closest parking POI
 * within PARKING_BASELINE_RADIUS and follows either that lot or a destination chosen through
 * parkingSelected. A lot counts as reached within PARKING_REACHED_RADIUS, and that state holds
 * until the vehicle moves away. Selection, abort and reach transitions are recorded as PoiAction
 * entries through IntercorLogCreator, and lots are compared by provider id and POI id.
 */
package com.tallevio.cmobile.backend.ldmprovider;

import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.ldm.poi.LdmParkingPoi;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.mapmatching.MapMatching;
import com.tallevio.cmobile.backend.logging.IntercorLogCreator;
import com.tallevio.cmobile.beans.ParkingDestination;
import com.tallevio.geomessaging.AbstractGeomessagingClient;
import com.tallevio.its.intercorlog.action.PoiAction;

import java.util.List;

public class ParkingManager {

	public static final String TAG = "[UPA] : ";
	/**
	 * Distances below this count as being at the lot; compared, like the radius below, with
	 * MapMatching.distance results.
	 */
	public static final int PARKING_REACHED_RADIUS = 50;
	/**
	 * Lots farther than this are ignored when choosing the closest one.
	 */
	public static final int PARKING_BASELINE_RADIUS = 500;
	/**
	 * Automatic reach is reported only below this speed, so passing a lot without stopping does
	 * not trigger it.
	 */
	public static final int MIN_SPEED_TRIGGER_CONFIRMATION = 10;

	private boolean searching = false;

	private AbstractGeomessagingClient client;

	/**
	 * Lot chosen through parkingSelected; replaced by the matching fresh instance on each
	 * updateLdm so its data stays current.
	 */
	private LdmParkingPoi currentDestination = null;
	private LdmParkingPoi lastClosest = null;

	/**
	 * Once set, updateLdm reports the confirmed state instead of searching.
	 */
	private LdmParkingPoi reachedParking = null;

	public ParkingManager(AbstractGeomessagingClient client) {

		this.client = client;
	}

	/**
	 * Repeated calls are ignored, so search mode is switched on once per search.
	 */
	public synchronized void startSearching() {
		if (this.searching) {
			return;
		}
		client.setParkingSearchModeEnabled(true);
		this.searching = true;
	}

	public void setSearchPosition(double latitude, double longitude) {
		if (searching) {
			client.updatePosition(latitude, longitude, 0);
		}
	}

	/**
	 * Logs the previous destination as aborted and the new one as selected, with the manual flag
	 * choosing the awareness and presentation actions; null clears the client destination, and
	 * reselecting the same lot logs both an abort and a selection.
	 */
	public void parkingSelected(LdmParkingPoi parking, boolean manual) {
		if (currentDestination != null) {
			logStatusAction(currentDestination, PoiAction.ACTION__STATUS__PARKING_ABORTED);
			logAwarenessAction(currentDestination, manual ? PoiAction.ACTION__AWARENESS__REVOCATION : PoiAction.ACTION__AWARENESS__DISCARDED);
			logPresentationAction(currentDestination, manual ? PoiAction.ACTION__PRESENTATION__REVOKE_ALERT : PoiAction.ACTION__PRESENTATION__DISCARDED);
		}

		if (parking != null) {
			logStatusAction(parking, PoiAction.ACTION__STATUS__PARKING_SELECTED);
			logAwarenessAction(parking, manual ? PoiAction.ACTION__AWARENESS__PRESENTATION : PoiAction.ACTION__AWARENESS__DISCARDED);
			logPresentationAction(parking, manual ? PoiAction.ACTION__PRESENTATION__FIRST_ALERT : PoiAction.ACTION__PRESENTATION__DISCARDED);

			this.client.setDestination(parking.getLocation().getPosition());

		} else {

			this.client.setDestination(null);
		}

		currentDestination = parking;
	}

	public void confirmParkingReached(LdmParkingPoi parking) {

		logStatusAction(parking, PoiAction.ACTION__STATUS__PARKING_REACHED);
		reachedParking = parking;
	}

	public ParkingDestination updateLdm(LdmStation vehicule, List<LdmPoi> pois) {
		ParkingDestination parkingDestination = new ParkingDestination();

		// Stays at MAX_VALUE if the destination is absent from pois, so it cannot be reached in
		// that call.
		double distanceParking = Double.MAX_VALUE;
		LdmParkingPoi closestParking = null;
		double distanceClosestParking = Double.MAX_VALUE;

		int parkingLotFrequency = 0;
		for (LdmPoi poi : pois) {
			if (!(poi instanceof LdmParkingPoi)) {
				continue;
			}
			parkingLotFrequency++;
			LdmParkingPoi parking = (LdmParkingPoi) poi;
			Point location = parking.getLocation().getPosition();
			double distance = MapMatching.distance(vehicule.getLatitude(), vehicule.getLongitude(), location.y,
					location.x);

			if (distance < PARKING_BASELINE_RADIUS && distance < distanceClosestParking) {
				distanceClosestParking = distance;
				closestParking = parking;
			}

			if (currentDestination != null && currentDestination.getProviderId() == parking.getProviderId()
					&& currentDestination.getId() == parking.getId()) {
				currentDestination = parking;
				distanceParking = distance;
			}
		}

		// While confirmed, the state is dropped once the closest lot is missing, farther than 50,
		// or a different lot; e.g. being 80 from the reached lot clears it although it is within
		// the 500 baseline.
		if (reachedParking != null) {
			LogFactory.getLog().log(TAG + "Parking confirmed reached");
			parkingDestination.status = ParkingDestination.ParkingDestinationStatus.REACHED_PARKING_CONFIRMED;
			parkingDestination.parking = reachedParking;

			if (closestParking == null || distanceClosestParking > PARKING_REACHED_RADIUS
					|| (closestParking.getProviderId() != reachedParking.getProviderId() || closestParking.getId() != reachedParking
							.getId())) {
				reachedParking = null;
				currentDestination = null;
				LogFactory.getLog().log(TAG + "Reached parking was left, restarting search");
			}
		} else {
			if (currentDestination == null) {

				if (lastClosest == null) {
					if (closestParking != null) {
						logStatusAction(closestParking, PoiAction.ACTION__STATUS__PARKING_SELECTED);
						LogFactory.getLog().log(TAG + "Now close to parking n\u00b0" + closestParking.getId());
					}
				} else {
					if (closestParking == null) {
						logStatusAction(lastClosest, PoiAction.ACTION__STATUS__PARKING_ABORTED);

					} else if (lastClosest.getProviderId() != closestParking.getProviderId()
							|| lastClosest.getId() != closestParking.getId()) {
						logStatusAction(lastClosest, PoiAction.ACTION__STATUS__PARKING_ABORTED);
						logStatusAction(closestParking, PoiAction.ACTION__STATUS__PARKING_SELECTED);
						LogFactory.getLog().log(TAG + "Close parking changed, now n\u00b0" + closestParking.getId());

					} else {

						// Same lot as before: a change in remaining spots is logged as a fresh
						// selection so the new count is recorded.
						if (lastClosest.getRemainingSpots() != closestParking.getRemainingSpots()) {
							logStatusAction(closestParking, PoiAction.ACTION__STATUS__PARKING_SELECTED);
							LogFactory.getLog().log(TAG + "Close parking update n\u00b0" + closestParking.getId());
						} else {
							LogFactory.getLog().log(TAG + "Still close to parking n\u00b0" + closestParking.getId());
						}

					}
				}

				if (closestParking != null) {
					parkingDestination.parking = closestParking;

					// Without this status the method returns null, so a nearby lot alone is not
					// reported.
					if (distanceClosestParking < PARKING_REACHED_RADIUS
							&& vehicule.getSpeed() < MIN_SPEED_TRIGGER_CONFIRMATION) {
						parkingDestination.status = ParkingDestination.ParkingDestinationStatus.REACHED_PARKING;
						LogFactory.getLog().log(
								TAG + "Automatic selected parking reached, parking n\u00b0"
										+ parkingDestination.parking.getId() + ", asking confirmation");
					}
				}
			} else {

				parkingDestination.parking = currentDestination;
				parkingDestination.status = ParkingDestination.ParkingDestinationStatus.DRIVING_TO_SELECTED_DESTINATION;

				LogFactory.getLog().log(TAG + "Destination is parking n\u00b0" + parkingDestination.parking.getId());

				// Sets reachedParking, so from the next call the confirmed branch takes over.
				if (distanceParking < PARKING_REACHED_RADIUS) {
					LogFactory.getLog().log(
							TAG + "Selected destination is reached ! parking n\u00b0"
									+ parkingDestination.parking.getId());
					confirmParkingReached(currentDestination);
				}
			}
		}

		// Updated on every call, whichever branch ran, so the next transition is logged against
		// the latest closest lot.
		lastClosest = closestParking;

		if (parkingDestination.status == null) {

			return null;
		}

		// Counts only parking POIs in this list, whereas logged actions use the size of the
		// client's whole POI list.
		parkingDestination.parkingLotFrequency = parkingLotFrequency;
		return parkingDestination;
	}

	private void logStatusAction(LdmParkingPoi poi, int action) {
		logAction(poi, PoiAction.MODEL__STATUS, action);
	}

	private void logAwarenessAction(LdmParkingPoi poi, int action) {
		logAction(poi, PoiAction.MODEL__AWARENESS, action);
	}

	private void logPresentationAction(LdmParkingPoi poi, int action) {
		logAction(poi, PoiAction.MODEL__PRESENTATION, action);
	}

	private void logAction(LdmParkingPoi poi, int modelId, int action) {
		PoiAction actionPoi = createBaseAction(poi);
		actionPoi.setModelId(modelId);
		actionPoi.setActionId(action);

		IntercorLogCreator.getInstance().addAction(actionPoi);
	}

	private PoiAction createBaseAction(LdmParkingPoi poi) {
		PoiAction action = new PoiAction();
		action.setProviderId(poi.getProviderId());
		action.setPoiType(poi.getType().getValue());
		action.setBasicPoiNumber(poi.getId());

		// The two sentinel values carry no count, so available spaces are set only for a real
		// number.
		if (poi.getRemainingSpots() != LdmParkingPoi.REMAINING_SPOTS_FREESPACES && poi.getRemainingSpots() != LdmParkingPoi.REMAINING_SPOTS_UNAVAILABLE) { 
			action.setParkingSpacesAvailable(poi.getRemainingSpots());
		}

		action.setParkingLotFrequency(client.getPois().size());

		return action;
	}

	/**
	 * Sends a zero position before disabling search mode, even if no search was active.
	 */
	public synchronized void stopSearching() {
		client.updatePosition(0.0, 0.0, 0.0);
		client.setParkingSearchModeEnabled(false);
		searching = false;
	}

	public boolean isDestination(int providerId, int poiId) {
		if (currentDestination == null) {
			return false;
		}
		return (currentDestination.getProviderId() == providerId && currentDestination.getId() == poiId);
	}
}
