/*
 * Post-processes the speed advice that a glosa provider computes from each LDM snapshot. It first
 * derives a SPaT status, then compares each lane's countdown with the one from the previous call
 * to flag jumps and blocked countdowns. Callers pass the list returned by computeGlosa back as
 * previousGlosa on the next call. Lanes are paired by an intersection_lane key, and manageLane
 * writes its findings into the new Glosa objects. The jumpValidity map, keyed the same way,
 * carries a jump's validity window across calls.
 */
package com.tallevio.cmobile.backend.ldmprovider;

import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.logs.ILogger;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.time.ITimeProvider;
import com.normetec.its.glosa.Glosa;
import com.normetec.its.glosa.IGlosaProvider;
import com.tallevio.cmobile.beans.ApplicationState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlosaManager {
    
    public static final long VALIDITY_INFINITE=-1;
    
    /**
     * Un saut de temps (ms) inferieur ou egal a cette valeur ne sera pas
     * considere comme un saut.
     */
    public static final int MIN_GAP_TO_DETECT_A_JUMP=2600;
    
    /**  
     * Au deça de cette ecart (ms), on a un bloquage du timeToChange
     */
    public static final int MAX_GAP_TO_DETECT_A_BLOCK=400;

    /**
     * Duree de validite (ms) d'un saut non critique.
     */
    public static final long VALIDITY_FOR_SMALL_JUMP=2500;


    private IGlosaProvider provider;
    private ITimeProvider timeProvider;
    
    // duree de validite des sauts par voie (cle : intersection_voie)
    
    private Map<String,Long> jumpValidity;
    
    private ApplicationState.Glosa status;
    /**
     * Start time in ms of the current run of calls where no lane has SPaT; 0 means no such run is
     * under way.
     */
    private long beginningOfSpatUnavailable = 0;
    
    
    private static final ILogger LOGGER=LogFactory.getLog();
    private static final String TAG = "[GLOSA] ";
    
    public GlosaManager(IGlosaProvider provider, ITimeProvider timeProvider) {        
        jumpValidity= new HashMap<String, Long>();
        this.status = ApplicationState.Glosa.NOT_INITIALIZED;
        this.provider = provider;
        this.timeProvider = timeProvider;
    }
    
    /**
     * Returns null when the provider gives nothing or an empty list, or when every lane lacks
     * SPaT. The status then stays NOT_INITIALIZED for the first 3000 ms of such a run and becomes
     * NO_SPAT after that. A non-null previousGlosa is still processed when the result is null, so
     * each former lane loses its jumpValidity entry.
     */
    public List<Glosa> computeGlosa(Ldm ldm, List<Glosa> previousGlosa){
        List<Glosa> newGlosa= provider.updateLdm(ldm);
        if (newGlosa!=null && newGlosa.isEmpty()) {
            newGlosa=null;
        }
        if (newGlosa!=null) {
            boolean spatUnavailable = true;
            for (Glosa glosa : newGlosa) {
                // One lane with usable advice or a known signal is enough to treat SPaT as
                // present.
                if (!(glosa.advice==Glosa.ADVICE.UNAVALIABLE && glosa.lane.getCurrentPhase(timeProvider).getSignal()==LdmLane.SIGNAL_STATE.UNKNOW))
                    spatUnavailable= false;
            }
            if (spatUnavailable){
                // Le SPaT n'est declare absent qu'apres plus de 3s d'indisponibilite
                if (beginningOfSpatUnavailable==0) {
                    beginningOfSpatUnavailable = System.currentTimeMillis();
                    status=ApplicationState.Glosa.NOT_INITIALIZED;
                } else if (System.currentTimeMillis()-beginningOfSpatUnavailable >3000) {
                    status=ApplicationState.Glosa.NO_SPAT;
                } else {
                    status=ApplicationState.Glosa.NOT_INITIALIZED;
                }
                newGlosa = null;
            } else {
                beginningOfSpatUnavailable=0;
                status=ApplicationState.Glosa.OK;
            }
        } else {
            beginningOfSpatUnavailable=0;
            status=ApplicationState.Glosa.NOT_INITIALIZED;
        }
        
        if(previousGlosa!=null || newGlosa!=null){
            Map<String, Glosa> previousGlosaMap= buildLanesMap(previousGlosa);
            Map<String, Glosa> newGlosaMap= buildLanesMap(newGlosa);
            
            // Each previous lane is handled with its match, or with null if it vanished. Removing
            // the match leaves in newGlosaMap only lanes seen for the first time, which are then
            // handled with no previous state.
            for (Map.Entry<String, Glosa> entry : previousGlosaMap.entrySet()) {
                manageLane(entry.getValue(), newGlosaMap.get(entry.getKey()));
                newGlosaMap.remove(entry.getKey());
            }
            
            for (Map.Entry<String, Glosa> entry : newGlosaMap.entrySet()) {
                manageLane(null, entry.getValue());
            }
        }
        return newGlosa;
    }
    
    public ApplicationState.Glosa getStatus() {
        return status;
    }
    
    public void close() {
        provider.close();
    }
    
    /**
     * A later Glosa with the same intersection and lane id replaces an earlier one.
     */
    private Map<String,Glosa> buildLanesMap(List<Glosa> glosas) {
        Map<String, Glosa> map = new HashMap<String, Glosa>();
        if (glosas!=null)
            for (Glosa glosa : glosas) {
                map.put(glosa.lane.getIntersectId()+"_"+glosa.lane.getLaneId(), glosa);
            }
        return map;
    }
    
    /**
     * A pair is compared only when both states are known and the previous state is not ORANGE.
     * Otherwise the new Glosa is only logged.
     */
    private void manageLane(Glosa previousGlosa, Glosa newGlosa) {
        if(newGlosa==null &&  previousGlosa==null)
            return;
        if(newGlosa!=null){
            String attributeName=newGlosa.lane.getIntersectId()+"_"+newGlosa.lane.getLaneId();
            long now=System.currentTimeMillis();
            // goes here if we know the previous glosa, the previous is not unknown and whe have the same lane
            // If the last state is orange, we don't care
            if (previousGlosa != null && newGlosa.state!=LdmLane.SIGNAL_STATE.UNKNOW && previousGlosa.state!= LdmLane.SIGNAL_STATE.UNKNOW
                    && previousGlosa.state!=LdmLane.SIGNAL_STATE.ORANGE) {
                // timeBeforeChange is in seconds, and the thresholds are in ms, so 12.4 s becomes
                // 12400.
                int timeToChange = Math.round(newGlosa.timeBeforeChange * 1000);
                int lastTimeToChange = Math.round(previousGlosa.timeBeforeChange * 1000);
                // If the color changes
                if (newGlosa.state!=previousGlosa.state) {
                    // if the previous state timetochange is big, than we have a jump
                    if (lastTimeToChange>MIN_GAP_TO_DETECT_A_JUMP) {
                        // A color change while the old countdown still had over 2600 ms left, for
                        // example 8000 ms, is a jump of -8 s. The validity of -1000 is below any
                        // elapsed time, so the next call skips the copy branch and removes the
                        // entry if it finds no jump of its own.
                        newGlosa.countdownJumped= System.currentTimeMillis();
                        newGlosa.jumpColor=previousGlosa.state;
                        newGlosa.jumpSize=-lastTimeToChange / 1000;
                        jumpValidity.put(attributeName, -1000L);
                    }
                } else {
                    int gap = Math.abs(lastTimeToChange-timeToChange);
                    if (gap > MIN_GAP_TO_DETECT_A_JUMP) {
                        boolean greater = lastTimeToChange>timeToChange;
                        newGlosa.countdownJumped = now;
                        newGlosa.jumpSize = (timeToChange - lastTimeToChange) / 1000;
                        newGlosa.jumpColor = newGlosa.state;
                        // && binds tighter than ||. The jump is critical when a drop ends below
                        // 10000 ms, when a rise starts below 10000 ms, or when a rise exceeds 10
                        // s. For example, 12000 to 5000 ms is critical, while 20000 to 14000 ms
                        // gives jumpSize -6 and is not.
                        newGlosa.jumpCritical = greater && timeToChange < 10000 || !greater && lastTimeToChange <10000 || newGlosa.jumpSize > 10;
                        if (newGlosa.jumpCritical) {
                            // We have a jump close to the phase change, so the advice is invalid
                            jumpValidity.put(attributeName, -1L);
                            LOGGER.log(TAG+"Jump occurred close to phase change, advice is invalid");
                        } else if (!jumpValidity.containsKey(attributeName)) {
                            // An existing entry is kept, so a later small jump does not restart
                            // the window.
                            jumpValidity.put(attributeName, VALIDITY_FOR_SMALL_JUMP);
                            LOGGER.log(TAG+"Jump occurred");
                        }
                    } else if (gap < MAX_GAP_TO_DETECT_A_BLOCK) {
                        // A countdown that moved by less than 400 ms between two calls counts as
                        // blocked.
                        newGlosa.countdownBlocked = now;
                    } else {
                        newGlosa.countdownJumped = 0;
                        newGlosa.countdownBlocked = 0;
                    }                    
                }

                // While the previous lane carries a jump, its fields overwrite any jump found in
                // this call. A value of -1 marks a critical jump and keeps the advice unavailable
                // until the lane disappears or a color-change jump replaces the entry.
                if(previousGlosa.countdownJumped>0){
                    Long validity=jumpValidity.get(attributeName);
                    if (validity==-1) {
                        newGlosa.advice=Glosa.ADVICE.UNAVALIABLE;
                        newGlosa.countdownJumped = previousGlosa.countdownJumped;
                        newGlosa.jumpCritical = previousGlosa.jumpCritical;
                        newGlosa.jumpSize = previousGlosa.jumpSize;
                        newGlosa.jumpColor = previousGlosa.jumpColor;
                    } else if (now - previousGlosa.countdownJumped < validity) {
                        // A small jump stays attached for 2500 ms after it was first seen.
                        newGlosa.countdownJumped = previousGlosa.countdownJumped;
                        newGlosa.jumpCritical = previousGlosa.jumpCritical;
                        newGlosa.jumpSize = previousGlosa.jumpSize;
                        newGlosa.jumpColor = previousGlosa.jumpColor;
                    } else if(newGlosa.countdownJumped==0L) {
                        // Once the window has passed and this call found no jump, the entry is
                        // removed so that a later jump opens a fresh window.
                        jumpValidity.remove(attributeName);
                    }
                }
            }
            if (newGlosa.countdownJumped > 0) {
                LOGGER.log(TAG+"Lane n°"+newGlosa.lane.getLaneId()+" jumped by "+newGlosa.jumpSize+" s from color "+newGlosa.jumpColor.name()+(newGlosa.jumpCritical ? " [CRITICAL]" : ""));
            }
            if (newGlosa.countdownBlocked > 0) {
                LOGGER.log(TAG+"Lane n°"+newGlosa.lane.getLaneId()+" has its countdown blocked");
            }
        }
        else {
            // The lane vanished, so its jump state is dropped before it can reappear.
            LOGGER.log(TAG+"Lane n°"+previousGlosa.lane.getLaneId()+" not available anymore");
            String attributeName=previousGlosa.lane.getIntersectId()+"_"+previousGlosa.lane.getLaneId();
            jumpValidity.remove(attributeName);
        }
    }
}
