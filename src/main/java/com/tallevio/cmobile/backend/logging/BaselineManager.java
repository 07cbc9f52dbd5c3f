/*
 * Randomly holds back a share of hazard events, signage screens and traffic light advice lists by
 * returning null instead of the item. Each overload builds an id for its item and calls isBaseline
 * under its own key, so the three streams keep separate state in the two maps. A draw happens once
 * per new id, and later calls with the same id repeat the result. A null or empty input lets a
 * held-back id age out so that it is drawn again.
 */
package com.tallevio.cmobile.backend.logging;

import android.content.Context;

import com.normetec.its.common.display.IviDisplay;
import com.normetec.its.common.logs.ILogger;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.glosa.Glosa;
import com.tallevio.cmobile.backend.geomessaging.RegionManager;
import com.tallevio.cmobile.beans.EventDisplay;
import com.tallevio.cmobile.beans.Region;
import com.tallevio.cmobile.ui.preferences.PreferenceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BaselineManager {

	private static final ILogger LOGGER = LogFactory.getSilentLog();
	private static final String TAG = "[Baseline] ";
	/**
	 * A held-back item that stops arriving is forgotten after 300000 ms, which is five minutes.
	 */
	private static final long BASELINE_TIMEOUT = 300000;//ms
	/**
	 * Both maps are keyed by a stream's preference key: the first holds the last id drawn for, the
	 * second the time that id was last held back, present only while it is.
	 */
	private Map<String, String> lastIdForBaseline = new HashMap<String, String>();
	private Map<String, Long> baselineEnd = new HashMap<String, Long>();
	private Random random = new Random();
	
	/**
	 * A percentage from the current region overrides the stored preference.
	 */
	public EventDisplay manageBaseline(Context ctx, EventDisplay rhw){
		if(rhw == null){
			checkBaselineExpiration("baseline_rhw");
			return null;
		}else{
			Integer rhwPercent = null;
			Region region = RegionManager.getCurrentRegion();
			if(region != null)
				rhwPercent = region.getRhwBaseline();
			
			String id = "EVENT_"+rhw.getStationId()+"_"+rhw.getSeqno();
			if(!isBaseline(ctx, id, "baseline_rhw", rhwPercent))
				return rhw;
			else
				return null;
		}
	}
	
	public IviDisplay.IviScreen manageBaseline(Context ctx, IviDisplay.IviScreen rds){
		if(rds == null){
			checkBaselineExpiration("baseline_ivs");
			return null;
		}else{
			Integer rdsPercent = null;
			Region region = RegionManager.getCurrentRegion();
			if(region != null)
				rdsPercent = region.getIvsBaseline();
			
			String id = "IVI_"+rds.providerId+"_"+rds.id;
			if(!isBaseline(ctx, id, "baseline_ivs", rdsPercent))
				return rds;
			else
				return null;
		}
	}
	
	public List<Glosa> manageBaseline(Context ctx, List<Glosa> tlm){
		if(tlm == null || tlm.isEmpty()){
			checkBaselineExpiration("baseline_glosa");
			return null;
		}else{
			Integer glosaPercent = null;
			Region region = RegionManager.getCurrentRegion();
			if(region != null)
				glosaPercent = region.getGlosaBaseline();
			
			// Only the first lane builds the id, so any list for the same intersection shares one
			// draw.
			String id = "GLOSA_"+tlm.get(0).lane.getIntersectId()+"_"+tlm.get(0).lane.getIntersectionRegion();
			if(!isBaseline(ctx, id, "baseline_glosa", glosaPercent))
				return tlm;
			else
				return null;
		}
	}
	
	/**
	 * Returns true to hold back. A repeated id keeps its earlier outcome: held back, with the time
	 * refreshed, if a timestamp exists, and shown otherwise.
	 */
	private boolean isBaseline(Context ctx, String id, String preferenceKey, Integer regionValue){
		boolean isBaseline = false;
		String lastIdBaseline = lastIdForBaseline.get(preferenceKey);
		if(lastIdBaseline != null && lastIdBaseline.equals(id)){
			if(baselineEnd.get(preferenceKey) == null){
				LOGGER.log(TAG+"No baseline for " + id);
			}else{
				isBaseline = true;
				LOGGER.log(TAG+id + " baseline, refreshing time");
				baselineEnd.put(preferenceKey, System.currentTimeMillis());
			}
		}else{
			LOGGER.log(TAG+"Determining if baseline should be applied for " + id);
			lastIdForBaseline.put(preferenceKey, id);
			int baselinePercent;
			if(regionValue != null) {
				baselinePercent = regionValue;
				LogFactory.getLog().log("Baseline ratio taken from regions file : "+baselinePercent);
			}else {
				baselinePercent = PreferenceUtils.getInt(ctx, preferenceKey);
			}
			// nextInt(100) yields 0 to 99, so a percentage of 30 holds back the values 0 to 29,
			// about 30 ids in 100; 0 never holds back and 100 always does.
			if(random.nextInt(100) < baselinePercent){
				isBaseline = true;
				LOGGER.log(TAG+id + " is baseline");
				baselineEnd.put(preferenceKey, System.currentTimeMillis());
			}else{
				// No timestamp marks this id as shown for as long as it keeps arriving.
				baselineEnd.remove(preferenceKey);
			}
		}
		
		return isBaseline;
	}
	
	private void checkBaselineExpiration(String preferenceKey){
		Long end = baselineEnd.get(preferenceKey);
		if(end != null){
			// Only held-back ids expire; a shown id keeps its entry until a different id arrives.
			if(end + BASELINE_TIMEOUT < System.currentTimeMillis()){
				LOGGER.log(TAG+"No " + preferenceKey + " for 10s, baseline will be recomputed next time");
				baselineEnd.remove(preferenceKey);
				lastIdForBaseline.remove(preferenceKey);
			}
		}
	}
}
