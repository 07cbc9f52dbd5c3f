/*
 * Picks the single hazard event from the local dynamic map that matters most to the local station
 * and turns it into an EventDisplay with distance, quality, label and road sign. searchForDENM
 * measures distance ahead of the vehicle, either by map-matching the event's trace or by
 * straight-line distance filtered on bearing and heading. searchForDENMOnHistory instead measures
 * the station against the event's history path. Both keep only events closer than their relevance
 * distance and return the nearest, or null. causeToRoadSign turns a cause and subcause into the
 * IviRoadSign that IviUtils draws.
 */
package com.tallevio.cmobile.utils;

import android.content.Context;
import android.location.Location;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.ldm.ivi.IviRoadSign;
import com.normetec.its.common.mapmatching.MapMatching;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.beans.EventDisplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EventUtils {

    /**
     * Returns the nearest active event ahead of the local station, or null when none qualifies;
     * the stored distance is in meters, truncated to int.
     */
    public static EventDisplay searchForDENM(Ldm ldm, Context context) {
        List<EventDisplay> candidates = new ArrayList<>();
        LdmStation localStation = ldm.getLocalStation();

        for (LdmEvent event : ldm.getEvents()) {
            // Skips events whose termination is set to anything other than 'no', and events
            // detected later than the local station's time; a null termination counts as still
            // active.
            if ((event.getTermination() != null && event.getTermination() != EtsiTypes.Termination.no) || event.getDetectionTime() > ldm.getLocalStation().getTime()) {
                continue;
            }
            // Integer.MAX_VALUE when the event gives no relevance distance, so such events pass
            // every distance check below.
            int relevanceDistance = getRelevanceDistanceMeters(event);
            // With a first trace of at least two points, distance comes from map matching; a
            // negative result counts as no match and drops the event.
            if (eventHasTrace(event.getTraces())) {
                double distanceMeters = MapMatching.getInstance().match(localStation, event);
                if (distanceMeters >= 0 && distanceMeters < relevanceDistance) {
                    candidates.add(createEventDisplay(event, (int) distanceMeters, relevanceDistance, context));
                }
            } else {
                // distanceBetween puts the distance in meters in results[0] and the initial
                // bearing in degrees from station to event in results[1]; y is latitude and x is
                // longitude.
                float[] results = new float[2];
                Location.distanceBetween(localStation.getLatitude(), localStation.getLongitude(), event.getCoordinate().y, event.getCoordinate().x, results);
                // Gap between the station's heading and the direction to the event; under 35
                // degrees keeps only events roughly in front of the vehicle.
                double bearingDeviation = MapMatching.bearingDeviation(localStation.getHeading(), results[1]);
                if (results[0] < relevanceDistance && bearingDeviation < 35) {
                    // Starts from the station's own heading, so an event with neither a heading
                    // nor two history points is checked against that same heading below.
                    double eventHeading = localStation.getHeading();
                    // An unavailable event heading is ignored. The bearing between the first two
                    // history points replaces it when at least two exist.
                    if (event.getHeading() != LdmEvent.HEADING_UNAVAILABLE) {
                        eventHeading = event.getHeading();
                    } else if (event.getEventHistory() != null && event.getEventHistory().size() > 1) {
                        eventHeading = MapMatching.bearing(event.getEventHistory().get(0), event.getEventHistory().get(1));
                    }
                    // Keeps the event only when its heading is within 60 degrees of the station's,
                    // so it concerns traffic going the same way.
                    if (MapMatching.bearingDeviation(localStation.getHeading(), eventHeading) < 60) {
                        candidates.add(createEventDisplay(event, (int) results[0], relevanceDistance, context));
                    }
                }
            }
        }

        if (!candidates.isEmpty()) {
            // Use the closest event
            Collections.sort(candidates, new Comparator<EventDisplay>() {
                @Override
                public int compare(EventDisplay left, EventDisplay right) {
                    // Uses the sign of the double difference; ascending order puts the closest
                    // candidate at index 0, and the stable sort keeps equal distances in event
                    // order.
                    double diff = left.getDistance() - right.getDistance();
                    if (diff < 0) {
                        return -1;
                    } else if (diff > 0) {
                        return 1;
                    }
                    return 0;
                }
            });
            return candidates.get(0);
        }
        return null;
    }

    /**
     * Same selection as searchForDENM, but distance is measured along each event's history path
     * and there is no termination or detection time filter; events without history are skipped.
     */
    public static EventDisplay searchForDENMOnHistory(Ldm ldm, Context context) {
        List<EventDisplay> candidates = new ArrayList<>();
        LdmStation localStation = ldm.getLocalStation();

        for (LdmEvent event : ldm.getEvents()) {
            int relevanceDistance = getRelevanceDistanceMeters(event);
            if (event.getEventHistory() == null || event.getEventHistory().isEmpty()) {
                continue;
            }
            // A negative result means the station could not be placed on the history path.
            int distance = MapMatching.getInstance().matchOnHistory(localStation, event);
            if (distance >= 0 && distance < relevanceDistance) {
                candidates.add(createEventOnHistoryDisplay(event, distance, relevanceDistance, context));
            }
        }

        if (!candidates.isEmpty()) {
            // Use the closest event
            Collections.sort(candidates, new Comparator<EventDisplay>() {
                @Override
                public int compare(EventDisplay left, EventDisplay right) {
                    double diff = left.getDistance() - right.getDistance();
                    if (diff < 0) {
                        return -1;
                    } else if (diff > 0) {
                        return 1;
                    }
                    return 0;
                }
            });
            return candidates.get(0);
        }
        return null;
    }

    /**
     * Maps the relevance enum to an upper bound in meters, e.g. lessThan200m gives 200. Null, or a
     * constant not listed, gives Integer.MAX_VALUE, which removes the distance limit.
     */
    private static int getRelevanceDistanceMeters(LdmEvent event) {
        if (event.getRelevanceDistance() != null) {
            switch (event.getRelevanceDistance()) {
                case lessThan50m:
                    return 50;
                case lessThan100m:
                    return 100;
                case lessThan200m:
                    return 200;
                case lessThan500m:
                    return 500;
                case lessThan1000m:
                    return 1000;
                case lessThan5km:
                    return 5000;
                case lessThan10km:
                    return 10000;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * True only when the first trace exists and has at least two points; later traces are not
     * looked at.
     */
    private static boolean eventHasTrace(List<List<Point>> traces) {
        return traces != null && !traces.isEmpty() && traces.get(0).size() > 1;
    }

    /**
     * distancePercent is the share of the relevance distance still left: 120 m with a 200 m
     * relevance gives 100 - 60 = 40, and 0 m gives 100. A missing information quality becomes 0,
     * and an unknown cause gets the cause_unavailable string.
     */
    private static EventDisplay createEventDisplay(LdmEvent event, int distance, int relevanceDistance, Context context) {
        int informationQuality = event.getInformationQuality() != null ? event.getInformationQuality().getValue() : 0;
        int distancePercent = (int) ((100.0 - ((distance * 100.0) / relevanceDistance)));

        CauseLabel label = DenmCauses.getCausesFile(context).getCause(event.getCause());
        String causeLabel = label == null ? context.getString(R.string.cause_unavailable) : label.getLabel();

        EventDisplay eventDisplay = new EventDisplay(event.getCause(), event.getSubcause(), distance, informationQuality,
                distancePercent, causeLabel);
        eventDisplay.setStationId(event.getOriginatingStationId());
        eventDisplay.setSeqno(event.getSequenceNumber());
        eventDisplay.setIso14823sign(causeToRoadSign(event.getCause(), event.getSubcause()));
        return eventDisplay;
    }

    /**
     * distancePercent is the distance as a share of the history path length: 150 m along a 600 m
     * path gives 25. The length, truncated to int, is stored on the display, which is marked as
     * coming from history.
     */
    private static EventDisplay createEventOnHistoryDisplay(LdmEvent event, int distance, int relevanceDistance, Context context) {
        int informationQuality = event.getInformationQuality() != null ? event.getInformationQuality().getValue() : 0;
        double length = getEventHistoryLength(event);
        int distancePercent = (int) ((distance * 100.0) / length);

        CauseLabel label = DenmCauses.getCausesFile(context).getCause(event.getCause());
        String causeLabel = label == null ? context.getString(R.string.cause_unavailable) : label.getLabel();

        EventDisplay eventDisplay = new EventDisplay(event.getCause(), event.getSubcause(), distance, informationQuality,
                distancePercent, causeLabel);
        eventDisplay.setLength((int) length);
        eventDisplay.setStationId(event.getOriginatingStationId());
        eventDisplay.setSeqno(event.getSequenceNumber());
        eventDisplay.setIso14823sign(causeToRoadSign(event.getCause(), event.getSubcause()));
        eventDisplay.setHistory(true);
        return eventDisplay;
    }

    /**
     * Get event length, computed with its historic points.
     *
     * @return Length in meters
     */
    private static double getEventHistoryLength(LdmEvent event) {
        // -1 marks missing history; searchForDENMOnHistory skips such events before this is
        // reached.
        if (event.getEventHistory() == null || event.getEventHistory().isEmpty()) {
            return -1;
        }
        double total = 0;
        // Sums the distances between consecutive points, so a single point gives 0.
        for (int i = 1; i < event.getEventHistory().size(); i++) {
            total += MapMatching.distance(event.getEventHistory().get(i - 1).y,
                    event.getEventHistory().get(i - 1).x,
                    event.getEventHistory().get(i).y,
                    event.getEventHistory().get(i).x);
        }
        return total;
    }

    /**
     * Returns null for any cause not listed; every non-null sign has country code "signs/FR".
     * Causes 11 and 12 choose the pictogram by subcause, and cause 17 chooses both category and
     * pictogram: subcauses 0, 1, 3 and 5 give a danger warning, any other a road condition.
     */
    public static IviRoadSign causeToRoadSign(int cause, int subcause) {
        IviRoadSign sign = new IviRoadSign();
        sign.setCountryCode("signs/FR");

        if (cause == 1) {
            sign.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.roadCondition);
            sign.setPictogramCategoryCode(111);
        } else if (cause == 2) {
            sign.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.roadCondition);
            sign.setPictogramCategoryCode(112);
        } else if (cause == 3) {
            sign.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.dangerWarning);
            sign.setPictogramCategoryCode(348);
        } else if (cause == 6) {
            sign.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.dangerWarning);
            sign.setPictogramCategoryCode(254);
        } else if (cause == 9) {
            sign.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.dangerWarning);
            sign.setPictogramCategoryCode(255);
        } else if (cause == 10) {
            sign.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.dangerWarning);
            sign.setPictogramCategoryCode(999);
        } else if (cause == 11) {
            sign.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.dangerWarning);
            if (subcause == 2) {
                sign.setPictogramCategoryCode(364);
            } else {
                sign.setPictogramCategoryCode(363);
            }
        } else if (cause == 12) {
            sign.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.dangerWarning);
            if (subcause == 1) {
                sign.setPictogramCategoryCode(239);
            } else if (subcause == 2 || subcause == 3) {
                sign.setPictogramCategoryCode(381);
            } else {
                sign.setPictogramCategoryCode(241);
            }
        } else if (cause == 17) {
            if (subcause == 0 || subcause == 1 || subcause == 3 || subcause == 5) {
                sign.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.dangerWarning);
                sign.setPictogramCategoryCode(361);
            } else {
                sign.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.roadCondition);
                sign.setPictogramCategoryCode(114);
            }
        } else if (cause == 18) {
            sign.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.roadCondition);
            sign.setPictogramCategoryCode(114);
        } else {
            // Not implemented
            sign = null;
        }
        return sign;
    }
}
