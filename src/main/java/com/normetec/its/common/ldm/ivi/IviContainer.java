/*
 * Base container shared by IVI containers: lists of detection zone ids, relevance zone ids and
 * applicable lanes, plus a direction. The lists start empty and the direction starts as
 * sameDirection. The copy constructor is how subclasses such as IviGeneralContainer take these
 * values over from an existing container.
 */
package com.normetec.its.common.ldm.ivi;

import java.util.ArrayList;
import java.util.List;

public class IviContainer {
	
	private List<Integer> detectionZoneIds = new ArrayList<>();
	private List<Integer> relevanceZoneIds = new ArrayList<>();
	private List<Integer> applicableLanes = new ArrayList<>();
	
	private IviDirection direction = IviDirection.sameDirection;
	
	public IviContainer(){}
	/**
	 * Copies references, not contents: the new container shares all three lists with clone, so
	 * adding an id through one shows up in the other.
	 */
	public IviContainer(IviContainer clone){
		setDetectionZoneIds(clone.detectionZoneIds);
		setRelevanceZoneIds(clone.relevanceZoneIds);
		setApplicableLanes(clone.applicableLanes);
		setDirection(clone.direction);
	}

	public List<Integer> getDetectionZoneIds() {
		return detectionZoneIds;
	}

	public void setDetectionZoneIds(List<Integer> detectionZoneIds) {
		this.detectionZoneIds = detectionZoneIds;
	}

	public List<Integer> getRelevanceZoneIds() {
		return relevanceZoneIds;
	}

	public void setRelevanceZoneIds(List<Integer> relevanceZoneIds) {
		this.relevanceZoneIds = relevanceZoneIds;
	}

	public List<Integer> getApplicableLanes() {
		return applicableLanes;
	}

	public void setApplicableLanes(List<Integer> applicableLanes) {
		this.applicableLanes = applicableLanes;
	}

	public IviDirection getDirection() {
		return direction;
	}

	public void setDirection(IviDirection direction) {
		this.direction = direction;
	}
	@Override
	public String toString() {
		return "IviContainer [detectionZoneIds=" + detectionZoneIds + ", relevanceZoneIds=" + relevanceZoneIds
				+ ", applicableLanes=" + applicableLanes + ", direction=" + direction + "]";
	}
	
}
