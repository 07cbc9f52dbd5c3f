package com.normetec.its.glosa;

import com.normetec.its.common.ldm.LdmTopo;
import com.normetec.its.common.mapmatching.MatchResult;

import java.util.List;

/**
 * Topo chosen by the provider with its matched ingress lanes in matcher order; the list is kept by
 * reference, not copied.
 */
public class TopoMatchResult {
    
    private LdmTopo topo;
    
    private List<MatchResult> matchedLanes;
    
    public TopoMatchResult(LdmTopo topo, List<MatchResult> matchResults) {
        this.topo = topo;
        this.matchedLanes = matchResults;
    }

    /**
     * @return the topo
     */
    public LdmTopo getTopo() {
        return topo;
    }

    /**
     * @param topo the topo to set
     */
    public void setTopo(LdmTopo topo) {
        this.topo = topo;
    }

    /**
     * @return the matchedLanes
     */
    public List<MatchResult> getMatchedLanes() {
        return matchedLanes;
    }

    /**
     * @param matchedLanes the matchedLanes to set
     */
    public void setMatchedLanes(List<MatchResult> matchedLanes) {
        this.matchedLanes = matchedLanes;
    }
    
}
