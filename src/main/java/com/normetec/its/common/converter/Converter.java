/*
 * Converts local-dynamic-map objects to json-smart JSON objects and back: stations, events,
 * intersection topologies with their lanes, IVI messages, points of interest, signal request and
 * signal status messages, and their repetition triggers. It does so through pairs of static
 * convertX and parseX methods that share no state. Writers mostly skip a field when it holds its
 * class's unavailable sentinel, null or an empty list. Readers mostly use containsKey to leave
 * such fields at the object's defaults, so the key names in each pair must match exactly. parseLdm
 * reads a whole map response by sending each top-level array to the matching parser. Most values
 * are read through toString() and a valueOf call, so numbers given as strings are accepted, while
 * a missing required key ends in an exception.
 */
package com.normetec.its.common.converter;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmActionId;
import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmEventTrigger;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmIviTrigger;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.LdmLaneConnection;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmPoiTrigger;
import com.normetec.its.common.ldm.LdmSrm;
import com.normetec.its.common.ldm.LdmSrmTrigger;
import com.normetec.its.common.ldm.LdmSsm;
import com.normetec.its.common.ldm.LdmSsmTrigger;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.LdmTopo;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.ldm.SignalPhase;
import com.normetec.its.common.ldm.ivi.IviComparisonOperator;
import com.normetec.its.common.ldm.ivi.IviContainer;
import com.normetec.its.common.ldm.ivi.IviDirection;
import com.normetec.its.common.ldm.ivi.IviGeneralContainer;
import com.normetec.its.common.ldm.ivi.IviIso3833VehicleType;
import com.normetec.its.common.ldm.ivi.IviLaneStatus;
import com.normetec.its.common.ldm.ivi.IviPassengerCapacity;
import com.normetec.its.common.ldm.ivi.IviRoadSign;
import com.normetec.its.common.ldm.ivi.IviStatus;
import com.normetec.its.common.ldm.ivi.IviText;
import com.normetec.its.common.ldm.ivi.IviTextContainer;
import com.normetec.its.common.ldm.ivi.IviType;
import com.normetec.its.common.ldm.ivi.IviVehicleCharacteristics;
import com.normetec.its.common.ldm.ivi.IviVehicleDimensions;
import com.normetec.its.common.ldm.ivi.IviZone;
import com.normetec.its.common.ldm.poi.LdmParkingPoi;
import com.normetec.its.common.ldm.poi.PoiOpeningPeriod;
import com.normetec.its.common.ldm.poi.PoiType;
import com.normetec.its.common.ldm.priority.IntersectionAccessPoint;
import com.normetec.its.common.ldm.priority.PriorityRequestor;
import com.normetec.its.common.ldm.priority.PriorityRequestorRole;
import com.normetec.its.common.ldm.priority.PriorityRequestorSubRole;
import com.normetec.its.common.ldm.priority.PriorityResponseStatus;
import com.normetec.its.common.ldm.priority.SignalRequest;
import com.normetec.its.common.ldm.priority.SignalStatusPackage;
import com.normetec.its.common.ldm.priority.TransitVehicleOccupancy;
import com.normetec.its.common.ldm.priority.TransitVehicleStatus;
import com.normetec.its.common.time.ITimeProvider;
import com.normetec.its.common.time.SystemTimeProvider;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Utilité : conversion des objets LDM en json et vice versa
 */
public class Converter {

    /**
     * Builds the flat station object that parseStation reads back. The six emergency keys are
     * written only for the emergency role. security falls back to the none value, so that key is
     * always present. pathHistory is left out when it is null or empty.
     */
    public static JSONObject convertStation(LdmStation station) {

        JSONObject obj = new JSONObject();
        obj.put("protocolVersion", station.getProtocolVersion());
        obj.put("id", station.getId());
        obj.put("type", station.getStationType().getValue());
        obj.put("latitude", station.getLatitude());

        obj.put("longitude", station.getLongitude());
        obj.put("speed", station.getSpeed());
        obj.put("length", station.getLength());
        obj.put("heading", station.getHeading());
        obj.put("ts", station.getTime());
        obj.put("altitude", station.getAltitude());
        obj.put("role", station.getVehicleRole().getValue());
        if( station.getPathHistory() != null && ! station.getPathHistory().isEmpty() )
            obj.put("pathHistory", convertCoordinates(station.getPathHistory()));
        if( station.getSecurityState() != null )
            obj.put("security", station.getSecurityState().getValue());
        else
            obj.put("security", EtsiTypes.SecurityState.none.getValue());

        if (station.getVehicleRole() == EtsiTypes.VehicleRole.emergency) {
            obj.put("lightBarInUse", station.isLightbarInUse());
            obj.put("sirenInUse", station.isSirenInUse());
            obj.put("incidentIndicationCause", station.getIncidentIndicationCause());
            obj.put("incidentIndicationSubcause", station.getIncidentIndicationSubcause());
            obj.put("requestForRightOfWay", station.isRequestForRightOfWay());
            obj.put("requestForFreeCrossingAtTrafficLight", station.isRequestForFreeCrossingAtTrafficLight());
        }

        obj.put("generationDeltaTime", station.getGenerationDeltaTime());

        return obj;
    }

    /**
     * Reads a station from the keys convertStation writes. id, type, latitude, longitude, speed,
     * heading, ts, altitude and role are required. The other keys are read only when present;
     * otherwise they keep the LdmStation defaults.
     */
    public static LdmStation parseStation(JSONObject obj) {

        LdmStation station = new LdmStation();

        if (obj.containsKey("protocolVersion"))
            station.setProtocolVersion(Integer.valueOf(obj.get("protocolVersion").toString()));

        station.setId(Long.valueOf(obj.get("id").toString()));
        station.setStationType(Integer.valueOf(obj.get("type").toString()));

        // The coarse STATION_TYPE is derived rather than read. A roadSideUnit station type becomes
        // RSU, and any other station type becomes BASIC_CAR.
        if (station.getStationType() == EtsiTypes.StationType.roadSideUnit)
            station.setType(LdmStation.STATION_TYPE.RSU);
        else
            station.setType(LdmStation.STATION_TYPE.BASIC_CAR);

        station.setLatitude(Double.valueOf(obj.get("latitude").toString()));
        station.setLongitude(Double.valueOf(obj.get("longitude").toString()));
        station.setSpeed(Double.valueOf(obj.get("speed").toString()));
        station.setHeading(Integer.valueOf(obj.get("heading").toString()));
        station.setTime(Long.valueOf(obj.get("ts").toString()));
        station.setAltitude(Double.valueOf(obj.get("altitude").toString()));
        station.setVehicleRole(EtsiTypes.VehicleRole.fromValue(Integer.valueOf(obj.get("role").toString())));
        if( obj.containsKey("pathHistory"))
            station.setPathHistory(parseCoordinates((JSONArray)obj.get("pathHistory")));

        // Emergency keys are read only for the emergency role. In that case lightBarInUse and
        // sirenInUse are required and the other four are optional.
        if (station.getVehicleRole() == EtsiTypes.VehicleRole.emergency) {
            station.setLightbarInUse(Boolean.valueOf(obj.get("lightBarInUse").toString()));
            station.setSirenInUse(Boolean.valueOf(obj.get("sirenInUse").toString()));
            if( obj.containsKey("incidentIndicationCause"))
                station.setIncidentIndicationCause(Integer.valueOf(obj.get("incidentIndicationCause").toString()));
            if( obj.containsKey("incidentIndicationSubcause"))
                station.setIncidentIndicationSubcause(Integer.valueOf(obj.get("incidentIndicationSubcause").toString()));
            if( obj.containsKey("requestForRightOfWay"))
                station.setRequestForRightOfWay(Boolean.valueOf(obj.get("requestForRightOfWay").toString()));
            if( obj.containsKey("requestForFreeCrossingAtTrafficLight"))
                station.setRequestForFreeCrossingAtTrafficLight(Boolean.valueOf(obj.get("requestForFreeCrossingAtTrafficLight").toString()));
        }

        // security is used as a position in SecurityState.values(), not passed through fromValue.
        // A value of 0 selects the first constant, and a negative value or one past the last
        // constant throws ArrayIndexOutOfBoundsException.
        if (obj.containsKey("security"))
            station.setSecurityState(EtsiTypes.SecurityState.values()[Integer.valueOf(obj.get("security").toString())]);

        if (obj.containsKey("generationDeltaTime"))
            station.setGenerationDeltaTime(Integer.valueOf(obj.get("generationDeltaTime").toString()));

        return station;
    }

    /**
     * Serialises an event as {"event": {...}}, with radius and repetitionDuration placed beside
     * the inner object only when they are positive. Inside, each optional field is written only
     * when it differs from its LdmEvent sentinel, is positive, or is non-null and non-empty, so
     * parseEvent leaves it at its default.
     */
    public static JSONObject convertEvent(LdmEvent event) {

        JSONObject eventobj = new JSONObject();
        eventobj.put("protocolVersion", event.getProtocolVersion());

        if (event.getSendingStationID() > 0)
            eventobj.put("sender", event.getSendingStationID());
        if (event.getOriginatingStationId() > 0)
            eventobj.put("originatingStationID", event.getOriginatingStationId());
        if (event.getSequenceNumber() != LdmEvent.SEQUENCE_NUMBER_UNAVAILABLE)
            eventobj.put("sequenceNumber", event.getSequenceNumber());
        if (event.getDetectionTime() > 0)
            eventobj.put("detectionTime", event.getDetectionTime());

        // termination is written by enum name, and only for a real termination. The no value is
        // never written, so a missing key reads back as no.
        if (event.getTermination() != null && (event.getTermination() != EtsiTypes.Termination.no)) {
            eventobj.put("termination", event.getTermination().name());
        }
        // The coordinate is written as [x, y]; parseEvent reads it back in the same order.
        if (event.getCoordinate() != null)
            eventobj.put("coord", new double[]{event.getCoordinate().x, event.getCoordinate().y});
        if (event.getAltitude() != 0)
            eventobj.put("altitude", event.getAltitude());
        if (event.getRelevanceDistance() != null)
            eventobj.put("relevanceDistance", event.getRelevanceDistance().getValue());
        if (event.getRelevanceTrafficDirection() != null)
            eventobj.put("relevanceTrafficDirection", event.getRelevanceTrafficDirection().getValue());
        if (event.getValidityDuration() > 0)
            eventobj.put("validityDuration", event.getValidityDuration());
        if ( event.getTransmissionInterval() > 0 )
            eventobj.put("interval", event.getTransmissionInterval());
        if ( event.getStationType() != null )
            eventobj.put("stationType", event.getStationType().getValue());
        // A cancellation or negation carries only the header fields above. cause, subcause and all
        // roadworks and stationary-vehicle details are left out, and parseEvent skips reading them
        // in the same case.
        if (EtsiTypes.Termination.cancellation != event.getTermination() && EtsiTypes.Termination.negation != event.getTermination()) {

            if (event.getInformationQuality() != null) {
                eventobj.put("informationQuality", event.getInformationQuality().getValue());
            }
            // cause and subcause are always written for a live event, because parseEvent requires
            // both keys then.
            eventobj.put("cause", event.getCause());
            eventobj.put("subcause", event.getSubcause());
            // -1 marks an unset linked cause or subcause, so the key is omitted.
            if (event.getLinkedCause() != -1)
                eventobj.put("linkedCause", event.getLinkedCause());
            if (event.getLinkedSubcause() != -1)
                eventobj.put("linkedSubcause", event.getLinkedSubcause());
            if (event.getEventHistory() != null && !event.getEventHistory().isEmpty())
                eventobj.put("history", convertCoordinates(event.getEventHistory()));
            if (event.getHeading() != LdmEvent.HEADING_UNAVAILABLE)
                eventobj.put("heading", event.getHeading());
            if (event.getSpeed() != LdmEvent.SPEED_UNAVAILABLE)
                eventobj.put("speed", event.getSpeed());
            if (event.getRoadType() != null)
                eventobj.put("roadType", event.getRoadType().getValue());
            if (event.getTraces() != null && !event.getTraces().isEmpty())
                eventobj.put("traces", convertTraces(event.getTraces()));
            if (event.getExternalTemperature() != LdmEvent.EXTERNAL_TEMPERATURE_UNAVAILABLE)
                eventobj.put("externalTemperature", event.getExternalTemperature());
            if (event.getLanePosition() != LdmEvent.LANE_POSITION_UNAVAILABLE)
                eventobj.put("lanePosition", event.getLanePosition());
            if (event.getRoadworks_hardShoulderStatus() != null)
                eventobj.put("rw_hardShoulderStatus", event.getRoadworks_hardShoulderStatus().getValue());
            if (event.getRoadworks_innerHardShoulderStatus() != null)
                eventobj.put("rw_innerHardShoulderStatus", event.getRoadworks_innerHardShoulderStatus().getValue());
            if (event.getRoadworks_drivingStatus() != null)
                eventobj.put("rw_drivingStatus", event.getRoadworks_drivingStatus());
            // Restricted station types are stored as their numeric values; parseEvent maps them
            // back with StationType.fromValue.
            if (event.getRoadworks_restrictions() != null && !event.getRoadworks_restrictions().isEmpty()) {
                JSONArray elements = new JSONArray();
                for (EtsiTypes.StationType stationType : event.getRoadworks_restrictions()) {
                    elements.add(stationType.getValue());
                }
                eventobj.put("rw_restrictions", elements);
            }
            // The roadworks speed limit uses SPEED_UNAVAILABLE, the same marker as the event
            // speed, to mean unset.
            if (event.getRoadworks_speedLimit() != LdmEvent.SPEED_UNAVAILABLE)
                eventobj.put("rw_speedLimit", event.getRoadworks_speedLimit());
            if (event.getRoadworks_incidentIndication_cause() > 0)
                eventobj.put("rw_cause", event.getRoadworks_incidentIndication_cause());
            if (event.getRoadworks_incidentIndication_subcause() > 0)
                eventobj.put("rw_subcause", event.getRoadworks_incidentIndication_subcause());
            if (event.getRoadworks_recommendedPath() != null && !event.getRoadworks_recommendedPath().isEmpty())
                eventobj.put("rw_path", convertCoordinates(event.getRoadworks_recommendedPath()));
            if (event.getRoadworks_trafficFlowRule() != null)
                eventobj.put("rw_rule", event.getRoadworks_trafficFlowRule().getValue());
            if (event.getRoadworks_startingPointSpeedLimit() != null) {
                eventobj.put("rw_startingPointSpeedLimit", new double[]{event.getRoadworks_startingPointSpeedLimit().x, event.getRoadworks_startingPointSpeedLimit().y});
            }
            // Each referenced DENM becomes {id, seqno}, taken from its originating station id and
            // sequence number.
            if (event.getRoadworks_referenceDenms() != null && !event.getRoadworks_referenceDenms().isEmpty()) {
                JSONArray rdenms = new JSONArray();
                for (LdmActionId denm : event.getRoadworks_referenceDenms()) {
                    JSONObject robj = new JSONObject();
                    robj.put("id", denm.originatingStationId);
                    robj.put("seqno", denm.sequenceNumber);
                    rdenms.add(robj);
                }
                eventobj.put("rw_referenceDenms", rdenms);
            }

            // The sv_ keys hold the stationary-vehicle details and are each written only when set.
            if (event.getNumberOfOccupants() != LdmEvent.NUMBER_OF_OCCUPANTS_UNAVAILABLE)
                eventobj.put("sv_numberOfOccupants", event.getNumberOfOccupants());
            if (event.getStationaryVehicleDangerousGoodsType() != null)
                eventobj.put("sv_dgtype", event.getStationaryVehicleDangerousGoodsType().getValue());
            if (event.getStationaryVehicleVin() != null)
                eventobj.put("sv_vin", event.getStationaryVehicleVin());
            if (event.getStationaryVehicleEnergy() != null)
                eventobj.put("sv_energy", event.getStationaryVehicleEnergy());

        }
        // The wrapper carries the destination area radius and the repetition duration outside the
        // event body. A reader must look inside "event" for the event keys themselves.
        JSONObject result = new JSONObject();
        result.put("event", eventobj);

        if ( event.getDestAreaRadius() > 0 )
            result.put("radius", event.getDestAreaRadius());
        if ( event.getRepetitionDuration() > 0 )
            result.put("repetitionDuration", event.getRepetitionDuration());
        return result;
    }

    /**
     * Writes one point as a two-element JSONArray [x, y]. This is the shape the trigger parsers
     * read from "center".
     */
    public static JSONArray convertCoordinate(Point coordinate) {
        JSONArray array = new JSONArray();
        array.add(coordinate.x);
        array.add(coordinate.y);
        return array;
    }

    /**
     * Each point becomes a double[] {x, y}. parseCoordinates casts each element to JSONArray,
     * which a parsed JSON document provides but a double[] still in memory does not.
     */
    public static JSONArray convertCoordinates(List<Point> coordinates) {
        JSONArray array = new JSONArray();
        for (Point coord : coordinates) {
            array.add(new double[]{coord.x, coord.y});
        }
        return array;
    }

    /**
     * Produces one coordinate array per trace, in list order. parseTraces reverses this but drops
     * any trace with fewer than two points.
     */
    public static JSONArray convertTraces(List<List<Point>> traces) {
        JSONArray entrtraces = new JSONArray();
        for (List<Point> trace : traces) {
            JSONArray entrtrace = convertCoordinates(trace);
            entrtraces.add(entrtrace);
        }
        return entrtraces;
    }

    /**
     * Reads an IVI repetition trigger. center [x, y], radius, end and interval are all required,
     * and the nested "ivi" object goes to parseIvi.
     */
    public static LdmIviTrigger parseIviTrigger(JSONObject obj) {
        LdmIviTrigger trigger = new LdmIviTrigger();
        JSONArray center = (JSONArray) obj.get("center");

        trigger.setDestAreaCenter(new Point(Double.valueOf(center.get(0).toString()), Double.valueOf(center.get(1).toString())));
        trigger.setDestAreaRadius(Integer.parseInt(obj.get("radius").toString()));
        trigger.setEndOfRepetition(Long.parseLong(obj.get("end").toString()));
        trigger.setRepetitionInterval(Long.parseLong(obj.get("interval").toString()));

        trigger.setIvi(parseIvi((JSONObject) obj.get("ivi")));
        return trigger;
    }

    /**
     * Same shape as the area triggers but without a destination area: only end, interval and the
     * nested "srm" object are read.
     */
    public static LdmSrmTrigger parseSrmTrigger(JSONObject obj) {
        LdmSrmTrigger trigger = new LdmSrmTrigger();
        trigger.setEndOfRepetition(Long.parseLong(obj.get("end").toString()));
        trigger.setRepetitionInterval(Long.parseLong(obj.get("interval").toString()));
        trigger.setSrm(parseSrm((JSONObject) obj.get("srm")));
        return trigger;
    }

    /**
     * Same shape as the SRM trigger; the nested "ssm" object is passed to parseSsm.
     */
    public static LdmSsmTrigger parseSsmTrigger(JSONObject obj) {
        LdmSsmTrigger trigger = new LdmSsmTrigger();
        trigger.setEndOfRepetition(Long.parseLong(obj.get("end").toString()));
        trigger.setRepetitionInterval(Long.parseLong(obj.get("interval").toString()));
        trigger.setSsm(parseSsm((JSONObject) obj.get("ssm")));
        return trigger;
    }

    /**
     * Assembles a whole map from one response object. Each top-level key holds an array of one
     * kind: stations, events, intersections, ivis, triggers (event triggers), ivitriggers, pois,
     * poitriggers, srms, srmtriggers, ssms and ssmtriggers. An absent or null key is skipped for
     * that kind.
     */
    public static Ldm parseLdm(JSONObject resp) {
        Ldm ldm = new Ldm();

        List<LdmEvent> events = new ArrayList<LdmEvent>();
        List<LdmStation> stations = new ArrayList<LdmStation>();
        List<LdmTopo> topos = new ArrayList<LdmTopo>();

        List<LdmEventTrigger> eventTriggers = new ArrayList<LdmEventTrigger>();
        List<LdmIvi> ivis = new ArrayList<LdmIvi>();
        List<LdmIviTrigger> iviTriggers = new ArrayList<LdmIviTrigger>();

        List<LdmPoi> pois = new ArrayList<LdmPoi>();
        List<LdmPoiTrigger> poiTriggers = new ArrayList<LdmPoiTrigger>();

        List<LdmSrm> srms = new ArrayList<LdmSrm>();
        List<LdmSrmTrigger> srmTriggers = new ArrayList<LdmSrmTrigger>();

        List<LdmSsm> ssms = new ArrayList<LdmSsm>();
        List<LdmSsmTrigger> ssmTriggers = new ArrayList<LdmSsmTrigger>();

        // Every kind gets a list before any parsing, so a missing key produces an empty list
        // rather than null. The loops below add to these same local lists.
        ldm.setStations(stations);
        ldm.setEvents(events);
        ldm.setTopos(topos);
        ldm.setEventTriggers(eventTriggers);
        ldm.setIvis(ivis);
        ldm.setIviTriggers(iviTriggers);
        ldm.setPois(pois);
        ldm.setPoiTriggers(poiTriggers);
        ldm.setSrms(srms);
        ldm.setSrmTriggers(srmTriggers);
        ldm.setSsms(ssms);
        ldm.setSsmTriggers(ssmTriggers);

        // The local station is required. Without "local", parseStation receives null and fails.
        JSONObject locstat = (JSONObject)resp.get("local");
        ldm.setLocalStation(parseStation(locstat));

        JSONArray statarr = (JSONArray) resp.get("stations");
        if (statarr != null) {
            // The double cast through raw Iterable lets the JSONArray be walked as JSONObjects. An
            // element that is not an object fails with ClassCastException.
            for (JSONObject feat : (Iterable<JSONObject>) (Iterable) statarr) {
                stations.add(parseStation(feat));
            }
        }

        JSONArray results = (JSONArray) resp.get("events");
        if (results != null) {
            for (JSONObject feat : (Iterable<JSONObject>) (Iterable) results) {
                events.add(parseEvent(feat));
            }
        }
        JSONArray topoarr = (JSONArray)resp.get("intersections");
        if( topoarr != null )
        {
            for (JSONObject feat : (Iterable<JSONObject>) (Iterable) topoarr) {
                topos.add(parseTopo(feat));
            }
        }
        JSONArray ivisres = (JSONArray)resp.get("ivis");
        if( ivisres != null ) {
            for (JSONObject feat : (Iterable<JSONObject>) (Iterable) ivisres) {
                ivis.add(parseIvi(feat));
            }
        }
        // Event triggers are read from the key "triggers"; the other trigger kinds use their own
        // prefixed keys.
        JSONArray triggerres = (JSONArray)resp.get("triggers");
        if( triggerres != null ) {
            for (JSONObject feat : (Iterable<JSONObject>) (Iterable) triggerres) {
                eventTriggers.add(parseEventTrigger(feat));
            }
        }
        JSONArray iwtrigres = (JSONArray)resp.get("ivitriggers");
        if( iwtrigres != null ) {
            for (JSONObject feat : (Iterable<JSONObject>) (Iterable) iwtrigres) {
                iviTriggers.add(parseIviTrigger(feat));
            }
        }
        JSONArray poiarr = (JSONArray)resp.get("pois");
        if( poiarr != null ) {
            for (JSONObject feat : (Iterable<JSONObject>) (Iterable) poiarr) {
                pois.add(parsePoi(feat));
            }
        }
        JSONArray poitriggerarr = (JSONArray)resp.get("poitriggers");
        if( poitriggerarr != null ) {
            for (JSONObject feat : (Iterable<JSONObject>) (Iterable) poitriggerarr) {
                poiTriggers.add(parsePoiTrigger(feat));
            }
        }
        JSONArray srmarr = (JSONArray)resp.get("srms");
        if( srmarr != null ) {
            for (JSONObject feat : (Iterable<JSONObject>) (Iterable) srmarr) {
                srms.add(parseSrm(feat));
            }
        }
        JSONArray srmtarr = (JSONArray)resp.get("srmtriggers");
        if( srmtarr != null ) {
            for (JSONObject feat : (Iterable<JSONObject>) (Iterable) srmtarr) {
                srmTriggers.add(parseSrmTrigger(feat));
            }
        }
        JSONArray ssmarr = (JSONArray)resp.get("ssms");
        if( ssmarr != null ) {
            for (JSONObject feat : (Iterable<JSONObject>) (Iterable) ssmarr) {
                ssms.add(parseSsm(feat));
            }
        }
        JSONArray ssmtarr = (JSONArray)resp.get("ssmtriggers");
        if( ssmtarr != null ) {
            for (JSONObject feat : (Iterable<JSONObject>) (Iterable) ssmtarr) {
                ssmTriggers.add(parseSsmTrigger(feat));
            }
        }
        return ldm;
    }

    /**
     * Same required keys as the IVI trigger. The "event" object goes straight to parseEvent in
     * non-partial mode, so it must itself hold all the event keys that mode requires.
     */
    public static LdmEventTrigger parseEventTrigger(JSONObject obj) {
        LdmEventTrigger trigger = new LdmEventTrigger();
        JSONArray center = (JSONArray) obj.get("center");

        trigger.setDestAreaCenter(new Point(Double.valueOf(center.get(0).toString()), Double.valueOf(center.get(1).toString())));
        trigger.setDestAreaRadius(Integer.parseInt(obj.get("radius").toString()));
        trigger.setEndOfRepetition(Long.parseLong(obj.get("end").toString()));
        trigger.setRepetitionInterval(Long.parseLong(obj.get("interval").toString()));

        trigger.setEvent(parseEvent((JSONObject) obj.get("event")));
        return trigger;
    }

    /**
     * Writes the destination area and the repetition settings around the event. The value under
     * "event" is the whole convertEvent result, which contains its own "event" wrapper.
     */
    public static JSONObject convertEventTrigger(LdmEventTrigger trigger) {
        JSONObject obj = new JSONObject();

        obj.put("center",convertCoordinate(trigger.getDestAreaCenter()));
        obj.put("radius", trigger.getDestAreaRadius());
        obj.put("end", trigger.getEndOfRepetition());
        obj.put("interval", trigger.getRepetitionInterval());
        obj.put("event", convertEvent(trigger.getEvent()));
        return obj;
    }

    /**
     * A null array gives null rather than an empty list; otherwise it returns one topology per
     * element, in order.
     */
    public static List<LdmTopo> parseTopos(JSONArray obj) {
        if( obj == null )
            return null;
        List<LdmTopo> topos = new ArrayList<LdmTopo>();
        for(JSONObject top : (Iterable<JSONObject>) (Iterable) obj) {
            topos.add(parseTopo(top));
        }
        return topos;
    }

    /**
     * Reads an intersection topology. id and the lanes array are required; the other keys keep the
     * LdmTopo defaults when absent.
     */
    public static LdmTopo parseTopo(JSONObject obj ) {
        LdmTopo topo = new LdmTopo();
        if ( obj.containsKey("protocolVersion"))
            topo.setProtocolVersion(Integer.valueOf(obj.get("protocolVersion").toString()));

        if( obj.containsKey("isTramIntersection"))
            topo.setTramIntersection(Boolean.valueOf(obj.get("isTramIntersection").toString()));
        if( obj.containsKey("signalsRevision"))
            topo.setSignalsRevision(Integer.valueOf(obj.get("signalsRevision").toString()));

        // id and region are read before the lanes so that each lane can be stamped with them.
        // Moving these reads after the loop would leave the lanes with default values.
        topo.setId(Integer.valueOf(obj.get("id").toString()));
        if( obj.containsKey("timestamp"))
            topo.setTimestamp(Long.valueOf(obj.get("timestamp").toString()));
        if ( obj.containsKey("sendingStationId"))
            topo.setSendingStationId(Long.valueOf(obj.get("sendingStationId").toString()));
        if ( obj.containsKey("revision"))
            topo.setRevision(Integer.valueOf(obj.get("revision").toString()));
        if ( obj.containsKey("region"))
            topo.setRegion(Integer.valueOf(obj.get("region").toString()));

        List<LdmLane> lanes = new ArrayList<LdmLane>();
        // Each lane records its intersection id and region, copied from the topology, because
        // parseLane only sees the lane object.
        for(JSONObject laneobj : (Iterable<JSONObject>) (Iterable) ((JSONArray)obj.get("lanes"))) {
            LdmLane lane = parseLane(laneobj);
            lane.setIntersectId(topo.getId());
            lane.setIntersectionRegion(topo.getRegion());
            lanes.add(lane);
        }
        topo.setLanes(lanes);

        return topo;

    }

    /**
     * Null in gives null out, mirroring parseTopos.
     */
    public static JSONArray convertTopos(List<LdmTopo> topos) {
        if( topos == null )
            return null;
        JSONArray topoarray = new JSONArray();
        for(LdmTopo topo : topos) {
            topoarray.add(convertTopo(topo));
        }
        return topoarray;
    }

    /**
     * Always writes protocolVersion, isTramIntersection, signalsRevision and id. lanes is written
     * only when the list is non-null. timestamp, sendingStationId, revision and region are written
     * only when non-zero, and parseTopo then leaves them at the LdmTopo defaults.
     */
    public static JSONObject convertTopo(LdmTopo topo) {
        JSONObject toporesp = new JSONObject();

        toporesp.put("protocolVersion", topo.getProtocolVersion());
        toporesp.put("isTramIntersection", topo.isTramIntersection());
        toporesp.put("signalsRevision", topo.getSignalsRevision());
        toporesp.put("id", topo.getId());

        if(topo.getLanes() != null) {
            JSONArray lanesarr = new JSONArray();
            for(LdmLane lane : topo.getLanes()) {
                lanesarr.add(convertLane(lane));
            }
            toporesp.put("lanes", lanesarr);
        }
        if( topo.getTimestamp() != 0 )
            toporesp.put("timestamp", topo.getTimestamp());
        if( topo.getSendingStationId() != 0 )
            toporesp.put("sendingStationId", topo.getSendingStationId());
        if( topo.getRevision() != 0 )
            toporesp.put("revision", topo.getRevision());
        if( topo.getRegion() != 0 )
            toporesp.put("region", topo.getRegion());

        return toporesp;
    }

    /**
     * Writes a lane together with its signal phase as seen at the time of the call. The phase's
     * absolute change time is turned into ttc, in milliseconds from now, so serialising the same
     * lane twice gives different ttc values. parseLane reads an absolute nextChange, not ttc.
     */
    public static JSONObject convertLane(LdmLane lane) {
        // A fresh system clock is created on each call to supply the current time to
        // getTimeBeforeChange.
        SystemTimeProvider timeProvider = new SystemTimeProvider();

        JSONObject laneobj = new JSONObject();
        laneobj.put("id", lane.getLaneId());
        laneobj.put("left", lane.isLeft());
        laneobj.put("right", lane.isRight());
        laneobj.put("straight", lane.isStraight());
        laneobj.put("signalId", lane.getSignalId());
        // -1 means the lane has no approach id, so the key is left out.
        if( lane.getApproachId() != -1 )
            laneobj.put("approachId", lane.getApproachId());
        laneobj.put("speedLimit", lane.getSpeedLimit());
        laneobj.put("geom", convertCoordinates(lane.getGeom()));
        SignalPhase phase = lane.getCurrentPhase(timeProvider);
        float ttc = getTimeBeforeChange(phase, timeProvider);
        // ttc in seconds is scaled to whole milliseconds: 2.5 s becomes 2500, and the unknown
        // value -1 becomes -1000.
        laneobj.put("ttc", (long)(ttc * 1000.0));
        // The signal is written as the code chosen by signalStateToInteger, for example GREEN as
        // 6.
        laneobj.put("state", signalStateToInteger(phase.getSignal()));
        laneobj.put("egress", lane.isEgress());
        laneobj.put("ingress", lane.isIngress());
        // Lane kind flags are written only when true. parseLane turns a lane with none of them
        // into a vehicle lane.
        if( lane.isVehicleLane() )
            laneobj.put("isVehicleLane", true);
        if( lane.isBikeLane() )
            laneobj.put("isBikeLane", true);
        if( lane.isBusLane() )
            laneobj.put("isBusLane", true);
        if( lane.getConnections() != null ) {
            JSONArray conns = new JSONArray();
            for(LdmLaneConnection conn : lane.getConnections()) {
                JSONObject connobj = new JSONObject();
                connobj.put("intersectionId", conn.getIntersectionId());
                connobj.put("laneId", conn.getLaneId());
                // The connection action is written as its numeric value, which parseLane accepts
                // through its fallback path.
                connobj.put("action", conn.getAction().getValue());
                if( conn.getId() != -1 )
                    connobj.put("id", conn.getId());
                if( conn.isCaution() )
                    connobj.put("caution", conn.isCaution());
                conns.add(connobj);
            }
            laneobj.put("connections", conns);
        }
        return laneobj;
    }

    /**
     * Delegates with the provider's current time in milliseconds.
     */
    public static float getTimeBeforeChange(SignalPhase phase, ITimeProvider timeProvider) {
        return getTimeBeforeChange(phase, timeProvider.timeInMillis() );
    }

    /**
     * Returns the seconds until the phase changes, measured from now in milliseconds. No phase, or
     * a change time of 0, gives -1. A change less than 5 s in the past is clamped to 0, and an
     * older one gives -1. Examples: a change at now+2500 gives 2.5; at now-3000, -3.0 becomes 0;
     * at now-5000 or now-6000, the result is -1.
     */
    public static float getTimeBeforeChange(SignalPhase phase, long now) {
        if( phase == null || phase.getTimeOfChange() == 0 )
            return -1;

        float ttc = (float)((phase.getTimeOfChange() - now) / 1000.0);
        if( ttc < 0 ) {
            if( ttc > -5 )
                ttc = 0;
            else
                ttc = -1;
        }
        return ttc;
    }

    /**
     * Reads a lane from either key set: the id comes from "id" or, failing that, from "laneId".
     * left, right, straight, speedLimit and geom are required.
     */
    public static LdmLane parseLane( JSONObject laneobj ) {
        LdmLane lane = new LdmLane();
        if( laneobj.containsKey("id"))
            lane.setLaneId(Integer.valueOf(laneobj.get("id").toString()));
        else
            lane.setLaneId(Integer.valueOf(laneobj.get("laneId").toString()));
        lane.setLeft(Boolean.valueOf(laneobj.get("left").toString()));
        lane.setRight(Boolean.valueOf(laneobj.get("right").toString()));
        lane.setStraight(Boolean.valueOf(laneobj.get("straight").toString()));
        // The signal id may carry a prefix ending in F; everything after the first F is parsed.
        // "F12" and "12" both give 12, because indexOf returns -1 when there is no F and
        // substring(0) keeps the whole string. An empty string leaves the signal id unset.
        if ( laneobj.containsKey("signalId")) {
            String signalId = laneobj.get("signalId").toString();

            if ( !signalId.isEmpty() )
                lane.setSignalId(Integer.valueOf(signalId.substring(signalId.indexOf("F") + 1)));
        }
        if( laneobj.containsKey("approachId"))
            lane.setApproachId(Integer.valueOf(laneobj.get("approachId").toString()));
        lane.setSpeedLimit(Integer.valueOf(laneobj.get("speedLimit").toString()));
        lane.setGeom(parseCoordinates((JSONArray) laneobj.get("geom")));

        // The phase starts as UNKNOW with change time 0, which getTimeBeforeChange reports as -1.
        // Only keys that are present overwrite it.
        SignalPhase phase = new SignalPhase();
        phase.setTimeOfChange(0);
        phase.setSignal(LdmLane.SIGNAL_STATE.UNKNOW);

        // nextChange is an absolute time on the same millisecond clock that getTimeBeforeChange
        // compares against, not the relative ttc that convertLane writes.
        if ( laneobj.containsKey("nextChange") )
            phase.setTimeOfChange(Long.valueOf(laneobj.get("nextChange").toString()));

        if( laneobj.containsKey("state") )
            phase.setSignal(signalStateFromInteger(Integer.valueOf(laneobj.get("state").toString())));

        lane.setCurrentPhase(phase);

        // With neither egress nor ingress given, the lane is marked as an approach and both flags
        // keep their defaults. If only one is given, the other is set to false.
        if( laneobj.get("egress") == null && laneobj.get("ingress") == null ) {
            lane.setApproach(true);
        } else {
            if (laneobj.get("egress") != null)
                lane.setEgress(Boolean.valueOf(laneobj.get("egress").toString()));
            else
                lane.setEgress(false);

            if (laneobj.get("ingress") != null)
                lane.setIngress(Boolean.valueOf(laneobj.get("ingress").toString()));
            else
                lane.setIngress(false);
        }

        // The vehicle flag is cleared first so that only the keys decide it. A lane with no true
        // kind flag then ends up a vehicle lane.
        lane.setVehicleLane(false);

        if ( laneobj.containsKey("isVehicleLane"))
            lane.setVehicleLane(Boolean.valueOf(laneobj.get("isVehicleLane").toString()));

        if ( laneobj.containsKey("isBikeLane") )
            lane.setBikeLane(Boolean.valueOf(laneobj.get("isBikeLane").toString()));
        if ( laneobj.containsKey("isBusLane") )
            lane.setBusLane(Boolean.valueOf(laneobj.get("isBusLane").toString()));

        if ( !lane.isBikeLane() && !lane.isBusLane() && !lane.isVehicleLane() )
            lane.setVehicleLane(true);

        if( laneobj.containsKey("connections")) {
            lane.setConnections(new LinkedList<LdmLaneConnection>());
            JSONArray conns = (JSONArray) laneobj.get("connections");
            for (JSONObject connobj : (Iterable<JSONObject>) (Iterable) conns) {
                LdmLaneConnection conn = new LdmLaneConnection();
                conn.setIntersectionId(Integer.valueOf(connobj.get("intersectionId").toString()));
                conn.setLaneId(Integer.valueOf(connobj.get("laneId").toString()));
                // The action is tried first as an enum name. On any exception, for example
                // IllegalArgumentException for "3", it is read as a number through fromValue.
                try {
                    conn.setAction(LdmLaneConnection.Action.valueOf(connobj.get("action").toString()));
                } catch(Exception e) {
                    conn.setAction(LdmLaneConnection.Action.fromValue(Integer.valueOf(connobj.get("action").toString())));
                }
                // The connection id and the caution flag are optional and keep the
                // LdmLaneConnection defaults when absent.
                if( connobj.containsKey("id"))
                    conn.setId(Integer.valueOf(connobj.get("id").toString()));
                if( connobj.containsKey("caution"))
                    conn.setCaution(Boolean.valueOf(connobj.get("caution").toString()));
                lane.getConnections().add(conn);
            }
        }
        return lane;
    }

    /**
     * Maps the integer signal code to a lane state. 9 gives BLINKING_ORANGE, 7 and 8 give ORANGE,
     * 5 and 6 give GREEN, and 2 to 4 give RED. Any other value, including 0, gives UNKNOW.
     */
    public static LdmLane.SIGNAL_STATE signalStateFromInteger( int state ) {
        switch(state) {
            case 9:
                return LdmLane.SIGNAL_STATE.BLINKING_ORANGE;
            case 8:
            case 7:
                return LdmLane.SIGNAL_STATE.ORANGE;
            case 6:
            case 5:
                return LdmLane.SIGNAL_STATE.GREEN;
            case 4:
            case 3:
            case 2:
                return LdmLane.SIGNAL_STATE.RED;

        }
        return LdmLane.SIGNAL_STATE.UNKNOW;
    }
    /**
     * The inverse of signalStateFromInteger, picking one code per state, so a round trip can
     * change the number: 5 reads as GREEN and is written back as 6. Null or UNKNOW gives 0, which
     * reads back as UNKNOW.
     */
    public static int signalStateToInteger(LdmLane.SIGNAL_STATE signal) {
        if ( signal == null )
            return 0;
        switch ( signal ) {
            case GREEN:
                return 6;
            case RED:
                return 3;
            case BLINKING_ORANGE:
                return 9;
            case ORANGE:
                return 8;
        }
        return 0;
    }

    /**
     * Full parse: every key that partial mode would make optional must be present.
     */
    public static LdmEvent parseEvent(JSONObject feat) {
        return parseEvent(feat, false);
    }
    /**
     * Reads an event from the inner object that convertEvent writes. When partial is false,
     * originatingStationID, sequenceNumber, detectionTime, referenceTime, coord, validityDuration
     * and interval are required; when it is true, each is read only if present. cause and subcause
     * are required unless the event is a cancellation or negation.
     */
    public static LdmEvent parseEvent(JSONObject feat, boolean partial ) {
        LdmEvent event = new LdmEvent();
        if (feat.containsKey("protocolVersion"))
            event.setProtocolVersion(Integer.valueOf(feat.get("protocolVersion").toString()));

        if (feat.containsKey("sender"))
            event.setSendingStationID(Long.valueOf(feat.get("sender").toString()));
        if( !partial || feat.containsKey("originatingStationID"))
            event.setOriginatingStationId(Long.valueOf(feat.get("originatingStationID").toString()));
        if( !partial || feat.containsKey("sequenceNumber"))
            event.setSequenceNumber(Long.valueOf(feat.get("sequenceNumber").toString()));

        if( !partial || feat.containsKey("detectionTime"))
            event.setDetectionTime(Long.valueOf(feat.get("detectionTime").toString()));
        if( !partial || feat.containsKey("referenceTime"))
            event.setReferenceTime(Long.valueOf(feat.get("referenceTime").toString()));
        // termination is cast to String. Only "cancellation" and "negation" are recognised, and
        // absence gives no. Any other string leaves the value that a new LdmEvent holds.
        String termination = (String) feat.get("termination");
        if (termination == null) {
            event.setTermination(EtsiTypes.Termination.no);
        } else {
            if (termination.equals("cancellation")) {
                event.setTermination(EtsiTypes.Termination.cancellation);
            } else if ( termination.equals("negation")) {
                event.setTermination(EtsiTypes.Termination.negation);
            }
        }
        // coord is read as [x, y], matching convertEvent.
        if( !partial || feat.containsKey("coord") ) {
            JSONArray coord = (JSONArray) feat.get("coord");
            event.setCoordinate(new Point(Double.valueOf(coord.get(0).toString()), Double.valueOf(coord.get(1).toString())));
        }
        if( feat.containsKey("altitude"))
            event.setAltitude(Double.valueOf(feat.get("altitude").toString()));
        if ( feat.containsKey("relevanceDistance") )
            event.setRelevanceDistance(EtsiTypes.RelevanceDistance.fromValue(Integer.valueOf(feat.get("relevanceDistance").toString())));
        if ( feat.containsKey("relevanceTrafficDirection") )
            event.setRelevanceTrafficDirection(EtsiTypes.RelevanceTrafficDirection.fromValue(Integer.valueOf(feat.get("relevanceTrafficDirection").toString())));
        if (!partial || feat.containsKey("validityDuration"))
            event.setValidityDuration(Integer.valueOf(feat.get("validityDuration").toString()));
        if( !partial || feat.containsKey("interval"))
            event.setTransmissionInterval(Integer.valueOf(feat.get("interval").toString()));
        if ( feat.containsKey("stationType"))
            event.setStationType(Integer.valueOf(feat.get("stationType").toString()));

        // Same guard as convertEvent: a terminated event carries no detail fields, so none are
        // read.
        if (EtsiTypes.Termination.cancellation != event.getTermination() && EtsiTypes.Termination.negation != event.getTermination()) {
            if (feat.containsKey("informationQuality"))
                event.setInformationQuality(EtsiTypes.InformationQuality.fromValue(Integer.valueOf(feat.get("informationQuality").toString())));
            event.setCause(Integer.valueOf(feat.get("cause").toString()));
            event.setSubcause(Integer.valueOf(feat.get("subcause").toString()));
            if (feat.containsKey("linkedCause"))
                event.setLinkedCause(Integer.valueOf(feat.get("linkedCause").toString()));
            if (feat.containsKey("linkedSubcause"))
                event.setLinkedSubcause(Integer.valueOf(feat.get("linkedSubcause").toString()));
            if (feat.containsKey("history"))
                event.setEventHistory(parseCoordinates((JSONArray) feat.get("history")));
            if (feat.containsKey("heading"))
                event.setHeading(Double.valueOf(feat.get("heading").toString()));
            if (feat.containsKey("speed"))
                event.setSpeed(Double.valueOf(feat.get("speed").toString()));
            if (feat.containsKey("roadType")) {
                event.setRoadType(EtsiTypes.RoadType.fromValue(Integer.valueOf(feat.get("roadType").toString())));
            }
            if (feat.containsKey("traces"))
                event.setTraces(parseTraces((JSONArray) feat.get("traces")));
            if (feat.containsKey("externalTemperature"))
                event.setExternalTemperature(Integer.valueOf(feat.get("externalTemperature").toString()));
            if (feat.containsKey("lanePosition"))
                event.setLanePosition(Integer.valueOf(feat.get("lanePosition").toString()));
            if (feat.containsKey("rw_hardShoulderStatus"))
                event.setRoadworks_hardShoulderStatus(EtsiTypes.HardShoulderStatus.fromValue(Integer.valueOf(feat.get("rw_hardShoulderStatus").toString())));
            if (feat.containsKey("rw_innerHardShoulderStatus"))
                event.setRoadworks_innerHardShoulderStatus(EtsiTypes.HardShoulderStatus.fromValue(Integer.valueOf(feat.get("rw_innerHardShoulderStatus").toString())));
            // A missing driving status is replaced by a fixed default string instead of being left
            // null. As a result, convertEvent will write that string back under rw_drivingStatus.
            if (feat.containsKey("rw_drivingStatus"))
                event.setRoadworks_drivingStatus(feat.get("rw_drivingStatus").toString());
            else
                event.setRoadworks_drivingStatus("uuuuuuuuuuuuuu");
            if (feat.containsKey("rw_restrictions")) {
                JSONArray elements = (JSONArray) feat.get("rw_restrictions");
                List<EtsiTypes.StationType> restrictions = new ArrayList<EtsiTypes.StationType>();
                for (Object obj : elements) {
                    restrictions.add(EtsiTypes.StationType.fromValue(Integer.valueOf(obj.toString())));
                }
                event.setRoadworks_restrictions(restrictions);
            }
            if (feat.containsKey("rw_speedLimit"))
                event.setRoadworks_speedLimit(Integer.valueOf(feat.get("rw_speedLimit").toString()));
            if (feat.containsKey("rw_cause"))
                event.setRoadworks_incidentIndication_cause(Integer.valueOf(feat.get("rw_cause").toString()));
            if (feat.containsKey("rw_subcause"))
                event.setRoadworks_incidentIndication_subcause(Integer.valueOf(feat.get("rw_subcause").toString()));
            if (feat.containsKey("rw_path"))
                event.setRoadworks_recommendedPath(parseCoordinates((JSONArray) feat.get("rw_path")));
            if (feat.containsKey("rw_rule")) {
                event.setRoadworks_trafficFlowRule(EtsiTypes.TrafficRule.fromValue(Integer.valueOf(feat.get("rw_rule").toString())));
            }
            if (feat.containsKey("rw_startingPointSpeedLimit")) {
                JSONArray spoint = (JSONArray) feat.get("rw_startingPointSpeedLimit");
                event.setRoadworks_startingPointSpeedLimit(new Point(Double.valueOf(spoint.get(0).toString()), Double.valueOf(spoint.get(1).toString())));
            }
            // Each referenced DENM object must hold both id and seqno.
            if (feat.containsKey("rw_referenceDenms")) {
                List<LdmActionId> referenceDenms = new ArrayList<LdmActionId>();
                JSONArray denms = (JSONArray) feat.get("rw_referenceDenms");
                for (JSONObject robj : (Iterable<JSONObject>) (Iterable) denms) {
                    LdmActionId denm = new LdmActionId();
                    denm.originatingStationId = Long.valueOf(robj.get("id").toString());
                    denm.sequenceNumber = Long.valueOf(robj.get("seqno").toString());

                    referenceDenms.add(denm);
                }
                event.setRoadworks_referenceDenms(referenceDenms);
            }
            if (feat.containsKey("sv_numberOfOccupants"))
                event.setNumberOfOccupants(Integer.valueOf(feat.get("sv_numberOfOccupants").toString()));
            if (feat.containsKey("sv_dgtype"))
                event.setStationaryVehicleDangerousGoodsType(EtsiTypes.DangerousGoodsBasic.fromValue(Integer.valueOf(feat.get("sv_dgtype").toString())));
            if (feat.containsKey("sv_vin"))
                event.setStationaryVehicleVin(feat.get("sv_vin").toString());
            if (feat.containsKey("sv_energy"))
                event.setStationaryVehicleEnergy(feat.get("sv_energy").toString());
        }

        // security is read through fromValue here, with none as the default when the key is
        // missing.
        if( feat.containsKey("security") )
            event.setSecurityState(EtsiTypes.SecurityState.fromValue(Integer.valueOf(feat.get("security").toString())));
        else
            event.setSecurityState(EtsiTypes.SecurityState.none);

        return event;
    }

    /**
     * Each element must itself be a coordinate array. parseTrace keeps only traces with at least
     * two points, so [[1,2]] is dropped, [[1,2],[3,4]] is kept, and the result can be shorter than
     * the input.
     */
    public static List<List<Point>> parseTraces(JSONArray trarr) {
        List<List<Point>> traces = new ArrayList<List<Point>>();
        for (JSONArray tarr : (Iterable<JSONArray>) (Iterable) trarr) {
            parseTrace(traces, tarr);
        }
        return traces;
    }

    /**
     * Appends to the caller's list instead of returning a value, which lets it drop a short trace
     * without a placeholder.
     */
    public static void parseTrace(List<List<Point>> traces, JSONArray tarr) {
        List<Point> trace = parseCoordinates(tarr);
        if (trace.size() > 1) {
            traces.add(trace);
        }
    }

    /**
     * Each element must be a JSONArray whose first two items parse as doubles, taken as x then y.
     * Further items are ignored, and an empty array gives an empty list.
     */
    public static List<Point> parseCoordinates(JSONArray coord) {
        List<Point> path = new ArrayList<Point>();

        for (Object obj : coord) {
            Point p = new Point();
            JSONArray arr = (JSONArray) obj;
            p.x = Double.valueOf(arr.get(0).toString());
            p.y = Double.valueOf(arr.get(1).toString());
            path.add(p);
        }
        return path;
    }

    /**
     * Writes an IVI. The reference point goes out as referenceLat from y and referenceLon from x,
     * and zones are written from the zone map's values. For a cancellation or negation the result
     * ends after the zones. Otherwise the containers are split by class into textContainers and
     * generalContainers, and each key is left out when its array is empty.
     */
    public static JSONObject convertIvi(LdmIvi ivi) {
        JSONObject result = new JSONObject();
        result.put("protocolVersion", ivi.getProtocolVersion());
        result.put("countryCode", ivi.getCountryCode());
        result.put("providerId", ivi.getProviderId());
        result.put("id", ivi.getId());
        if ( ivi.getSendingStationId() != 0 )
            result.put("sendingStationId", ivi.getSendingStationId());
        result.put("versionTime", ivi.getVersionTime());
        if (ivi.getStartTime() != LdmIvi.TIMESTAMP_UNAVAILABLE) {
            result.put("startTime", ivi.getStartTime());
        }
        if (ivi.getEndTime() != LdmIvi.TIMESTAMP_UNAVAILABLE) {
            result.put("endTime", ivi.getEndTime());
        }
        result.put("status", ivi.getStatus().getValue());
        if (ivi.getConnectedIviStructures() != null && !ivi.getConnectedIviStructures().isEmpty()) {
            result.put("connectedIviStructures", convertIntegerArray(ivi.getConnectedIviStructures()));
        }

        // x holds longitude and y holds latitude here, matching parseIvi's new Point(lon, lat).
        result.put("referenceLat", ivi.getReferencePoint().y);
        result.put("referenceLon", ivi.getReferencePoint().x);
        if (ivi.getReferenceHeading() != LdmIvi.REFERENCE_HEADING_UNAVAILABLE) {
            result.put("referenceHeading", ivi.getReferenceHeading());
        }

        JSONArray zones = new JSONArray();
        // Zones are written in the map's iteration order. parseIvi keys zones by id, so a later
        // zone with the same id replaces an earlier one.
        for (IviZone zone : ivi.getZones().values()) {
            JSONObject zobj = new JSONObject();
            zobj.put("id", zone.getId());
            zobj.put("type", zone.getType().getValue());
            if (!zone.getCoordinates().isEmpty()) {
                zobj.put("coordinates", convertCoordinates(zone.getCoordinates()));
            }
            if (zone.getHeading() != LdmIvi.ZONE_HEADING_UNAVAILABLE) {
                zobj.put("heading", zone.getHeading());
            }
            if (zone.getExtension() != LdmIvi.ZONE_EXTENSION_UNAVAILABLE) {
                zobj.put("extension", zone.getExtension());
            }
            // -1 marks an unset lane position.
            if (zone.getLanePosition() != -1) {
                zobj.put("lanePosition", zone.getLanePosition());
            }
            if (zone.getLaneWidth() != LdmIvi.ZONE_LANE_WIDTH_UNAVAILABLE) {
                zobj.put("laneWidth", zone.getLaneWidth());
            }

            zones.add(zobj);
        }
        result.put("zones", zones);
        // A terminated IVI carries only its identity, status and zones; parseIvi skips containers
        // in the same case.
        if (ivi.getStatus() == IviStatus.cancellation || ivi.getStatus() == IviStatus.negation) {
            return result;
        }
        JSONArray textcontainers = new JSONArray();
        JSONArray generalcontainers = new JSONArray();

        for (IviContainer container : ivi.getContainers()) {
            JSONObject cont = new JSONObject();
            // relevanceZoneIds is always written; the other shared container keys are written only
            // when set.
            cont.put("relevanceZoneIds", convertIntegerArray(container.getRelevanceZoneIds()));
            if (!container.getDetectionZoneIds().isEmpty()) {
                cont.put("detectionZoneIds", convertIntegerArray(container.getDetectionZoneIds()));
            }
            if (!container.getApplicableLanes().isEmpty()) {
                cont.put("applicableLanes", convertIntegerArray(container.getApplicableLanes()));
            }
            if (container.getDirection() != IviDirection.valueNotUsed) {
                cont.put("direction", container.getDirection().getValue());
            }
            // A container that is neither a general nor a text container is not written. Because
            // parseIvi reads all text containers before all general ones, a round trip regroups
            // the container list in that order.
            if (container instanceof IviGeneralContainer) {
                IviGeneralContainer gc = (IviGeneralContainer) container;
                cont.put("type", gc.getType().getValue());
                if (gc.getLaneStatus() != null) {
                    cont.put("laneStatus", gc.getLaneStatus().getValue());
                }
                cont.put("roadSign", convertRoadSign(gc.getRoadSign()));
                if (gc.getExtraText() != null && !gc.getExtraText().isEmpty()) {
                    cont.put("extraText", convertTextList(gc.getExtraText()));
                }
                // The characteristics object starts empty and gains only the constraints that are
                // set. If none are set, the key is left out.
                IviVehicleCharacteristics vc = gc.getVehicleCharacteristics();
                JSONObject vcobj = new JSONObject();

                if (vc.getMinWeight() != LdmIvi.WEIGHT_UNAVAILABLE) {
                    vcobj.put("minWeight", vc.getMinWeight());
                }
                if (vc.getMaxWeight() != LdmIvi.WEIGHT_UNAVAILABLE) {
                    vcobj.put("maxWeight", vc.getMaxWeight());
                }
                if (vc.getDimensions() != null && !vc.getDimensions().isEmpty()) {
                    JSONArray divdims = new JSONArray();
                    for (IviVehicleDimensions dims : vc.getDimensions()) {
                        JSONObject dobj = new JSONObject();
                        // Each dimension entry pairs a comparison operator value with length,
                        // width and height. parseIvi requires all four keys.
                        dobj.put("operator", dims.operator.getValue());
                        dobj.put("length", dims.length);
                        dobj.put("width", dims.width);
                        dobj.put("height", dims.height);
                        divdims.add(dobj);
                    }
                    vcobj.put("dimensions", divdims);
                }
                if (vc.getPassengerCapacity() != null && !vc.getPassengerCapacity().isEmpty()) {
                    JSONArray divdims = new JSONArray();
                    for (IviPassengerCapacity p : vc.getPassengerCapacity()) {
                        JSONObject pobj = new JSONObject();
                        pobj.put("operator", p.operator.getValue());
                        pobj.put("seats", p.seats);
                        pobj.put("standingPlaces", p.standingPlaces);
                        divdims.add(pobj);
                    }
                    vcobj.put("passengerCapacity", divdims);
                }
                if (vc.getStationTypeEqualTo() != null) {
                    vcobj.put("stationTypeEqualTo", vc.getStationTypeEqualTo().getValue());
                }
                if (vc.getVehicleTypeEqualTo() != null) {
                    vcobj.put("vehicleTypeEqualTo", vc.getVehicleTypeEqualTo().getValue());
                }
                if (vc.getUsageEqualTo() != null) {
                    vcobj.put("usageEqualTo", vc.getUsageEqualTo().getValue());
                }
                // Exclusion lists are written as arrays of numeric enum values and read back
                // through fromValue.
                if (vc.getStationTypeNotEqualTo() != null && !vc.getStationTypeNotEqualTo().isEmpty()) {
                    JSONArray dposes = new JSONArray();

                    for (EtsiTypes.StationType st : vc.getStationTypeNotEqualTo()) {
                        dposes.add(st.getValue());
                    }
                    vcobj.put("stationTypeNotEqualTo", dposes);
                }
                if (vc.getVehicleTypeNotEqualTo() != null && !vc.getVehicleTypeNotEqualTo().isEmpty()) {
                    JSONArray dposes = new JSONArray();

                    for (IviIso3833VehicleType st : vc.getVehicleTypeNotEqualTo()) {
                        dposes.add(st.getValue());
                    }
                    vcobj.put("vehicleTypeNotEqualTo", dposes);
                }

                if (vc.getUsageNotEqualTo() != null && !vc.getUsageNotEqualTo().isEmpty()) {
                    JSONArray dposes = new JSONArray();

                    for (EtsiTypes.VehicleRole st : vc.getUsageNotEqualTo()) {
                        dposes.add(st.getValue());
                    }
                    vcobj.put("usageNotEqualTo", dposes);
                }
                if (!vcobj.isEmpty()) {
                    cont.put("characteristics", vcobj);
                }
                generalcontainers.add(cont);
            } else if (container instanceof IviTextContainer) {
                IviTextContainer tc = (IviTextContainer) container;
                cont.put("text", convertTextList(tc.getText()));
                textcontainers.add(cont);
            }
        }
        if (!textcontainers.isEmpty()) {
            result.put("textContainers", textcontainers);
        }
        if (!generalcontainers.isEmpty()) {
            result.put("generalContainers", generalcontainers);
        }

        return result;
    }

    /**
     * Reads an IVI. countryCode, providerId, id, versionTime, status, referenceLat and
     * referenceLon are required. Zones go into the IVI's zone map keyed by id. Containers are
     * appended to its list: first every text container, then every general one.
     */
    public static LdmIvi parseIvi(JSONObject iviresp) {
        LdmIvi ivi = new LdmIvi();
        if( iviresp.containsKey("protocolVersion"))
            ivi.setProtocolVersion(Integer.valueOf(iviresp.get("protocolVersion").toString()));
        ivi.setCountryCode(Integer.valueOf(iviresp.get("countryCode").toString()));
        ivi.setProviderId(Integer.valueOf(iviresp.get("providerId").toString()));
        ivi.setId(Integer.valueOf(iviresp.get("id").toString()));

        if( iviresp.containsKey("sendingStationId"))
            ivi.setSendingStationId(Long.valueOf(iviresp.get("sendingStationId").toString()));
        ivi.setVersionTime(Long.valueOf(iviresp.get("versionTime").toString()));
        if (iviresp.containsKey("startTime")) {
            ivi.setStartTime(Long.valueOf(iviresp.get("startTime").toString()));
        }
        if (iviresp.containsKey("endTime")) {
            ivi.setEndTime(Long.valueOf(iviresp.get("endTime").toString()));
        }
        ivi.setStatus(IviStatus.fromValue(Integer.valueOf(iviresp.get("status").toString())));
        if (iviresp.containsKey("connectedIviStructures")) {
            ivi.setConnectedIviStructures(parseIntegerArray((JSONArray) iviresp.get("connectedIviStructures")));
        }

        double lat = Double.valueOf(iviresp.get("referenceLat").toString());
        double lon = Double.valueOf(iviresp.get("referenceLon").toString());
        // The Point is built as x = longitude and y = latitude.
        ivi.setReferencePoint(new Point(lon, lat));

        if (iviresp.containsKey("referenceHeading")) {
            ivi.setReferenceHeading(Double.valueOf(iviresp.get("referenceHeading").toString()));
        }

        // A null or missing zones key leaves the zone map as the new LdmIvi holds it.
        if (iviresp.get("zones") != null) {
            JSONArray zones = (JSONArray) iviresp.get("zones");

            for (JSONObject zobj : (Iterable<JSONObject>) (Iterable) zones) {
                IviZone zone = new IviZone();
                zone.setId(Integer.valueOf(zobj.get("id").toString()));
                zone.setType(IviZone.Type.fromValue(Integer.valueOf(zobj.get("type").toString())));
                if (zobj.containsKey("coordinates")) {
                    zone.setCoordinates(parseCoordinates((JSONArray) zobj.get("coordinates")));
                }
                if (zobj.containsKey("heading")) {
                    zone.setHeading(Double.valueOf(zobj.get("heading").toString()));
                }
                if (zobj.containsKey("extension")) {
                    zone.setExtension(Integer.valueOf(zobj.get("extension").toString()));
                }
                if (zobj.containsKey("lanePosition")) {
                    zone.setLanePosition(Integer.valueOf(zobj.get("lanePosition").toString()));
                }
                if (zobj.containsKey("laneWidth")) {
                    zone.setLaneWidth(Integer.valueOf(zobj.get("laneWidth").toString()));
                }

                ivi.getZones().put(zone.getId(), zone);
            }
        }
        // Containers are read only for an IVI that is not terminated, mirroring convertIvi.
        if (ivi.getStatus() != IviStatus.negation && ivi.getStatus() != IviStatus.cancellation) {
            if (iviresp.containsKey("textContainers")) {
                JSONArray ioncontainers = (JSONArray) iviresp.get("textContainers");
                for (JSONObject iiobj : (Iterable<JSONObject>) (Iterable) ioncontainers) {
                    // The shared keys are read once by parseCommonContainer and passed to the
                    // specific container's constructor.
                    IviTextContainer tcont = new IviTextContainer(parseCommonContainer(iiobj));
                    tcont.setText(parseTextList((JSONArray) iiobj.get("text")));
                    ivi.getContainers().add(tcont);
                }
            }
            if (iviresp.containsKey("generalContainers")) {
                JSONArray ioncontainers = (JSONArray) iviresp.get("generalContainers");
                for (JSONObject iiobj : (Iterable<JSONObject>) (Iterable) ioncontainers) {
                    IviGeneralContainer tcont = new IviGeneralContainer(parseCommonContainer(iiobj));
                    tcont.setType(IviType.fromValue(Integer.valueOf(iiobj.get("type").toString())));
                    if (iiobj.containsKey("laneStatus")) {
                        tcont.setLaneStatus(IviLaneStatus.fromValue(Integer.valueOf(iiobj.get("laneStatus").toString())));
                    }
                    // roadSign is required for a general container; type is required as well.
                    tcont.setRoadSign(parseRoadSign((JSONObject) iiobj.get("roadSign")));
                    if (iiobj.containsKey("extraText")) {
                        tcont.setExtraText(parseTextList((JSONArray) iiobj.get("extraText")));
                    }

                    // Constraints are written into the object returned by
                    // getVehicleCharacteristics, so an absent characteristics key leaves its
                    // defaults.
                    IviVehicleCharacteristics vc = tcont.getVehicleCharacteristics();
                    if (iiobj.containsKey("characteristics")) {
                        JSONObject vcobj = (JSONObject) iiobj.get("characteristics");
                        if (vcobj.containsKey("minWeight")) {
                            vc.setMinWeight(Integer.valueOf(vcobj.get("minWeight").toString()));
                        }
                        if (vcobj.containsKey("maxWeight")) {
                            vc.setMaxWeight(Integer.valueOf(vcobj.get("maxWeight").toString()));
                        }
                        if (vcobj.containsKey("dimensions")) {
                            JSONArray dimensions = (JSONArray) vcobj.get("dimensions");
                            // A new list is set and then filled through the getter. Every
                            // dimension entry needs operator, height, length and width.
                            vc.setDimensions(new ArrayList<IviVehicleDimensions>());
                            for (JSONObject dobj : (Iterable<JSONObject>) (Iterable) dimensions) {
                                IviVehicleDimensions dims = new IviVehicleDimensions();
                                dims.operator = IviComparisonOperator.fromValue(Integer.valueOf(dobj.get("operator").toString()));
                                dims.height = Double.valueOf(dobj.get("height").toString());
                                dims.length = Double.valueOf(dobj.get("length").toString());
                                dims.width = Double.valueOf(dobj.get("width").toString());
                                vc.getDimensions().add(dims);
                            }
                        }
                        if (vcobj.containsKey("passengerCapacity")) {
                            JSONArray capacities = (JSONArray) vcobj.get("passengerCapacity");
                            vc.setPassengerCapacity(new ArrayList<IviPassengerCapacity>());
                            for (JSONObject dobj : (Iterable<JSONObject>) (Iterable) capacities) {
                                IviPassengerCapacity dims = new IviPassengerCapacity();
                                dims.operator = IviComparisonOperator.fromValue(Integer.valueOf(dobj.get("operator").toString()));
                                dims.seats = Integer.valueOf(dobj.get("seats").toString());
                                dims.standingPlaces = Integer.valueOf(dobj.get("standingPlaces").toString());
                                vc.getPassengerCapacity().add(dims);
                            }
                        }
                        if (vcobj.containsKey("stationTypeEqualTo")) {
                            vc.setStationTypeEqualTo(EtsiTypes.StationType.fromValue(Integer.valueOf(vcobj.get("stationTypeEqualTo").toString())));
                        }
                        if (vcobj.containsKey("vehicleTypeEqualTo")) {
                            vc.setVehicleTypeEqualTo(IviIso3833VehicleType.fromValue(Integer.valueOf(vcobj.get("vehicleTypeEqualTo").toString())));
                        }
                        if (vcobj.containsKey("usageEqualTo")) {
                            vc.setUsageEqualTo(EtsiTypes.VehicleRole.fromValue(Integer.valueOf(vcobj.get("usageEqualTo").toString())));
                        }

                        if (vcobj.containsKey("stationTypeNotEqualTo")) {
                            JSONArray dposes = (JSONArray) vcobj.get("stationTypeNotEqualTo");
                            vc.setStationTypeNotEqualTo(new ArrayList<EtsiTypes.StationType>());
                            for (Object obj : dposes) {
                                vc.getStationTypeNotEqualTo().add(EtsiTypes.StationType.fromValue(Integer.valueOf(obj.toString())));
                            }
                        }
                        if (vcobj.containsKey("vehicleTypeNotEqualTo")) {
                            JSONArray dposes = (JSONArray) vcobj.get("vehicleTypeNotEqualTo");
                            vc.setVehicleTypeNotEqualTo(new ArrayList<IviIso3833VehicleType>());
                            for (Object obj : dposes) {
                                vc.getVehicleTypeNotEqualTo().add(IviIso3833VehicleType.fromValue(Integer.valueOf(obj.toString())));
                            }
                        }

                        if (vcobj.containsKey("usageNotEqualTo")) {
                            JSONArray dposes = (JSONArray) vcobj.get("usageNotEqualTo");
                            vc.setUsageNotEqualTo(new ArrayList<EtsiTypes.VehicleRole>());
                            for (Object obj : dposes) {
                                vc.getUsageNotEqualTo().add(EtsiTypes.VehicleRole.fromValue(Integer.valueOf(obj.toString())));
                            }
                        }
                    }

                    ivi.getContainers().add(tcont);
                }
            }
        }
        // A missing security key defaults to none, as in the other readers.
        if (iviresp.containsKey("security")) {
            ivi.setSecurityState(EtsiTypes.SecurityState.fromValue(Integer.valueOf(iviresp.get("security").toString())));
        } else {
            ivi.setSecurityState(EtsiTypes.SecurityState.none);
        }
        return ivi;
    }

    /**
     * Reads the keys shared by text and general containers. A missing relevanceZoneIds gives an
     * empty list through parseIntegerArray. The other keys keep the IviContainer defaults when
     * absent.
     */
    private static IviContainer parseCommonContainer(JSONObject iiobj) {
        IviContainer tcont = new IviContainer();

        tcont.setRelevanceZoneIds(parseIntegerArray((JSONArray) iiobj.get("relevanceZoneIds")));

        if (iiobj.containsKey("detectionZoneIds")) {
            tcont.setDetectionZoneIds(parseIntegerArray((JSONArray) iiobj.get("detectionZoneIds")));
        }
        if (iiobj.containsKey("applicableLanes")) {
            tcont.setApplicableLanes(parseIntegerArray((JSONArray) iiobj.get("applicableLanes")));
        }
        if (iiobj.containsKey("direction")) {
            tcont.setDirection(IviDirection.fromValue(Integer.valueOf(iiobj.get("direction").toString())));
        }
        return tcont;
    }

    private static JSONArray convertIntegerArray(List<Integer> integerArray) {
        JSONArray array = new JSONArray();
        for (Integer i : integerArray) {
            array.add(i);
        }
        return array;
    }

    /**
     * A null array gives an empty list rather than null, so callers can pass a possibly missing
     * key straight in.
     */
    private static List<Integer> parseIntegerArray(JSONArray obj) {
        List<Integer> result = new ArrayList<Integer>();
        if (obj != null) {
            for (Object ob : obj) {
                result.add(Integer.valueOf(ob.toString()));
            }
        }
        return result;
    }

    /**
     * Content is URL-encoded as UTF-8, so "Rue fermée" is written as "Rue+ferm%C3%A9e", and
     * parseText decodes it back. The checked exception for the charset name is rethrown as
     * unchecked.
     */
    private static JSONObject convertText(IviText text) {
        JSONObject obj = new JSONObject();
        obj.put("languageCode", text.getLanguageCode());
        try {
            obj.put("content", URLEncoder.encode(text.getContent(), "utf-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return obj;
    }

    /**
     * Decodes what convertText encoded. Content that was never encoded is still decoded, so a
     * literal + becomes a space, and a malformed % sequence ends in a RuntimeException.
     */
    private static IviText parseText(JSONObject obj) {
        IviText text = new IviText();
        text.setLanguageCode(Integer.valueOf(obj.get("languageCode").toString()));
        try {
            text.setContent(URLDecoder.decode(obj.get("content").toString(), "utf-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return text;
    }

    private static JSONArray convertTextList(List<IviText> list) {
        JSONArray array = new JSONArray();
        for (IviText text : list) {
            array.add(convertText(text));
        }
        return array;
    }

    private static List<IviText> parseTextList(JSONArray obj) {
        List<IviText> list = new ArrayList<IviText>();
        for (JSONObject o : (Iterable<JSONObject>) (Iterable) obj) {
            list.add(parseText(o));
        }
        return list;
    }

    /**
     * Writes a road sign. The country code is written only when non-empty and the service category
     * as its value. Each numeric limit is written only when it is not -1, so a vehicleDimensions
     * or speed object can come out empty.
     */
    private static JSONObject convertRoadSign(IviRoadSign roadSign) {
        JSONObject obj = new JSONObject();
        if (!roadSign.getCountryCode().isEmpty()) {
            obj.put("countryCode", roadSign.getCountryCode());
        }
        obj.put("serviceCategoryCode", roadSign.getServiceCategoryCode().getValue());
        obj.put("pictogramCategoryCode", roadSign.getPictogramCategoryCode());
        if (roadSign.getVehicleDimensions() != null) {
            IviRoadSign.VED ved = roadSign.getVehicleDimensions();
            JSONObject vedobj = new JSONObject();

            if (ved.width != -1) {
                vedobj.put("width", ved.width);
            }
            if (ved.height != -1) {
                vedobj.put("height", ved.height);
            }
            if (ved.length != -1) {
                vedobj.put("length", ved.length);
            }
            if (ved.weight != -1) {
                vedobj.put("weight", ved.weight);
            }
            obj.put("vehicleDimensions", vedobj);
        }
        if (roadSign.getSpeed() != null) {
            IviRoadSign.SPE spe = roadSign.getSpeed();
            JSONObject speobj = new JSONObject();
            if (spe.min != -1) {
                speobj.put("min", spe.min);
            }
            if (spe.max != -1) {
                speobj.put("max", spe.max);
            }
            obj.put("speed", speobj);
        }
        if (roadSign.getRateOfIncline() != -1) {
            obj.put("rateOfIncline", roadSign.getRateOfIncline());
        }
        if (roadSign.getDistanceBetweenVehicles() != -1) {
            obj.put("distanceBetweenVehicles", roadSign.getDistanceBetweenVehicles());
        }
        return obj;
    }

    /**
     * Reads a road sign; serviceCategoryCode and pictogramCategoryCode are required. A missing
     * countryCode becomes "FR", which convertRoadSign will then write out.
     */
    private static IviRoadSign parseRoadSign(JSONObject obj) {
        IviRoadSign rs = new IviRoadSign();
        if (obj.containsKey("countryCode")) {
            rs.setCountryCode(obj.get("countryCode").toString());
        } else {
            rs.setCountryCode("FR");
        }
        rs.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.fromValue(Integer.valueOf(obj.get("serviceCategoryCode").toString())));
        rs.setPictogramCategoryCode(Integer.valueOf(obj.get("pictogramCategoryCode").toString()));
        if (obj.containsKey("vehicleDimensions")) {
            JSONObject vedobj = (JSONObject) obj.get("vehicleDimensions");

            // Dimension fields whose keys are absent keep the VED defaults, which convertRoadSign
            // leaves out when they are -1.
            IviRoadSign.VED ved = new IviRoadSign.VED();
            if (vedobj.containsKey("width")) {
                ved.width = Double.valueOf(vedobj.get("width").toString());
            }
            if (vedobj.containsKey("height")) {
                ved.height = Double.valueOf(vedobj.get("height").toString());
            }
            if (vedobj.containsKey("length")) {
                ved.length = Double.valueOf(vedobj.get("length").toString());
            }
            if (vedobj.containsKey("weight")) {
                ved.weight = Double.valueOf(vedobj.get("weight").toString());
            }
            rs.setVehicleDimensions(ved);
        }
        if (obj.containsKey("speed")) {
            JSONObject speobj = (JSONObject) obj.get("speed");

            IviRoadSign.SPE spe = new IviRoadSign.SPE();
            if (speobj.containsKey("min")) {
                spe.min = Double.valueOf(speobj.get("min").toString());
            }
            if (speobj.containsKey("max")) {
                spe.max = Double.valueOf(speobj.get("max").toString());
            }
            rs.setSpeed(spe);
        }
        if (obj.containsKey("rateOfIncline")) {
            rs.setRateOfIncline(Double.valueOf(obj.get("rateOfIncline").toString()));
        }
        if (obj.containsKey("distanceBetweenVehicles")) {
            rs.setDistanceBetweenVehicles(Double.valueOf(obj.get("distanceBetweenVehicles").toString()));
        }

        return rs;
    }

    /**
     * Upper-case hex digits indexed by nibble value.
     */
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Produces two characters per byte, high nibble first. 0x3C gives v = 60; 60 >>> 4 = 3 and 60
     * & 0x0F = 12, so the output is "3C". The byte -1 is masked to 255 and gives "FF". An empty
     * array gives an empty string.
     */
    public static String dataToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The inverse of dataToHex, accepting either letter case. An odd length or a non-hex character
     * throws RuntimeException. Example: "0a" gives h = 0 and l = 10, so the byte is 10; "FF" gives
     * 15 * 16 + 15 = 255, stored as the byte -1.
     */
    public static byte[] hexToData(String hex) {
        int len = hex.length();
        if (len % 2 != 0)
            throw new RuntimeException("hexBinary needs to be even-length: " + hex);

        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int h = hexToBin(hex.charAt(i));
            int l = hexToBin(hex.charAt(i + 1));
            if (h == -1 || l == -1)
                throw new RuntimeException("contains illegal character for hexBinary: " + hex);

            out[i / 2] = (byte) (h * 16 + l);
        }

        return out;
    }


    /**
     * Writes the common POI keys and a location object with lat from y and lon from x. address,
     * phone and website are written only when non-empty. A parking POI also gets a parking object
     * with status, spots and totalSpots.
     */
    public static JSONObject convertPoi(LdmPoi poi) {
        JSONObject obj = new JSONObject();
        obj.put("protocolVersion", poi.getProtocolVersion());
        obj.put("originatingStationId", poi.getOriginatingStationId());
        obj.put("providerId", poi.getProviderId());
        obj.put("id", poi.getId());
        obj.put("timestamp", poi.getTimestamp());
        obj.put("type", poi.getType().getValue());
        JSONObject locobj = new JSONObject();
        locobj.put("lat", poi.getLocation().getPosition().y);
        locobj.put("lon", poi.getLocation().getPosition().x);
        locobj.put("name", poi.getLocation().getName());
        if ( poi.getLocation().getAddress() != null && !poi.getLocation().getAddress().isEmpty() ) {
            locobj.put("address", poi.getLocation().getAddress());
        }
        if ( poi.getLocation().getPhone() != null && !poi.getLocation().getPhone().isEmpty() ) {
            locobj.put("phone", poi.getLocation().getPhone());
        }
        if ( poi.getLocation().getWebsite() != null && !poi.getLocation().getWebsite().isEmpty() ) {
            locobj.put("website", poi.getLocation().getWebsite());
        }
        obj.put("location", locobj);
        if ( poi instanceof LdmParkingPoi ) {
            LdmParkingPoi pp = (LdmParkingPoi)poi;
            JSONObject poiobj = new JSONObject();
            poiobj.put("status", pp.getStatus().getValue());
            poiobj.put("spots", pp.getRemainingSpots());
            poiobj.put("totalSpots", pp.getTotalSpots());
            if ( pp.getInfo() != null && !pp.getInfo().isEmpty() )
                poiobj.put("info", pp.getInfo() );
            // Opening periods must be exactly seven day lists, each with at most four periods. Any
            // other count throws RuntimeException. A null or empty list is simply left out.
            if ( pp.getDailyOpeningPeriods() != null && !pp.getDailyOpeningPeriods().isEmpty() ) {
                if ( pp.getDailyOpeningPeriods().size() != 7 )
                    throw new RuntimeException("dailyOpeningPeriods must have 0 or 7 elements");
                JSONArray periods = new JSONArray();
                for(List<PoiOpeningPeriod> pd : pp.getDailyOpeningPeriods()) {
                    if ( pd.size() > 4 )
                        throw new RuntimeException("Maximum 4 periods per day");
                    JSONArray dp = new JSONArray();
                    for(PoiOpeningPeriod op : pd) {
                        JSONObject opobj = new JSONObject();
                        opobj.put("start", op.start);
                        opobj.put("end", op.end);
                        dp.add(opobj);
                    }
                    periods.add(dp);
                }
                poiobj.put("opening", periods);
            }
            obj.put("parking", poiobj);
        }
        return obj;
    }


    /**
     * Dispatches on the numeric type. The four parking types go to parseParkingPoi, and any other
     * type throws RuntimeException, which also makes parseLdm fail for the whole response.
     */
    public static LdmPoi parsePoi(JSONObject obj) {
        PoiType type = PoiType.fromValue(Integer.valueOf(obj.get("type").toString()));
        switch ( type ) {
            case ParkAndRide:
            case ParkingGarage:
            case ParkingLot:
            case CoachandLorryParking:
                return parseParkingPoi(obj);
            default:
                throw new RuntimeException("No converter for poiType="+type.toString());
        }
    }

    /**
     * Same area trigger shape as the event and IVI triggers, with the nested "poi" passed to
     * parsePoi.
     */
    public static LdmPoiTrigger parsePoiTrigger(JSONObject poreq) {
        LdmPoiTrigger trigger = new LdmPoiTrigger();
        JSONArray center = (JSONArray)poreq.get("center");
        trigger.setDestAreaCenter(new Point(Double.valueOf(center.get(0).toString()), Double.valueOf(center.get(1).toString())));
        int radius = Integer.parseInt(poreq.get("radius").toString());
        trigger.setDestAreaRadius(radius);
        trigger.setEndOfRepetition(Long.parseLong(poreq.get("end").toString()));
        trigger.setRepetitionInterval(Long.parseLong(poreq.get("interval").toString()));
        LdmPoi poi = parsePoi( (JSONObject)poreq.get("poi"));
        trigger.setPoi(poi);
        return trigger;
    }

    /**
     * Reads a parking POI. Required: originatingStationId, providerId, id, timestamp, type, a
     * location with lat, lon and name, and a parking object with status, spots and totalSpots.
     * Opening periods are read as given, without the seven-day and four-period checks that
     * convertPoi applies.
     */
    public static LdmPoi parseParkingPoi(JSONObject obj) {
        LdmParkingPoi poi = new LdmParkingPoi();
        if( obj.containsKey("protocolVersion"))
            poi.setProtocolVersion(Integer.valueOf(obj.get("protocolVersion").toString()));
        poi.setOriginatingStationId(Long.valueOf(obj.get("originatingStationId").toString()));
        poi.setProviderId(Integer.valueOf(obj.get("providerId").toString()));
        poi.setId(Integer.valueOf(obj.get("id").toString()));
        poi.setTimestamp(Long.valueOf(obj.get("timestamp").toString()));
        poi.setType(PoiType.fromValue(Integer.valueOf(obj.get("type").toString())));
        JSONObject locobj = (JSONObject)obj.get("location");
        // lat goes to y and lon to x, matching convertPoi.
        Point pos = new Point();
        pos.y = Double.parseDouble(locobj.get("lat").toString());
        pos.x = Double.parseDouble(locobj.get("lon").toString());
        poi.getLocation().setPosition(pos);
        poi.getLocation().setName(locobj.get("name").toString());
        if ( locobj.containsKey("address"))
            poi.getLocation().setAddress(locobj.get("address").toString());
        if ( locobj.containsKey("phone") )
            poi.getLocation().setPhone(locobj.get("phone").toString());
        if ( locobj.containsKey("website") )
            poi.getLocation().setWebsite(locobj.get("website").toString());
        JSONObject parkingobj = (JSONObject)obj.get("parking");
        poi.setStatus(LdmParkingPoi.ParkingOpeningStatus.fromValue(Integer.valueOf(parkingobj.get("status").toString())));
        poi.setRemainingSpots(Integer.valueOf(parkingobj.get("spots").toString()));
        poi.setTotalSpots(Integer.valueOf(parkingobj.get("totalSpots").toString()));
        if ( parkingobj.containsKey("info"))
            poi.setInfo(parkingobj.get("info").toString());
        if ( parkingobj.containsKey("opening") ) {
            poi.setDailyOpeningPeriods(new ArrayList<List<PoiOpeningPeriod>>());
            for(JSONArray ddp : (Iterable<JSONArray>) (Iterable) ((JSONArray)parkingobj.get("opening"))) {
                List<PoiOpeningPeriod> daily = new ArrayList<PoiOpeningPeriod>();
                for(JSONObject dobj : (Iterable<JSONObject>) (Iterable) ddp) {
                    PoiOpeningPeriod period = new PoiOpeningPeriod();
                    period.start = Integer.valueOf(dobj.get("start").toString());
                    period.end = Integer.valueOf(dobj.get("end").toString());
                    daily.add(period);
                }
                poi.getDailyOpeningPeriods().add(daily);
            }
        }
        // A missing security key defaults to none.
        if( obj.containsKey("security") )
            poi.setSecurityState(EtsiTypes.SecurityState.fromValue(Integer.valueOf(obj.get("security").toString())));
        else
            poi.setSecurityState(EtsiTypes.SecurityState.none);
        return poi;
    }

    /**
     * Writes a signal request message. requestor and requests are optional, and inside each
     * request the type, lanes and country code are written only when non-null. An access point
     * with none of its three choices set makes this throw.
     */
    public static JSONObject convertSrm(LdmSrm srm) {
        JSONObject res = new JSONObject();
        res.put("protocolVersion", srm.protocolVersion);
        res.put("stationId", srm.stationId);
        res.put("timestamp", srm.timestamp);
        res.put("sequenceNumber", srm.sequenceNumber);
        if ( srm.requestor != null ) {
            res.put("requestor", convertPriorityRequestor(srm.requestor));
        }
        if ( srm.requests != null ) {
            JSONArray requests = new JSONArray();
            for (SignalRequest req : srm.requests) {
                JSONObject reqobj = new JSONObject();
                reqobj.put("intersectionId", req.intersectionId);
                reqobj.put("intersectionRegion", req.intersectionRegion);
                reqobj.put("requestId", req.requestId);
                if ( req.type != null)
                    reqobj.put("type", req.type.getValue());
                if ( req.inBoundLane != null )
                    reqobj.put("inBoundLane", convertIntersectionAccessPoint(req.inBoundLane));
                if (req.outBoundLane != null)
                    reqobj.put("outBoundLane", convertIntersectionAccessPoint(req.outBoundLane));
                if ( req.countryCode != null )
                    reqobj.put("countryCode", req.countryCode);
                reqobj.put("timeOfService", req.timeOfService);
                requests.add(reqobj);
            }
            res.put("requests", requests);
        }
        return res;
    }

    /**
     * protocolVersion, stationId, timestamp and sequenceNumber are all required here. A missing
     * requests key leaves srm.requests as the new LdmSrm holds it. Each request needs
     * intersectionId, intersectionRegion, requestId and timeOfService.
     */
    public static LdmSrm parseSrm(JSONObject resobj) {
        LdmSrm srm = new LdmSrm();
        srm.protocolVersion = Integer.valueOf(resobj.get("protocolVersion").toString());
        srm.stationId = Long.valueOf(resobj.get("stationId").toString());
        srm.timestamp = Long.valueOf(resobj.get("timestamp").toString());
        srm.sequenceNumber = Integer.valueOf(resobj.get("sequenceNumber").toString());
        if ( resobj.containsKey("requestor") ) {
            srm.requestor = parsePriorityRequestor((JSONObject)resobj.get("requestor"));
        }
        if ( resobj.containsKey("requests") ) {
            JSONArray requests = (JSONArray)resobj.get("requests");
            srm.requests = new ArrayList<SignalRequest>(requests.size());
            for( JSONObject reqobj : (Iterable<JSONObject>) (Iterable) requests ) {
                SignalRequest req = new SignalRequest();
                req.intersectionId = Integer.valueOf(reqobj.get("intersectionId").toString());
                req.intersectionRegion = Integer.valueOf(reqobj.get("intersectionRegion").toString());
                req.requestId = Integer.valueOf(reqobj.get("requestId").toString());
                if( reqobj.containsKey("type") )
                    req.type = EtsiTypes.PriorityRequestType.fromValue(Integer.valueOf(reqobj.get("type").toString()));
                if ( reqobj.containsKey("inBoundLane")) {
                    req.inBoundLane = parseIntersectionAccessPoint((JSONObject) reqobj.get("inBoundLane"));
                }
                if ( reqobj.containsKey("outBoundLane")) {
                    req.outBoundLane = parseIntersectionAccessPoint((JSONObject) reqobj.get("outBoundLane"));
                }
                if ( reqobj.containsKey("countryCode") )
                    req.countryCode = reqobj.get("countryCode").toString();
                req.timeOfService = Long.valueOf(reqobj.get("timeOfService").toString());
                srm.requests.add(req);
            }
        }
        return srm;
    }

    public static JSONObject convertIntersectionAccessPoint(IntersectionAccessPoint iap) {
        JSONObject res = new JSONObject();
        // Exactly one of the three choices is written, tried in the order lane connection, lane,
        // approach. Each is skipped when it is unavailable. If all are, a RuntimeException is thrown.
        if (iap.laneConnectionId != IntersectionAccessPoint.ACCESSPOINT_UNAVAILABLE )
            res.put("laneConnectionId", iap.laneConnectionId);
        else if ( iap.laneId != IntersectionAccessPoint.ACCESSPOINT_UNAVAILABLE )
            res.put("laneId", iap.laneId);
        else if ( iap.approachId != IntersectionAccessPoint.ACCESSPOINT_UNAVAILABLE )
            res.put("approachId", iap.approachId);
        else
            throw new RuntimeException("IntersectionAccessPoint must contain one of the 3 choices");
        return res;
    }

    /**
     * Reads only the first key present, in the order laneConnectionId, laneId, approachId. Later
     * keys are ignored and an object with none of them throws. Fields not read keep their
     * IntersectionAccessPoint defaults.
     */
    public static IntersectionAccessPoint parseIntersectionAccessPoint(JSONObject resobj) {
        IntersectionAccessPoint iap = new IntersectionAccessPoint();
        if( resobj.containsKey("laneConnectionId"))
            iap.laneConnectionId = Integer.valueOf(resobj.get("laneConnectionId").toString());
        else if ( resobj.containsKey("laneId"))
            iap.laneId = Integer.valueOf(resobj.get("laneId").toString());
        else if ( resobj.containsKey("approachId"))
            iap.approachId = Integer.valueOf(resobj.get("approachId").toString());
        else
            throw new RuntimeException("IntersectionAccessPoint must contain one of the 3 choices");
        return iap;
    }

    /**
     * vehicleId and importanceLevel are always written. transitSchedule is written only when it
     * differs from TRANSIT_SCHEDULE_UNAVAILABLE. transitStatus goes out as six booleans, all of
     * which parsePriorityRequestor requires.
     */
    public static JSONObject convertPriorityRequestor(PriorityRequestor requestor) {
        JSONObject req = new JSONObject();
        req.put("vehicleId", requestor.vehicleId);
        if ( requestor.role != null)
            req.put("role", requestor.role.getValue());
        if ( requestor.subRole != null )
            req.put("subRole", requestor.subRole.getValue());
        req.put("importanceLevel", requestor.importanceLevel);
        if ( requestor.name != null )
            req.put("name", requestor.name);
        if ( requestor.routeName != null )
            req.put("routeName", requestor.routeName);
        if ( requestor.transitStatus != null ) {
            JSONObject status = new JSONObject();
            status.put("loading", requestor.transitStatus.loading);
            status.put("ADAuse", requestor.transitStatus.ADAuse);
            status.put("bikeLoad", requestor.transitStatus.bikeLoad);
            status.put("doorOpen", requestor.transitStatus.doorOpen);
            status.put("charging", requestor.transitStatus.charging);
            status.put("atStopLine", requestor.transitStatus.atStopLine);
            req.put("transitStatus", status);
        }
        if ( requestor.transitOccupancy != null)
            req.put("transitOccupancy", requestor.transitOccupancy.getValue());
        if ( requestor.transitSchedule != PriorityRequestor.TRANSIT_SCHEDULE_UNAVAILABLE )
            req.put("transitSchedule", requestor.transitSchedule);
        return req;
    }

    /**
     * vehicleId and importanceLevel are required; every other field is read only when its key is
     * present.
     */
    public static PriorityRequestor parsePriorityRequestor(JSONObject reqobj) {
        PriorityRequestor req = new PriorityRequestor();
        req.vehicleId = Long.valueOf(reqobj.get("vehicleId").toString());

        if ( reqobj.containsKey("role") )
            req.role = PriorityRequestorRole.fromValue(Integer.valueOf(reqobj.get("role").toString()));
        if ( reqobj.containsKey("subRole"))
            req.subRole = PriorityRequestorSubRole.fromValue(Integer.valueOf(reqobj.get("subRole").toString()));
        req.importanceLevel = Integer.valueOf(reqobj.get("importanceLevel").toString());
        if ( reqobj.containsKey("name") )
            req.name = reqobj.get("name").toString();
        if ( reqobj.containsKey("routeName") )
            req.routeName = reqobj.get("routeName").toString();
        if ( reqobj.containsKey("transitStatus") ) {
            JSONObject statusobj = (JSONObject)reqobj.get("transitStatus");
            TransitVehicleStatus status = new TransitVehicleStatus();
            status.loading = Boolean.valueOf(statusobj.get("loading").toString());
            status.ADAuse = Boolean.valueOf(statusobj.get("ADAuse").toString());
            status.bikeLoad = Boolean.valueOf(statusobj.get("bikeLoad").toString());
            status.doorOpen = Boolean.valueOf(statusobj.get("doorOpen").toString());
            status.charging = Boolean.valueOf(statusobj.get("charging").toString());
            status.atStopLine = Boolean.valueOf(statusobj.get("atStopLine").toString());
            req.transitStatus = status;
        }
        if ( reqobj.containsKey("transitOccupancy") )
            req.transitOccupancy = TransitVehicleOccupancy.fromValue(Integer.valueOf(reqobj.get("transitOccupancy").toString()));
        if ( reqobj.containsKey("transitSchedule") )
            req.transitSchedule = Integer.valueOf(reqobj.get("transitSchedule").toString());
        return req;
    }

    /**
     * packages is iterated and written unconditionally, matching parseSsm, which requires the key.
     * countryCode is the only optional header field.
     */
    public static JSONObject convertSsm(LdmSsm ssm) {
        JSONObject res = new JSONObject();
        res.put("protocolVersion", ssm.protocolVersion);
        res.put("stationId", ssm.stationId);
        res.put("timestamp", ssm.timestamp);
        res.put("sequenceNumber", ssm.sequenceNumber);
        res.put("intersectionId", ssm.intersectionId);
        res.put("intersectionRegion", ssm.intersectionRegion);
        if ( ssm.countryCode != null )
            res.put("countryCode", ssm.countryCode);
        JSONArray packages = new JSONArray();
        for(SignalStatusPackage ssp : ssm.packages) {
            JSONObject pobj = new JSONObject();
            pobj.put("vehicleId", ssp.vehicleId);
            pobj.put("requestId", ssp.requestId);
            pobj.put("sequenceNumber", ssp.sequenceNumber);
            if ( ssp.requestorInfo != null )
                pobj.put("requestorInfo", convertPriorityRequestor(ssp.requestorInfo));
            if ( ssp.inBoundLane != null )
                pobj.put("inBoundLane", convertIntersectionAccessPoint(ssp.inBoundLane));
            if ( ssp.outBoundLane != null )
                pobj.put("outBoundLane", convertIntersectionAccessPoint(ssp.outBoundLane));
            pobj.put("timeOfGreen", ssp.timeOfGreen);
            pobj.put("greenDuration", ssp.greenDuration);
            if ( ssp.status != null )
                pobj.put("status", ssp.status.getValue());
            packages.add(pobj);
        }
        res.put("packages", packages);
        return res;
    }

    /**
     * Every header key except countryCode is required, as is packages. Each package needs
     * vehicleId, requestId, sequenceNumber, timeOfGreen and greenDuration.
     */
    public static LdmSsm parseSsm(JSONObject resobj) {
        LdmSsm ssm = new LdmSsm();
        ssm.protocolVersion = Integer.valueOf(resobj.get("protocolVersion").toString());
        ssm.stationId = Long.valueOf(resobj.get("stationId").toString());
        ssm.timestamp = Long.valueOf(resobj.get("timestamp").toString());
        ssm.sequenceNumber = Integer.valueOf(resobj.get("sequenceNumber").toString());
        ssm.intersectionId = Integer.valueOf(resobj.get("intersectionId").toString());
        ssm.intersectionRegion = Integer.valueOf(resobj.get("intersectionRegion").toString());
        if ( resobj.containsKey("countryCode"))
            ssm.countryCode = resobj.get("countryCode").toString();
        JSONArray packages = (JSONArray)resobj.get("packages");
        ssm.packages = new ArrayList<SignalStatusPackage>(packages.size());
        for( JSONObject pobj : (Iterable<JSONObject>) (Iterable) packages ) {
            SignalStatusPackage ssp = new SignalStatusPackage();
            ssp.vehicleId = Long.valueOf(pobj.get("vehicleId").toString());
            ssp.requestId = Integer.valueOf(pobj.get("requestId").toString());
            ssp.sequenceNumber = Integer.valueOf(pobj.get("sequenceNumber").toString());
            if ( pobj.containsKey("requestorInfo"))
                ssp.requestorInfo = parsePriorityRequestor((JSONObject)pobj.get("requestorInfo"));
            if ( pobj.containsKey("inBoundLane") )
                ssp.inBoundLane = parseIntersectionAccessPoint((JSONObject) pobj.get("inBoundLane"));
            if ( pobj.containsKey("outBoundLane") )
                ssp.outBoundLane = parseIntersectionAccessPoint((JSONObject) pobj.get("outBoundLane"));
            ssp.timeOfGreen = Long.valueOf(pobj.get("timeOfGreen").toString());
            ssp.greenDuration = Integer.valueOf(pobj.get("greenDuration").toString());
            if ( pobj.containsKey("status") )
                ssp.status = PriorityResponseStatus.fromValue(Integer.valueOf(pobj.get("status").toString()));
            ssm.packages.add(ssp);
        }
        return ssm;
    }

    /**
     * Rewrites a JSON array of quoted "x,y" strings into an array of coordinate pairs using three
     * regex replacements. For example, ["1,2","3,4"] becomes [[1,2","3,4"], then [[1,2","3,4]],
     * then [[1,2],[3,4]].
     */
    public static String transformStringPathToJsonArray(String path) {
        return path.replaceAll("\\[\"","[[").replaceAll("\"]","]]").replaceAll("\",\"","],[");
    }

    // Value of a hexadecimal digit, or -1 if the character is not one
    private static int hexToBin(char ch) {
        if ( '0' <= ch && ch <= '9' )
            return ch - '0';
        if ( 'A' <= ch && ch <= 'F' )
            return ch - 'A' + 10;
        if ( 'a' <= ch && ch <= 'f' )
            return ch - 'a' + 10;
        return -1;
    }
}
