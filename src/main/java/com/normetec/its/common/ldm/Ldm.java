/*
 * Holds lists of stations, events, topos, ivis, pois, srms and ssms, each with its trigger list
 * where one exists, plus the local station and a JSON object. updateConnectedLanes is the only
 * logic: once topos are set, it stamps each lane with its topo's id and resolves every lane
 * connection to the lane object it names. toString prints only the local station, events,
 * stations, topos, event triggers and ivis.
 */
package com.normetec.its.common.ldm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

public class Ldm {
  private List<LdmStation> stations;
  private List<LdmEvent> events;
  private LdmStation localStation;
  private List<LdmTopo> topos;
  private List<LdmEventTrigger> eventTriggers;
  private List<LdmIvi> ivis;
  private List<LdmIviTrigger> iviTriggers;
  private List<LdmPoi> pois;
  private List<LdmPoiTrigger> poiTriggers;
  private List<LdmSrm> srms;
  private List<LdmSrmTrigger> srmTriggers;
  private List<LdmSsm> ssms;
  private List<LdmSsmTrigger> ssmTriggers;
  /**
   * Stored as given; nothing in this class derives it from the typed lists or keeps it in step
   * with them.
   */
  private JSONObject json;
  
  /**
   * Must be run again whenever topos or their lanes change, because the links are object
   * references taken from the current lists; each run overwrites every connection's lane. For
   * example, a connection to intersection 7, lane 3 gets lane 3 of topo 7, or null if either is
   * missing.
   */
  public void updateConnectedLanes() {
    if (this.topos == null || this.topos.isEmpty()) {
      return;
    }
    
    // Cree une correspondance ID intersection <-> lanes
    Map<Integer, Map<Integer, LdmLane>> topoMap = new HashMap<>();
    for(LdmTopo topo : this.topos) {
      // Added even for a topo with no lanes, so a connection to it resolves to null through the
      // lane lookup rather than the unknown-target branch.
      topoMap.put(topo.getId(), new HashMap<>());
      
      if (topo.getLanes() != null) {
        for(LdmLane lane : topo.getLanes()) {
          lane.setIntersectId(topo.getId());
          topoMap.get(topo.getId()).put(lane.getLaneId(), lane);
        }
      }
    }
    
    // Lier les lanes connectees
    for(LdmTopo topo : this.topos) {
      if (topo.getLanes() == null) {
        continue;
      }
      for(LdmLane lane : topo.getLanes()) {
        if (lane.getConnections() != null) {
          for(LdmLaneConnection laneConnection : lane.getConnections()) {
            // Cible inconnue
            if (!topoMap.containsKey(laneConnection.getIntersectionId())) {
              laneConnection.setLane(null);
              continue;
            }
            
            // Cible connue
            Map<Integer, LdmLane> map = topoMap.get(laneConnection.getIntersectionId());
            // A lane id missing from a known intersection also yields null, the same result as an
            // unknown intersection.
            laneConnection.setLane(map.get(laneConnection.getLaneId()));
          }
        }
      }
    }
  }
  
  public List<LdmEvent> getEvents() {
    return events;
  }
  
  public void setEvents(List<LdmEvent> events) {
    this.events = events;
  }
  
  public List<LdmStation> getStations() {
    return stations;
  }
  public void setStations(List<LdmStation> stations) {
    this.stations = stations;
  }
  public LdmStation getLocalStation() {
    return localStation;
  }
  public void setLocalStation(LdmStation localStation) {
    this.localStation = localStation;
  }

  @Override
  public String toString() {
    return "Ldm [localStation=" + localStation + ", events=" + events + ", stations=" + stations + ", topos=" + topos
        + ", eventTriggers=" + eventTriggers + ", ivis=" + ivis + "]";
  }

  public List<LdmTopo> getTopos() {
    return topos;
  }

  public void setTopos(List<LdmTopo> topos) {
    this.topos = topos;
  }

  public List<LdmEventTrigger> getEventTriggers() {
    return eventTriggers;
  }

  public void setEventTriggers(List<LdmEventTrigger> eventTriggers) {
    this.eventTriggers = eventTriggers;
  }

  public List<LdmIvi> getIvis() {
    return ivis;
  }

  public void setIvis(List<LdmIvi> ivis) {
    this.ivis = ivis;
  }

  public List<LdmIviTrigger> getIviTriggers() {
    return iviTriggers;
  }

  public void setIviTriggers(List<LdmIviTrigger> iviTriggers) {
    this.iviTriggers = iviTriggers;
  }

  public List<LdmPoi> getPois() {
    return pois;
  }

  public void setPois(List<LdmPoi> pois) {
    this.pois = pois;
  }

  public List<LdmPoiTrigger> getPoiTriggers() {
    return poiTriggers;
  }

  public void setPoiTriggers(List<LdmPoiTrigger> poiTriggers) {
    this.poiTriggers = poiTriggers;
  }

  public List<LdmSrm> getSrms() {
    return srms;
  }

  public void setSrms(List<LdmSrm> srms) {
    this.srms = srms;
  }

  public List<LdmSrmTrigger> getSrmTriggers() {
    return srmTriggers;
  }

  public void setSrmTriggers(List<LdmSrmTrigger> srmTriggers) {
    this.srmTriggers = srmTriggers;
  }

  public List<LdmSsm> getSsms() {
    return ssms;
  }

  public void setSsms(List<LdmSsm> ssms) {
    this.ssms = ssms;
  }

  public List<LdmSsmTrigger> getSsmTriggers() {
    return ssmTriggers;
  }

  public void setSsmTriggers(List<LdmSsmTrigger> ssmTriggers) {
    this.ssmTriggers = ssmTriggers;
  }

  public JSONObject getJson() {
    return json;
  }

  public void setJson(JSONObject json) {
    this.json = json;
  }

}
