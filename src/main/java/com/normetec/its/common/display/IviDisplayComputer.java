/*
 * Turns in-vehicle information messages held in the local dynamic map into display screens.
 * searchForIvi keeps messages by status, validity against the local station's time, distance,
 * map-matched zone, travel direction and vehicle weight. buildDisplayByRelevanceZone builds
 * screens for every zone of one message without position, direction or weight checks. Both hand
 * each zone's containers to createDisplayFromContainers, which emits text screens, then one
 * combined lane screen, then one sign screen per remaining general container.
 */
package com.normetec.its.common.display;

import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.ldm.ivi.IviContainer;
import com.normetec.its.common.ldm.ivi.IviDirection;
import com.normetec.its.common.ldm.ivi.IviGeneralContainer;
import com.normetec.its.common.ldm.ivi.IviRoadSign;
import com.normetec.its.common.ldm.ivi.IviStatus;
import com.normetec.its.common.ldm.ivi.IviText;
import com.normetec.its.common.ldm.ivi.IviTextContainer;
import com.normetec.its.common.ldm.ivi.IviZone;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.mapmatching.MapMatching;
import com.normetec.its.common.mapmatching.MatchResult;
import com.normetec.its.common.mapmatching.UTMProjectionUtil;
import com.normetec.its.common.utils.MapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IviDisplayComputer {

	/**
	 * Messages whose reference point is farther than this from the station, as measured by
	 * MapMatching.distance, are skipped before any zone is map-matched.
	 */
	public static final int MAX_DISTANCE_TO_TRY_MATCH = 1500;
	/**
	 * Default weight for the one-argument search; container minimum and maximum weights are both
	 * inclusive, so a weight equal to either bound passes.
	 */
	public static final int PASSENGER_CAR_WEIGHT = 2000;
	private static final String TAG = "[IviDisplayComputer] ";

	/**
	 * Searches for IVI that can be relevant now for a passenger car.
	 * 
	 * @param ldm
	 * @return the display, or null if nothing is relevant
	 */
	public static IviDisplay searchForIvi(Ldm ldm) {
		return searchForIvi(ldm, PASSENGER_CAR_WEIGHT);
	}

	/**
	 * Searches for IVI that can be relevant now for vehicle characteristics
	 * described by the weight parameter.
	 * 
	 * @param ldm
	 * @param weight vehicle weight
	 * @return the display, or null if nothing is relevant
	 */
	public static IviDisplay searchForIvi(Ldm ldm, int weight) {
		List<IviDisplay.IviScreen> ivis = new ArrayList<>();
		Point point = new Point(ldm.getLocalStation().getLongitude(), ldm.getLocalStation().getLatitude());

		// Point holds longitude as x and latitude as y; the UTM zone comes from the longitude and
		// a negative latitude selects the southern hemisphere.
		UTMProjectionUtil util = UTMProjectionUtil.getInstance(UTMProjectionUtil.getUtmZone(point.x), point.y < 0);
		Point mapPoint = util.toUTM(point);

		for (LdmIvi ldmIvi : ldm.getIvis()) {
			if (ldmIvi.getStatus() == IviStatus.cancellation || ldmIvi.getStatus() == IviStatus.negation) {
				continue;
			}

			// Start and end times are compared with the local station's time, and an unavailable
			// timestamp leaves that side of the validity window open.
			if (ldmIvi.getStartTime() != LdmIvi.TIMESTAMP_UNAVAILABLE && ldmIvi.getStartTime() > ldm.getLocalStation().getTime()) {
				LogFactory.getLog().log("Ivi n°" + ldmIvi.getProviderId() + "/" + ldmIvi.getId() + " is not yet valid");
				continue;
			}

			if (ldmIvi.getEndTime() != LdmIvi.TIMESTAMP_UNAVAILABLE && ldmIvi.getEndTime() < ldm.getLocalStation().getTime()) {
				LogFactory.getLog().log("Ivi n°" + ldmIvi.getProviderId() + "/" + ldmIvi.getId() + " is not valid anymore");
				continue;
			}

			if (MapMatching.distance(point.y, point.x, ldmIvi.getReferencePoint().y, ldmIvi.getReferencePoint().x) > MAX_DISTANCE_TO_TRY_MATCH) {
				continue;
			}

			// Each zone is matched on its own, so one message can add screens for several zones,
			// each tagged with its zone id.
			for (IviZone currentZone : ldmIvi.getZones().values()) {
				MatchResult result = MapMatching.getInstance().match(mapPoint, ldm.getLocalStation(), currentZone, util);
				// Zones the station cannot be matched to are skipped.
				if (result == null) {
					continue;
				}

				boolean sameDirection = false;
				boolean oppositeDirection = false;
				double theta = ldm.getLocalStation().getHeading();

				// a zone heading of 3601 means no heading is set
				if (IviZone.Type.SEGMENT.equals(currentZone.getType())) {
					if (currentZone.getHeading() == LdmIvi.ZONE_HEADING_UNAVAILABLE) {
						// Without a zone heading, the matched projection heading decides: same
						// direction when it lies within MAX_BEARING_DEVIATION of the reversed
						// vehicle heading, opposite when within it of the vehicle heading; for
						// heading 350 the reversed heading is (350 + 180) % 360 = 170.
						sameDirection = MapMatching.bearingDeviation(result.getProjectionHeading(), (theta + 180) % 360) <= MapMatching.MAX_BEARING_DEVIATION;
						oppositeDirection = MapMatching.bearingDeviation(result.getProjectionHeading(), theta) <= MapMatching.MAX_BEARING_DEVIATION;
					} else {
						// With a zone heading, same direction means the zone heading is close to
						// the vehicle heading, and opposite means it is close to the reversed
						// heading.
						sameDirection = MapMatching.bearingDeviation(currentZone.getHeading(), theta) <= MapMatching.MAX_BEARING_DEVIATION;
						oppositeDirection = MapMatching.bearingDeviation(currentZone.getHeading(), (theta + 180) % 360) <= MapMatching.MAX_BEARING_DEVIATION;
					}
				} else if (IviZone.Type.AREA.equals(currentZone.getType())) {
					if (currentZone.getHeading() == LdmIvi.ZONE_HEADING_UNAVAILABLE) {
						// An area with no heading accepts containers of every direction value.
						sameDirection = true;
						oppositeDirection = true;
					} else {
						sameDirection = MapMatching.bearingDeviation(currentZone.getHeading(), theta) <= MapMatching.MAX_BEARING_DEVIATION;
						oppositeDirection = MapMatching.bearingDeviation(currentZone.getHeading(), (theta + 180) % 360) <= MapMatching.MAX_BEARING_DEVIATION;
					}
				} else {
					continue;
				}

				List<IviGeneralContainer> genContainers = new ArrayList<>(16);
				List<IviTextContainer> otherContainers = new ArrayList<>(16);

				// checking containers relevant to this zone
				for (IviContainer container : ldmIvi.getContainers()) {
					if (!container.getRelevanceZoneIds().contains(currentZone.getId())) {
						// ivi container not relevant to this icare zone
						continue;
					}

					// A general container needs a direction match and a weight match: a missing,
					// unused or same-direction value requires sameDirection, opposite requires
					// oppositeDirection, both requires either, and a value matching none of these
					// branches is not filtered.
					if (container instanceof IviGeneralContainer) {
						IviGeneralContainer iviGenContainer = (IviGeneralContainer) container;

						// checking if container is in the good direction
						if (container.getDirection() == null || container.getDirection() == IviDirection.valueNotUsed || container.getDirection() == IviDirection.sameDirection) {
							// vehicle in area or in same direction as segment
							if (!sameDirection) {
								continue;
							}
						} else if (container.getDirection() == IviDirection.oppositeDirection) {
							// vehicle in opposite direction as segment
							if (!oppositeDirection) {
								continue;
							}
						} else if (container.getDirection() == IviDirection.bothDirections) {
							if (!(oppositeDirection || sameDirection)) {
								continue;
							}
						}

						// checking if weight is compatible with characteristics (-1 means unset)
						if (iviGenContainer.getVehicleCharacteristics().getMinWeight() != LdmIvi.WEIGHT_UNAVAILABLE
								&& weight < iviGenContainer.getVehicleCharacteristics().getMinWeight()) {
							continue;
						}

						if (iviGenContainer.getVehicleCharacteristics().getMaxWeight() != LdmIvi.WEIGHT_UNAVAILABLE
								&& weight > iviGenContainer.getVehicleCharacteristics().getMaxWeight()) {
							continue;
						}

						genContainers.add(iviGenContainer);
					} else {
						// Text containers are kept only when sameDirection holds, whatever
						// direction they declare; containers of any other type are dropped.
						if (container instanceof IviTextContainer && sameDirection) {
							otherContainers.add(((IviTextContainer) container));
						}
					}
				}

				// Screens come back as text screens, then at most one lane screen, then one per
				// sign container; their identifiers are filled in just below.
				List<IviDisplay.IviScreen> ldmIvis = createDisplayFromContainers(genContainers, otherContainers, ldmIvi.getProtocolVersion());

				for (IviDisplay.IviScreen screen : ldmIvis) {
					screen.providerId = ldmIvi.getProviderId();
					screen.id = ldmIvi.getId();
					// zoneId is set on this path, while sendingStationId is left at its default.
					screen.zoneId = currentZone.getId();
				}

				ivis.addAll(ldmIvis);
			}
		}

		// An empty result is reported as null rather than as a display with no screens.
		if (ivis.isEmpty()) {
			return null;
		}
		IviDisplay display = new IviDisplay();
		display.setScreens(ivis);

		return display;
	}

	private static List<IviDisplay.IviScreen> createDisplayFromContainers(List<IviGeneralContainer> genContainers, List<IviTextContainer> otherContainers,
			int protocolVersion) {
		List<IviDisplay.IviScreen> screens = new ArrayList<>();
		if (otherContainers.isEmpty() && genContainers.isEmpty()) {
			LogFactory.getLog().log(TAG + "No relevant containers, nothing to display");
			return screens;
		}

		screens.addAll(extractTextsFromContainers(otherContainers));

		List<IviGeneralContainer> laneGenContainers = new ArrayList<>();
		List<IviGeneralContainer> signGenContainers = new ArrayList<>();

		// A general container naming at least one applicable lane feeds the shared lane screen;
		// one with a null or empty lane list becomes its own sign screen.
		for (IviGeneralContainer gc : genContainers) {
			if (gc.getApplicableLanes() != null && !gc.getApplicableLanes().isEmpty()) {
				laneGenContainers.add(gc);
			} else {
				signGenContainers.add(gc);
			}
		}

		// Filled by the lane extraction with one subtext per lane, then stored on the lane screen.
		HashMap<Integer, String> sublanes = new HashMap<>();
		Map<Integer, IviRoadSign> lanes = extractLaneConfigurationFromContainers(laneGenContainers, sublanes, protocolVersion);
		// Null when no lane other than 14 was collected, including when there are no lane
		// containers, so no lane screen is added.
		if (lanes != null) {
			IviDisplay.IviScreen screen = new IviDisplay.IviScreen();
			screen.lanes = lanes;
			screen.lanesSubtext = sublanes;
			screens.add(screen);
		}

		for (IviGeneralContainer iviGeneralContainer : signGenContainers) {
			screens.add(extractFromGeneralContainer(iviGeneralContainer));
		}

		return screens;
	}

	/**
	 * Builds a screen from the road sign and extra texts of a general container.
	 * 
	 * @param container
	 * @return the screen
	 */
	private static IviDisplay.IviScreen extractFromGeneralContainer(IviGeneralContainer container) {
		// Main text and subtext come from the extra texts, so the screen can carry a sign with
		// null main text.
		IviDisplay.IviScreen screen = fromIviTextList(container.getExtraText());
		screen.sign = container.getRoadSign();

		return screen;
	}

	/**
	 * Computes a display for each icare zone which is relevant for the ivi.
	 * 
	 * @param ldmIvi
	 * @return the map of displays for each icare zone
	 */
	public static Map<IviZone, IviDisplay> buildDisplayByRelevanceZone(LdmIvi ldmIvi) {
		// Without the time check this overload never returns null, though the map may be empty.
		return buildDisplayByRelevanceZone(ldmIvi, false);
	}

	/**
	 * Computes a display for each icare zone which is relevant for the ivi.
	 * 
	 * @param ldmIvi
	 * @param currentTimeSlot if true, returns null when the ivi is not currently valid
	 * @return the map of displays for each icare zone
	 */
	public static Map<IviZone, IviDisplay> buildDisplayByRelevanceZone(LdmIvi ldmIvi, boolean currentTimeSlot) {
		if (currentTimeSlot) {
			if (ldmIvi.getStatus() == IviStatus.cancellation || ldmIvi.getStatus() == IviStatus.negation) {
				return null;
			}

			// Validity is checked against the system clock here, whereas searchForIvi uses the
			// local station's time.
			if (ldmIvi.getStartTime() != LdmIvi.TIMESTAMP_UNAVAILABLE && ldmIvi.getStartTime() > System.currentTimeMillis()) {
				return null;
			}

			if (ldmIvi.getEndTime() != LdmIvi.TIMESTAMP_UNAVAILABLE && ldmIvi.getEndTime() < System.currentTimeMillis()) {
				return null;
			}
		}

		// Insertion order keeps zones in the iteration order of the message's zone map, and a zone
		// yielding no screens gets no entry.
		Map<IviZone, IviDisplay> ivis = new LinkedHashMap<>();

		for (IviZone currentZone : ldmIvi.getZones().values()) {
			List<IviGeneralContainer> genContainers = new ArrayList<>(16);
			List<IviTextContainer> otherContainers = new ArrayList<>(16);

			// checking containers relevant to this zone
			for (IviContainer container : ldmIvi.getContainers()) {
				if (!container.getRelevanceZoneIds().contains(currentZone.getId())) {
					// ivi container not relevant to this icare zone
					continue;
				}

				// No direction or weight filtering is done here, so every general and text
				// container relevant to the zone is used.
				if (container instanceof IviGeneralContainer) {
					IviGeneralContainer iviGenContainer = (IviGeneralContainer) container;
					genContainers.add(iviGenContainer);
				} else {
					if (container instanceof IviTextContainer) {
						otherContainers.add(((IviTextContainer) container));
					}
				}
			}

			List<IviDisplay.IviScreen> screens = createDisplayFromContainers(genContainers, otherContainers, ldmIvi.getProtocolVersion());

			if (!screens.isEmpty()) {
				for (IviDisplay.IviScreen screen : screens) {
					screen.providerId = ldmIvi.getProviderId();
					screen.id = ldmIvi.getId();
					// zoneId is left at its default here; the zone is the key of the returned map
					// instead.
					screen.sendingStationId = ldmIvi.getSendingStationId();
				}

				IviDisplay display = new IviDisplay();
				display.setScreens(screens);
				ivis.put(currentZone, display);
			}
		}

		return ivis;
	}

	private static List<IviDisplay.IviScreen> extractTextsFromContainers(List<IviTextContainer> containers) {
		if (containers == null) {
			return null;
		}

		List<IviDisplay.IviScreen> ivis = new ArrayList<>(containers.size());

		for (IviTextContainer textContainer : containers) {
			if (textContainer.getText() == null || textContainer.getText().isEmpty()) {
				continue;
			}

			IviDisplay.IviScreen ivi = fromIviTextList(textContainer.getText());
			// A container whose texts are all subtext markers leaves mainText null and yields no
			// screen, even if it had a subtext.
			if (ivi.mainText != null) {
				ivis.add(ivi);
			}
		}

		return ivis;
	}

	private static IviDisplay.IviScreen fromIviTextList(List<IviText> texts) {
		IviDisplay.IviScreen ivi = new IviDisplay.IviScreen();
		ivi.mainText = "";

		if (texts != null) {
			for (IviText text : texts) {
				// Content of more than four characters wrapped in // is a subtext with the markers
				// removed, and a later one replaces an earlier one; for example Slow, //2 km//,
				// Works gives main text Slow and Works on two lines and subtext 2 km, while ////
				// stays in the main text.
				if (text.getContent() != null && text.getContent().startsWith("//") && text.getContent().endsWith("//") && text.getContent().length() > 4) {
					ivi.subtext = text.getContent().substring(2, text.getContent().length() - 2);
					continue;
				}
				if (!ivi.mainText.isEmpty()) {
					ivi.mainText += "\n";
				}
				// Null content adds an empty line: after Slow it leaves Slow followed by a
				// newline.
				ivi.mainText += (text.getContent() == null ? "" : text.getContent());
			}
		}
		if (ivi.mainText.isEmpty()) {
			ivi.mainText = null;
		}

		return ivi;
	}

	/**
	 * Unlike fromIviTextList, the first marker-wrapped text wins here, using the same
	 * more-than-four-characters rule.
	 */
	private static String findSubtext(List<IviText> eles) {
		String subtext = null;
		if (eles != null) {
			for (IviText ele : eles) {
				if (ele.getContent() != null && ele.getContent().startsWith("//") && ele.getContent().endsWith("//") && ele.getContent().length() > 4) {
					subtext = ele.getContent().substring(2, ele.getContent().length() - 2);
					break;
				}
			}
		}
		return subtext;
	}

	private static Map<Integer, IviRoadSign> extractLaneConfigurationFromContainers(List<IviGeneralContainer> genContainers, Map<Integer, String> sublanes, int protocolVersion) {
		Map<Integer, IviRoadSign> lanes = new LinkedHashMap<>(16);

		int minLane = Integer.MAX_VALUE;
		int maxLane = Integer.MIN_VALUE;

		for (IviGeneralContainer container : genContainers) {
			for (Integer lane : container.getApplicableLanes()) {
				// A later container naming the same lane replaces that lane's sign.
				lanes.put(lane, container.getRoadSign());

				// Lane 14 is stored but left out of the minimum and maximum, so it never widens
				// the gap-filling range; lanes 1 and 14 fill nothing between them.
				if (lane != 14) {
					if (lane.intValue() > maxLane) {
						maxLane = lane;
					}

					if (lane.intValue() < minLane) {
						minLane = lane;
					}
				}

				String sub = findSubtext(container.getExtraText());
				if (sub != null) {
					sublanes.put(lane, sub);
				}
			}
		}

		// Both bounds unchanged means no lane other than 14 was seen, and the whole map, including
		// any lane-14 sign, is discarded.
		if (minLane == Integer.MAX_VALUE && maxLane == Integer.MIN_VALUE) {
			return null;
		} else {
			// fill the gaps between the lanes with empty lanes
			for (int i = minLane; i <= maxLane; i++) {
				// For lanes 1 and 4, lanes 2 and 3 are added with a null sign; an existing entry
				// is never overwritten.
				if (!lanes.containsKey(i)) {
					lanes.put(i, null);
				}
			}

			// The result is sorted by lane number through MapUtils, with a flag that is true only
			// for protocol version 2.
			return MapUtils.sortByKey(lanes, protocolVersion == 2);
		}
	}
}
