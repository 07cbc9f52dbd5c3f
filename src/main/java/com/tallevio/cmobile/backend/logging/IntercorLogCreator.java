/*
 * Turns changes in what the driver is shown into logging actions for hazard events, signage
 * screens, traffic light lanes and parking places. init builds the one shared instance: it stores
 * a fresh station id and, only when logging is enabled in preferences, connects an action sender
 * to an HTTP uploader. getInstance fails before init, and close allows init again. Each log method
 * compares the previous item with the current one and sends a new, update or clear action, or
 * nothing when they match. With fullLogging off, new and update actions carry id 6 and clears are
 * not sent.
 */
package com.tallevio.cmobile.backend.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.normetec.its.common.display.IviDisplay;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.SignalPhase;
import com.normetec.its.common.ldm.ivi.IviRoadSign;
import com.normetec.its.common.ldm.poi.LdmParkingPoi;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.time.ITimeProvider;
import com.normetec.its.common.time.SystemTimeProvider;
import com.normetec.its.glosa.Glosa;
import com.tallevio.cmobile.beans.EventDisplay;
import com.tallevio.cmobile.beans.ParkingDestination;
import com.tallevio.cmobile.beans.SignalViolation;
import com.tallevio.cmobile.ui.preferences.PreferenceUtils;
import com.tallevio.its.intercorlog.IActionSender;
import com.tallevio.its.intercorlog.ILogReceiver;
import com.tallevio.its.intercorlog.action.DenmAction;
import com.tallevio.its.intercorlog.action.IviAction;
import com.tallevio.its.intercorlog.action.PoiAction;
import com.tallevio.its.intercorlog.action.TlmAction;
import com.tallevio.its.intercorlog.beans.HmiPriority;
import com.tallevio.its.intercorlog.beans.Phase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class IntercorLogCreator {

	private IActionSender logActionSender;
	private ILogReceiver logManager;
	/**
	 * This clock is used to read a lane's current phase.
	 */
	private ITimeProvider timeProvider = new SystemTimeProvider();
	private static IntercorLogCreator instance;
	
	private IntercorLogCreator(IActionSender logActionSender, ILogReceiver logManager) {
		this.logActionSender = logActionSender;
		this.logManager = logManager;
	}
	
	public static void init(Context ctx){	
		if(instance != null)
			throw new RuntimeException("IntercorLogCreator already initialized");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A new station id on every start, stored under PreferenceUtils.STATION_ID.
		long stationId = generateStationId();
		LogFactory.getLog().log("StationId generated on startup = "+stationId);
		prefs.edit().putLong(PreferenceUtils.STATION_ID,stationId).apply();
		// Both stay null when logging is disabled, which makes every log method return at once.
		JniActionSender sender = null;
		HttpLogSender httpSender = null;
		if(PreferenceUtils.getBoolean(ctx, PreferenceUtils.ENABLE_LOG)){
			httpSender = new HttpLogSender(ctx);
			sender = new JniActionSender(stationId,httpSender);
			sender.setMinimumLoggingModelId(5, 5, 5, 5, 3);
		}
		instance = new IntercorLogCreator(sender, httpSender);
	}

	/**
	 * The generator is seeded with the current millisecond, so calls within the same millisecond
	 * give the same id.
	 */
	public static long generateStationId(){
		return Math.abs(new Random(System.currentTimeMillis()).nextLong())% 4294967295L;
	}

	/**
	 * Returns false only when the action sender rejects the new id, and the stored id is then left
	 * as it was; with logging disabled a new id is still stored.
	 */
	public boolean changeStationId(Context ctx){
		long stationId = generateStationId();
		if(logActionSender instanceof JniActionSender && !((JniActionSender) logActionSender).changeStationId(stationId)){
			return false;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		LogFactory.getLog().log("Changing stationId = "+stationId);
		prefs.edit().putLong(PreferenceUtils.STATION_ID,stationId).apply();
		return true;
	}
	
	public void close(){
		if(logActionSender != null)
			logActionSender.close();
		if(logManager != null)
			logManager.close();
		// Clearing the singleton lets init run again.
		instance = null;
	}
	
	public static IntercorLogCreator getInstance(){
		if(instance == null)
			throw new RuntimeException("Call init first");
		
		return instance;
	}
	
	public void logDenmAction(EventDisplay oldDenm, EventDisplay denm, int modelId){
		logDenmAction(oldDenm, denm, modelId, true);
	}
	
	/**
	 * Action ids are 1 for new, 2 for changed, 3 for cleared, and 6 for new or changed without
	 * full logging. A different station id or sequence number means a different event, so a clear
	 * of the old one goes out before the new one.
	 */
	public void logDenmAction(EventDisplay oldDenm, EventDisplay denm, int modelId, boolean fullLogging){
		if(logActionSender == null)
			return;
		
		if(denm != null || oldDenm != null){
			DenmAction action = new DenmAction();
			action.setModelId(modelId);
			if(denm != null){
				action.setOriginatingStationId(denm.getStationId());
				action.setSequenceNumber((int) denm.getSeqno());
				
				action.setHmiPriority(HmiPriority.WARNING);
				
				if(denm.getIso14823sign() != null && !denm.getIso14823sign().isNoRoadSign()){
					IviRoadSign sign = denm.getIso14823sign();
					action.setServiceCategoryCode(sign.getServiceCategoryCode().getValue());
					action.setPictogramCategoryCode(sign.getPictogramCategoryCode());
					if(sign.getSpeed() != null && sign.getSpeed().max != -1)
						action.setSpeedLimit((int)sign.getSpeed().max);
				}
				
				// For an event already passed, the distance is what remains of its length, never
				// below 0: length 500 with distance 120 gives 380, and distance 600 gives 0.
				if(denm.isHistory())
					action.setWarningDistance(Math.max(0, denm.getLength()-denm.getDistance()));
				else
					action.setWarningDistance(denm.getDistance());
				
				if(oldDenm == null){
					action.setActionId(fullLogging?1:6);
				}else{
					if(oldDenm.getStationId() != denm.getStationId() || oldDenm.getSeqno() != denm.getSeqno()){
						if(fullLogging){
							// envoie d'un clear de l'ancien evenement
							DenmAction oldDenmAction = new DenmAction();
							oldDenmAction.setModelId(modelId);
							oldDenmAction.setActionId(3);
							oldDenmAction.setOriginatingStationId(oldDenm.getStationId());
							oldDenmAction.setSequenceNumber((int) oldDenm.getSeqno());
							logActionSender.sendAction(oldDenmAction);
						}
						action.setActionId(fullLogging?1:6);
					}else if(oldDenm.isHistory() != denm.isHistory() ||
							 oldDenm.getCause() != denm.getCause() ||
							 oldDenm.getSubcause() != denm.getSubcause() || 
							 oldDenm.getDistance() != denm.getDistance() ||
							 oldDenm.getLength() != denm.getLength()){
						// For the same event, only a change in history flag, cause, subcause,
						// distance or length is an update; otherwise nothing is sent.
						action.setActionId(fullLogging?2:6);
					}else{
						action = null;
					}
				}
			}else{
				// When the event is gone, a clear naming the old one is sent only with full
				// logging.
				if(fullLogging){
					action.setActionId(3);
					action.setOriginatingStationId(oldDenm.getStationId());
					action.setSequenceNumber((int) oldDenm.getSeqno());
				}else{
					action = null;
				}
			}
			
			if(action != null)
				logActionSender.sendAction(action);
		}
	}
	
	public void logIviAction(IviDisplay.IviScreen oldRds, IviDisplay.IviScreen rds, int modelId){
		logIviAction(oldRds, rds, modelId, true);
	}
	/**
	 * Follows the same pattern as logDenmAction, keyed on provider id and IVI number; within one
	 * screen any difference seen by equals counts as an update.
	 */
	public void logIviAction(IviDisplay.IviScreen oldRds, IviDisplay.IviScreen rds, int modelId, boolean fullLogging){
		if(logActionSender == null)
			return;
		
		if(rds != null || oldRds != null){
			IviAction action = new IviAction();
			action.setModelId(modelId);
			if(rds != null){
				action.setProviderId(rds.providerId);
				action.setIviIdentificationNumber(rds.id);
				
				action.setHmiPriority(HmiPriority.INFORMATION);
				
				if(rds.sign != null && !rds.sign.isNoRoadSign()){
					action.setPictogramCategoryCode(rds.sign.getPictogramCategoryCode());
					action.setServiceCategoryCode(rds.sign.getServiceCategoryCode().getValue());
					if(rds.sign.getSpeed() != null && rds.sign.getSpeed().max != -1)
						action.setSpeedLimit((int)rds.sign.getSpeed().max);
				}
				if(rds.mainText != null)
					action.setText(rds.mainText);
				
				if(oldRds == null){
					action.setActionId(fullLogging?1:6);
				}else{
					if(oldRds.providerId != rds.providerId || oldRds.id != rds.id){
						if(fullLogging){
							// envoie d'un clear de l'ancien evenement
							IviAction oldIviAction = new IviAction();
							oldIviAction.setModelId(modelId);
							oldIviAction.setActionId(3);
							oldIviAction.setProviderId(oldRds.providerId);
							oldIviAction.setIviIdentificationNumber(oldRds.id);
							logActionSender.sendAction(oldIviAction);
						}
						action.setActionId(fullLogging?1:6);
					}else if(!oldRds.equals(rds)){
						action.setActionId(fullLogging?2:6);
					}else{
						action = null;
					}
				}
			}else{
				if(fullLogging){
					action.setActionId(3);
					action.setProviderId(oldRds.providerId);
					action.setIviIdentificationNumber(oldRds.id);
				}else{
					action = null;
				}
			}
			
			if(action != null)
				logActionSender.sendAction(action);
		}
	}
	
	/**
	 * Lanes are keyed by intersection id and lane id, e.g. "12_3"; a later entry with the same key
	 * replaces an earlier one, and a null list gives an empty map.
	 */
	private Map<String, Glosa> buildLanesMap(List<Glosa> tlm){
		Map<String, Glosa> map = new HashMap<String, Glosa>();
		
		if(tlm != null){
			for(Glosa glosa : tlm)
				map.put(""+glosa.lane.getIntersectId()+"_"+glosa.lane.getLaneId(), glosa);
		}
		
		return map;
	}
	
	/**
	 * Sends an update at severe-warning priority for every lane in the list, whatever the
	 * full-logging setting.
	 */
	public void logSignalViolationTlmAction(List<Glosa> tlm, SignalViolation signalViolation, int modelId){
		if(logActionSender == null)
			return;
		
		if(tlm != null && signalViolation != null){
			for(Glosa glosa : tlm){
				TlmAction action = new TlmAction();
				fillTlmActionFromGlosa(glosa, action);
				action.setModelId(modelId);
				action.setActionId(2);
				action.setHmiPriority(HmiPriority.SEVERE_WARNING);
				logActionSender.sendAction(action);
			}
		}
	}
	
	public void logGlosaTlmAction(List<Glosa> oldTlm, List<Glosa> tlm, int modelId){
		logGlosaTlmAction(oldTlm, tlm, modelId, true);
	}
	
	/**
	 * Pairs old and new lanes by key. Lanes in both lists give an update or nothing, and old-only
	 * lanes are cleared. The first loop removes each matched key from glosasMap, so the lanes left
	 * there are new-only and are sent as new.
	 */
	public void logGlosaTlmAction(List<Glosa> oldTlm, List<Glosa> tlm, int modelId, boolean fullLogging){
		if(logActionSender == null)
			return;
		
		if(!(oldTlm == null || oldTlm.isEmpty()) || 
		   !(tlm == null || tlm.isEmpty())){
			Map<String, Glosa> oldGlosasMap = buildLanesMap(oldTlm);
			Map<String, Glosa> glosasMap = buildLanesMap(tlm);
			
			for(Map.Entry<String, Glosa> entry : oldGlosasMap.entrySet()){
				logGlosaLaneTlmAction(entry.getValue(), 
									  glosasMap.get(entry.getKey()),
									  modelId, 
									  fullLogging);
				glosasMap.remove(entry.getKey());
			}
			for(Map.Entry<String, Glosa> entry : glosasMap.entrySet()){
				logGlosaLaneTlmAction(null, entry.getValue(), modelId, fullLogging);
			}
		}
	}
	
	/**
	 * ORANGE maps to YELLOW and UNKNOW to DARK; a null signal gives null.
	 */
	private Phase phaseFromSignalState(LdmLane.SIGNAL_STATE ss){
		if(ss == null)
			return null;
		
		switch(ss){
		case GREEN:
			return Phase.GREEN;
		case ORANGE:
			return Phase.YELLOW;
		case RED:
			return Phase.RED;
		case UNKNOW:
			return Phase.DARK;
		default:
			return null;
		}
	}

	private void fillTlmActionFromGlosa(Glosa glosa, TlmAction action){
		action.setIntersectionId(glosa.lane.getIntersectId());
		action.setRegionId(glosa.lane.getIntersectionRegion());
		action.setSignalGroup(glosa.lane.getSignalId());
		action.setLaneId(glosa.lane.getLaneId());
		
		// Without a current phase, the current phase stays unset and the next phase is derived
		// from that.
		SignalPhase sp = glosa.lane.getCurrentPhase(timeProvider);
		
		if(sp != null){
			action.setCurrentPhase(phaseFromSignalState(sp.getSignal()));
		}
		
		action.setNextPhase(Phase.getNext(action.getCurrentPhase()));
		// timeBeforeChange is in seconds, with -1 meaning none: 4.5 gives 4500 ms, and the next
		// phase is stamped 4500 ms from now.
		if(glosa.timeBeforeChange != -1){
			long t = (long) (glosa.timeBeforeChange*1000f);
			action.setAdvideTimeToNextphase(t);
			action.setNextPhaseTimestampUtc(System.currentTimeMillis()+t);
		}

		// Speed advice is logged only when the advice kind is SPEED and a speed is set.
		if(glosa.adviceSpeed != -1 && glosa.advice == Glosa.ADVICE.SPEED)
			action.setSpeedAdvice(glosa.adviceSpeed);
		
		action.setSpeedLimit(glosa.lane.getSpeedLimit());
		action.setDistanceToStopLine((int) glosa.distance);
	}
	
	/**
	 * A clear names the lane by intersection, region and lane id only, without a signal group or
	 * phase.
	 */
	private void logGlosaLaneTlmAction(Glosa oldGlosa, Glosa glosa, int modelId, boolean fullLogging){
		if(glosa != null || oldGlosa != null){
			TlmAction action = new TlmAction();
			
			action.setModelId(modelId);
			if(glosa != null){
				fillTlmActionFromGlosa(glosa, action);
				action.setHmiPriority(HmiPriority.INFORMATION);
				
				if(oldGlosa == null){
					action.setActionId(fullLogging?1:6);
				}else{
					// Any difference seen by Glosa.equals is an update; equal lanes send nothing.
					if(!oldGlosa.equals(glosa)){
						action.setActionId(fullLogging?2:6);
					}else{
						action = null;
					}
				}
			}else{
				if(fullLogging){
					action.setActionId(3);
					action.setIntersectionId(oldGlosa.lane.getIntersectId());
					action.setRegionId(oldGlosa.lane.getIntersectionRegion());
					action.setLaneId(oldGlosa.lane.getLaneId());
				}else{
					action = null;
				}
			}
			
			if(action != null)
				logActionSender.sendAction(action);
		}
	}
	
	/**
	 * Follows the same new, update and clear pattern; a place is identified by provider id and
	 * parking id, and only a change in remaining spots counts as an update.
	 */
	public void logPoiAction(ParkingDestination oldPoi, ParkingDestination poi, int modelId, boolean fullLogging){
		if(logActionSender == null)
			return;
		
		if(poi != null || oldPoi != null){
			PoiAction action = new PoiAction();
			action.setModelId(modelId);
			
			if(poi != null){
				action.setProviderId(poi.parking.getProviderId());
				action.setPoiType(poi.parking.getType().getValue());
				action.setBasicPoiNumber(poi.parking.getId());
				action.setParkingLotFrequency(poi.parkingLotFrequency);
				
				int remainingSpots = poi.parking.getRemainingSpots();
				// The two sentinel values are not real counts, so the available-spaces field is
				// left unset for them.
				if(remainingSpots != LdmParkingPoi.REMAINING_SPOTS_UNAVAILABLE && remainingSpots != LdmParkingPoi.REMAINING_SPOTS_FREESPACES)
					action.setParkingSpacesAvailable(remainingSpots);
				
				if(oldPoi == null){
					action.setActionId(fullLogging?1:6);
				}else{
					if(oldPoi.parking.getProviderId() != poi.parking.getProviderId() || oldPoi.parking.getId() != poi.parking.getId()){
						if(fullLogging){
							PoiAction clearAction = new PoiAction();
							clearAction.setModelId(modelId);
							clearAction.setActionId(3);
							clearAction.setProviderId(oldPoi.parking.getProviderId());
							clearAction.setPoiType(oldPoi.parking.getType().getValue());
							clearAction.setBasicPoiNumber(oldPoi.parking.getId());
							logActionSender.sendAction(clearAction);
						}
						action.setActionId(fullLogging?1:6);
					}else if(oldPoi.parking.getRemainingSpots() != poi.parking.getRemainingSpots()){
						action.setActionId(fullLogging?2:6);
					}else{
						action = null;
					}
				}
			}else{
				if(fullLogging){
					action.setActionId(3);
					action.setProviderId(oldPoi.parking.getProviderId());
					action.setPoiType(oldPoi.parking.getType().getValue());
					action.setBasicPoiNumber(oldPoi.parking.getId());
				}else{
					action = null;
				}
			}
			
			if(action != null)
				logActionSender.sendAction(action);
		}
	}
	
	/**
	 * Sends an action built by the caller unchanged, unless logging is disabled.
	 */
	public void addAction(PoiAction action){
		if(logActionSender == null)
			return;
		logActionSender.sendAction(action);
	}
}
