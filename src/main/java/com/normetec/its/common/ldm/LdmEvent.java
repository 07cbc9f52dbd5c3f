/*
 * Mutable bean holding one event's fields: identifiers, timing, position and relevance, cause
 * codes, roadworks details, stationary vehicle details, motion, security data and traces. Numeric
 * fields that may be absent start at sentinel constants rather than zero, so readers can tell an
 * unset value from a real one, while enum, list and string fields start null. The only logic is
 * setStationType(int), which converts a code through StationType.fromValue, and toString, which
 * joins most of the fields into one string.
 */
package com.normetec.its.common.ldm;

import com.normetec.its.common.EtsiTypes.DangerousGoodsBasic;
import com.normetec.its.common.EtsiTypes.HardShoulderStatus;
import com.normetec.its.common.EtsiTypes.InformationQuality;
import com.normetec.its.common.EtsiTypes.RelevanceDistance;
import com.normetec.its.common.EtsiTypes.RelevanceTrafficDirection;
import com.normetec.its.common.EtsiTypes.RoadType;
import com.normetec.its.common.EtsiTypes.SecurityState;
import com.normetec.its.common.EtsiTypes.StationType;
import com.normetec.its.common.EtsiTypes.Termination;
import com.normetec.its.common.EtsiTypes.TrafficRule;

import java.util.List;

public class LdmEvent {
  
  // Default null values
  public static final int EXTERNAL_TEMPERATURE_UNAVAILABLE = 68;
  public static final int NUMBER_OF_OCCUPANTS_UNAVAILABLE = 127;
  public static final int HEADING_UNAVAILABLE = 3601;
  public static final int SPEED_UNAVAILABLE = 16383;
  public static final int LANE_POSITION_UNAVAILABLE = -2;
  public static final int SEQUENCE_NUMBER_UNAVAILABLE = -1;
  
  /**
   * Defaults to 1 when the producer never sets it; toString does not print it.
   */
  private int protocolVersion = 1;
  private long originatingStationId;
  /**
   * Starts at -1 so that an event whose sequence number was never set can be told apart from one
   * numbered 0.
   */
  private long sequenceNumber = SEQUENCE_NUMBER_UNAVAILABLE;
  private long detectionTime;
  private long referenceTime;
  private Termination termination;
  /**
   * The single position of the event; eventHistory and traces hold extra point lists beside it.
   */
  private Point coordinate;
  private RelevanceDistance relevanceDistance;
  private RelevanceTrafficDirection relevanceTrafficDirection;
  /**
   * validityDuration, transmissionInterval and repetitionDuration are plain ints that default to 0
   * and have no unavailable sentinel.
   */
  private int validityDuration;
  private int transmissionInterval;
  private StationType stationType;
  private InformationQuality informationQuality;
  private int cause;
  /**
   * The linked cause and subcause default to -1 while cause and subcause default to 0, so only the
   * linked pair has a distinct unset marker.
   */
  private int linkedCause = -1;
  private int subcause;
  private int linkedSubcause = -1;
  private List<Point> eventHistory;
  private int externalTemperature = EXTERNAL_TEMPERATURE_UNAVAILABLE;
  /**
   * The outer and inner hard shoulder statuses are separate fields, and toString prints only the
   * outer one.
   */
  private HardShoulderStatus roadworks_hardShoulderStatus;
  private HardShoulderStatus roadworks_innerHardShoulderStatus;
  private String roadworks_drivingStatus;
  private List<StationType> roadworks_restrictions;
  /**
   * Shares SPEED_UNAVAILABLE as its unset value.
   */
  private int roadworks_speedLimit = SPEED_UNAVAILABLE;
  private int roadworks_incidentIndication_cause;
  private int roadworks_incidentIndication_subcause;
  private List<Point> roadworks_recommendedPath;
  private TrafficRule roadworks_trafficFlowRule;
  private Point roadworks_startingPointSpeedLimit;
  /**
   * References to other events, each given by station id and sequence number.
   */
  private List<LdmActionId> roadworks_referenceDenms;
  private int numberOfOccupants = NUMBER_OF_OCCUPANTS_UNAVAILABLE;
  private DangerousGoodsBasic stationaryVehicleDangerousGoodsType;
  private String stationaryVehicleVin;
  private String stationaryVehicleEnergy;
  
  /**
   * The int sentinels 3601 and 16383 convert exactly to 3601.0 and 16383.0, so equality with the
   * constants still works on these doubles.
   */
  private double heading = HEADING_UNAVAILABLE;
  private double speed = SPEED_UNAVAILABLE;
  private RoadType roadType;
  
  /**
   * Kept apart from originatingStationId; no setter copies one into the other.
   */
  private long sendingStationID;
  private int destAreaRadius;
  /**
   * Defaults to 0.0 with no unavailable sentinel, so an unset altitude reads as zero.
   */
  private double altitude;
  /**
   * securityState and securityKey are set independently, and nothing here ties the key to the
   * state.
   */
  private SecurityState securityState;
  private String securityKey;
  /**
   * A list of point lists in which each inner list is one trace, unlike eventHistory, which is a
   * single list.
   */
  private List<List<Point>> traces;
  
  private int repetitionDuration;
  
  // V2X lane position. Lane count from the right, starting with '1'
  // Special values:
  // no lane, outside carriageway (-1)
  // no lane, on carriageway (0)
  // no lane position available (-2)
  private int lanePosition = LANE_POSITION_UNAVAILABLE;
  
  /**
   * Leaves out protocolVersion, linkedCause, linkedSubcause, roadworks_innerHardShoulderStatus,
   * altitude and lanePosition, so two events that differ only in these print the same.
   */
  @Override
  public String toString() {
    return "LdmEvent [originatingStationId=" + originatingStationId + ", sequenceNumber=" + sequenceNumber
        + ", detectionTime=" + detectionTime + ", referenceTime=" + referenceTime + ", termination=" + termination
        + ", coordinate=" + coordinate + ", relevanceDistance=" + relevanceDistance + ", relevanceTrafficDirection="
        + relevanceTrafficDirection + ", validityDuration=" + validityDuration + ", transmissionInterval="
        + transmissionInterval + ", stationType=" + stationType + ", informationQuality=" + informationQuality
        + ", cause=" + cause + ", subcause=" + subcause + ", eventHistory=" + eventHistory + ", heading=" + heading
        + ", traces=" + traces + ", externalTemperature=" + externalTemperature + ", roadworks_hardShoulderStatus="
        + roadworks_hardShoulderStatus + ", roadworks_drivingStatus=" + roadworks_drivingStatus
        + ", roadworks_restrictions=" + roadworks_restrictions + ", roadworks_speedLimit=" + roadworks_speedLimit
        + ", roadworks_incidentIndication_cause=" + roadworks_incidentIndication_cause
        + ", roadworks_incidentIndication_subcause=" + roadworks_incidentIndication_subcause
        + ", roadworks_recommendedPath=" + roadworks_recommendedPath + ", roadworks_trafficFlowRule="
        + roadworks_trafficFlowRule + ", roadworks_startingPointSpeedLimit=" + roadworks_startingPointSpeedLimit
        + ", roadworks_referenceDenms=" + roadworks_referenceDenms + ", numberOfOccupants=" + numberOfOccupants
        + ", stationaryVehicleDangerousGoodsType=" + stationaryVehicleDangerousGoodsType + ", stationaryVehicleVin="
        + stationaryVehicleVin + ", stationaryVehicleEnergy=" + stationaryVehicleEnergy + ", speed=" + speed
        + ", roadType=" + roadType + ", sendingStationID=" + sendingStationID + ", destAreaRadius=" + destAreaRadius
        + ", repetitionDuration=" + repetitionDuration + ", securityState=" + securityState
        + ", securityKey=" + securityKey + "]";
  }
  
  public long getOriginatingStationId() {
    return originatingStationId;
  }

  public void setOriginatingStationId(long stationId) {
    this.originatingStationId = stationId;
  }

  public long getSequenceNumber() {
    return sequenceNumber;
  }

  /**
   * Any long is accepted, including the -1 sentinel, which marks the value unset again.
   */
  public void setSequenceNumber(long sequenceNumber) {
    this.sequenceNumber = sequenceNumber;
  }

  public long getDetectionTime() {
    return detectionTime;
  }

  public void setDetectionTime(long detectionTime) {
    this.detectionTime = detectionTime;
  }

  public long getReferenceTime() {
    return referenceTime;
  }

  public void setReferenceTime(long referenceTime) {
    this.referenceTime = referenceTime;
  }

  public Termination getTermination() {
    return termination;
  }

  public void setTermination(Termination termination) {
    this.termination = termination;
  }

  public Point getCoordinate() {
    return coordinate;
  }

  public void setCoordinate(Point coordinate) {
    this.coordinate = coordinate;
  }

  public RelevanceDistance getRelevanceDistance() {
    return relevanceDistance;
  }

  public void setRelevanceDistance(RelevanceDistance relevanceDistance) {
    this.relevanceDistance = relevanceDistance;
  }

  public RelevanceTrafficDirection getRelevanceTrafficDirection() {
    return relevanceTrafficDirection;
  }

  public void setRelevanceTrafficDirection(RelevanceTrafficDirection relevanceTrafficDirection) {
    this.relevanceTrafficDirection = relevanceTrafficDirection;
  }

  public int getValidityDuration() {
    return validityDuration;
  }

  public void setValidityDuration(int validityDuration) {
    this.validityDuration = validityDuration;
  }

  public int getTransmissionInterval() {
    return transmissionInterval;
  }

  public void setTransmissionInterval(int transmissionInterval) {
    this.transmissionInterval = transmissionInterval;
  }

  public StationType getStationType() {
    return stationType;
  }

  public void setStationType(StationType stationType) {
    this.stationType = stationType;
  }
  
  /**
   * Overload taking a numeric code, which is converted through StationType.fromValue; despite the
   * parameter name, the value is a station type code, not a station id.
   */
  public void setStationType(int stationId) {
    this.stationType = StationType.fromValue(stationId);
  }

  public InformationQuality getInformationQuality() {
    return informationQuality;
  }

  public void setInformationQuality(InformationQuality informationQuality) {
    this.informationQuality = informationQuality;
  }

  public int getCause() {
    return cause;
  }

  public void setCause(int cause) {
    this.cause = cause;
  }

  public int getSubcause() {
    return subcause;
  }

  public void setSubcause(int subcause) {
    this.subcause = subcause;
  }

  public List<Point> getEventHistory() {
    return eventHistory;
  }

  /**
   * Stores the caller's list reference, so later changes to that list show through this event; the
   * same holds for every list setter here.
   */
  public void setEventHistory(List<Point> eventHistory) {
    this.eventHistory = eventHistory;
  }

  public double getHeading() {
    return heading;
  }

  public void setHeading(double heading) {
    this.heading = heading;
  }

  public List<List<Point>> getTraces() {
    return traces;
  }

  public void setTraces(List<List<Point>> traces) {
    this.traces = traces;
  }

  public int getLanePosition() {
    return lanePosition;
  }

  /**
   * Accepts any int; the special values in the field comment are conventions and are not checked
   * here.
   */
  public void setLanePosition(int lanePosition) {
    this.lanePosition = lanePosition;
  }

  public int getExternalTemperature() {
    return externalTemperature;
  }

  public void setExternalTemperature(int externalTemperature) {
    // No range check; pass EXTERNAL_TEMPERATURE_UNAVAILABLE to mark the value absent again.
    this.externalTemperature = externalTemperature;
  }


  public HardShoulderStatus getRoadworks_hardShoulderStatus() {
    return roadworks_hardShoulderStatus;
  }


  public void setRoadworks_hardShoulderStatus(HardShoulderStatus roadworks_hardShoulderStatus) {
    this.roadworks_hardShoulderStatus = roadworks_hardShoulderStatus;
  }


  public String getRoadworks_drivingStatus() {
    return roadworks_drivingStatus;
  }


  public void setRoadworks_drivingStatus(String roadworks_drivingStatus) {
    this.roadworks_drivingStatus = roadworks_drivingStatus;
  }


  public List<StationType> getRoadworks_restrictions() {
    return roadworks_restrictions;
  }


  public void setRoadworks_restrictions(List<StationType> roadworks_restrictions) {
    this.roadworks_restrictions = roadworks_restrictions;
  }


  public int getRoadworks_speedLimit() {
    return roadworks_speedLimit;
  }


  public void setRoadworks_speedLimit(int roadworks_speedLimit) {
    this.roadworks_speedLimit = roadworks_speedLimit;
  }


  public int getRoadworks_incidentIndication_cause() {
    return roadworks_incidentIndication_cause;
  }


  public void setRoadworks_incidentIndication_cause(int roadworks_incidentIndication_cause) {
    this.roadworks_incidentIndication_cause = roadworks_incidentIndication_cause;
  }


  public int getRoadworks_incidentIndication_subcause() {
    return roadworks_incidentIndication_subcause;
  }


  public void setRoadworks_incidentIndication_subcause(int roadworks_incidentIndication_subcause) {
    this.roadworks_incidentIndication_subcause = roadworks_incidentIndication_subcause;
  }


  public List<Point> getRoadworks_recommendedPath() {
    return roadworks_recommendedPath;
  }


  public void setRoadworks_recommendedPath(List<Point> roadworks_recommendedPath) {
    this.roadworks_recommendedPath = roadworks_recommendedPath;
  }


  public TrafficRule getRoadworks_trafficFlowRule() {
    return roadworks_trafficFlowRule;
  }


  public void setRoadworks_trafficFlowRule(TrafficRule roadworks_trafficFlowRule) {
    this.roadworks_trafficFlowRule = roadworks_trafficFlowRule;
  }


  public Point getRoadworks_startingPointSpeedLimit() {
    return roadworks_startingPointSpeedLimit;
  }

  public void setRoadworks_startingPointSpeedLimit(Point roadworks_startingPointSpeedLimit) {
    this.roadworks_startingPointSpeedLimit = roadworks_startingPointSpeedLimit;
  }

  public int getNumberOfOccupants() {
    return numberOfOccupants;
  }

  public void setNumberOfOccupants(int numberOfOccupants) {
    // No range check; NUMBER_OF_OCCUPANTS_UNAVAILABLE restores the unset marker.
    this.numberOfOccupants = numberOfOccupants;
  }
  
  public DangerousGoodsBasic getStationaryVehicleDangerousGoodsType() {
    return stationaryVehicleDangerousGoodsType;
  }


  public void setStationaryVehicleDangerousGoodsType(DangerousGoodsBasic stationaryVehicleDangerousGoodsType) {
    this.stationaryVehicleDangerousGoodsType = stationaryVehicleDangerousGoodsType;
  }


  public String getStationaryVehicleVin() {
    return stationaryVehicleVin;
  }


  public void setStationaryVehicleVin(String stationaryVehicleVin) {
    this.stationaryVehicleVin = stationaryVehicleVin;
  }


  public String getStationaryVehicleEnergy() {
    return stationaryVehicleEnergy;
  }


  public void setStationaryVehicleEnergy(String stationaryVehicleEnergy) {
    this.stationaryVehicleEnergy = stationaryVehicleEnergy;
  }

  public double getSpeed() {
    return speed;
  }

  /**
   * Passing SPEED_UNAVAILABLE restores the unset marker, and no other value is rejected.
   */
  public void setSpeed(double speed) {
    this.speed = speed;
  }
  
  public RoadType getRoadType() {
    return roadType;
  }

  public void setRoadType(RoadType roadType) {
    this.roadType = roadType;
  }

  public long getSendingStationID() {
    return sendingStationID;
  }

  public void setSendingStationID(long sendingStationID) {
    this.sendingStationID = sendingStationID;
  }

  public int getDestAreaRadius() {
    return destAreaRadius;
  }

  public void setDestAreaRadius(int destAreaRadius) {
    this.destAreaRadius = destAreaRadius;
  }

  public void setSecurityState(SecurityState securityState) {
    this.securityState = securityState;
  }

  public SecurityState getSecurityState() {
    return securityState;
  }

  public String getSecurityKey() {
    return securityKey;
  }
  
  public void setSecurityKey(String securityKey) {
    this.securityKey = securityKey;
  }

  public List<LdmActionId> getRoadworks_referenceDenms() {
    return roadworks_referenceDenms;
  }

  public void setRoadworks_referenceDenms(List<LdmActionId> roadworks_referenceDenms) {
    this.roadworks_referenceDenms = roadworks_referenceDenms;
  }

  public int getRepetitionDuration() {
    return repetitionDuration;
  }

  public void setRepetitionDuration(int repetitionDuration) {
    this.repetitionDuration = repetitionDuration;
  }

  public int getLinkedCause() {
    return linkedCause;
  }

  public void setLinkedCause(int linkedCause) {
    // Pass -1 to mark that there is no linked cause again, matching the default.
    this.linkedCause = linkedCause;
  }

  public int getLinkedSubcause() {
    return linkedSubcause;
  }

  public void setLinkedSubcause(int linkedSubcause) {
    this.linkedSubcause = linkedSubcause;
  }

  public double getAltitude() {
    return altitude;
  }

  public void setAltitude(double altitude) {
    this.altitude = altitude;
  }

  public int getProtocolVersion() {
    return protocolVersion;
  }

  public void setProtocolVersion(int protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public HardShoulderStatus getRoadworks_innerHardShoulderStatus() {
    return roadworks_innerHardShoulderStatus;
  }

  public void setRoadworks_innerHardShoulderStatus(HardShoulderStatus roadworks_innerHardShoulderStatus) {
    this.roadworks_innerHardShoulderStatus = roadworks_innerHardShoulderStatus;
  }

}
