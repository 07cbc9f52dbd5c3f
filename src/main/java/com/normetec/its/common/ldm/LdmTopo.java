package com.normetec.its.common.ldm;

import java.util.List;

/**
 * Intersection topology message: lanes plus identifiers, region and revision numbers.
 */
public class LdmTopo {
	
	private int protocolVersion = 1;
	
	/**
	 *  Timestamp of the MAP generation in epoch milliseconds.
	 */
	private long timestamp = 0;
	
	/**
	 * Sending station id.
	 */
	private long sendingStationId = 0;
	
	/** 
	 * Data identifying the underlying static geo-road 
	 * elements that constitute the intersection.
	 * If a revision number in not provided, assume this is of no significance
	 **/
	private int revision = 0;
	
	/**
	 * Data which identifies the Region number.
	 * If a region number in not provided, assume this is of no significance.
	 * 
	 */
    private int region = 0; 
    
 
	protected int id ;
	
	/**
	 * Topologie.
	 */
	protected List<LdmLane> lanes;
	
	/**
	 * true si l'intersection est visée par le TRAM.
	 */
	protected boolean isTramIntersection = false;
	
	private int signalsRevision =1;

	/**
	 * Transient, so it stays out of serialized output. The initializer below makes every new
	 * instance start enabled.
	 */
	private transient boolean enabled;
	{
		enabled=true;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSignalsRevision() {
		return signalsRevision;
	}

	public void setSignalsRevision(int signalsRevision) {
		this.signalsRevision = signalsRevision;
	}

	public List<LdmLane> getLanes() {
		return lanes;
	}

	public int getRegion() {
		return region;
	}

	public void setRegion(int region) {
		this.region = region;
	}

	public void setLanes(List<LdmLane> lanes) {
		this.lanes = lanes;
	}

	@Override
	public String toString() {
		return "LdmTopo [id=" + id + ", lanes=" + lanes + "]";
	}

	
	
	/**
	 * Moyenne de toutes les coordonnes du premier point de chaque lane
	 * @return le centre, ou null si aucune coordonnée
	 */
	public Point computeCenter() {
		double y=0;
		double x=0;
		// A null or empty lane list has no center.
		if(lanes==null || lanes.isEmpty()) {return null;}
		int i=0;
		for (LdmLane lane:lanes) {
			// Lanes without geometry are skipped and not counted in i, so they do not pull the
			// mean toward zero.
			if(lane.getGeom()==null || lane.getGeom().isEmpty()) {continue;}
			y+=lane.getGeom().get(0).y;
			x+=lane.getGeom().get(0).x;
			i++;
		}
		// No lane with geometry gives null, so the division below never divides by zero.
		if(i==0) {return null;}
		// Example: first points (2, 4) and (4, 8) give the center (3, 6).
		return new Point(x/i , y/i);
	}

	public boolean isTramIntersection() {
		return isTramIntersection;
	}

	public void setTramIntersection(boolean isTramIntersection) {
		this.isTramIntersection = isTramIntersection;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getSendingStationId() {
		return sendingStationId;
	}

	public void setSendingStationId(long sendingStationId) {
		this.sendingStationId = sendingStationId;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	
	
}
