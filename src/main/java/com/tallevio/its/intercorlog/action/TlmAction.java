/*
 * Holds one logged traffic-light action as a mutable bean. modelId picks a stage from the MODEL__
 * constants, actionId picks an event from that stage's ACTION__ group, and the remaining fields
 * carry optional details. Values are only stored and returned, and no setter checks a value
 * against the constants or against other fields, so callers must pair model and action themselves.
 * Reference fields start as null and the int fields start at zero until set.
 */
package com.tallevio.its.intercorlog.action;

import com.tallevio.its.intercorlog.beans.HmiPriority;
import com.tallevio.its.intercorlog.beans.Phase;
import com.tallevio.its.intercorlog.beans.PriorityRequestType;
import com.tallevio.its.intercorlog.beans.TurnDirection;
import com.tallevio.its.intercorlog.beans.WarningSound;

public class TlmAction {

	/**
	 * Model ids run 1 to 8, then 10 and 11. Each action id is read against one of these, since the
	 * action groups below reuse the same small numbers.
	 */
	public static final int MODEL__GENERATION = 1;
	public static final int MODEL__RECEPTION = 2;
	public static final int MODEL__RELEVANCE = 3;
	public static final int MODEL__MATCHING = 4;
	public static final int MODEL__AWARENESS = 5;
	public static final int MODEL__PRESENTATION = 6;
	public static final int MODEL__PRIORITY_REQUEST = 7;
	public static final int MODEL__PRIORITY_MANAGEMENT = 8;
	public static final int MODEL__RED_LIGHT_VIOLATION_EGO = 10;
	public static final int MODEL__RED_LIGHT_VIOLATION_OTHER = 11;
	
	/**
	 * Action ids restart at 1 in every group, so ACTION__GENERATION__MAP and
	 * ACTION__RECEPTION__MAP share the value 1 and only modelId tells them apart.
	 */
	public static final int ACTION__GENERATION__MAP = 1;
	public static final int ACTION__GENERATION__SPAT = 2;
	public static final int ACTION__GENERATION__SRM = 3;
	public static final int ACTION__GENERATION__SSM = 4;
	
	public static final int ACTION__RECEPTION__MAP = 1;
	public static final int ACTION__RECEPTION__SPAT = 2;
	public static final int ACTION__RECEPTION__SRM = 3;
	public static final int ACTION__RECEPTION__SSM = 4;
	
	public static final int ACTION__RELEVANCE__RELEVANT = 1;
	public static final int ACTION__RELEVANCE__RELEVANT_WITHOUT_TIMESTAMP = 2;
	public static final int ACTION__RELEVANCE__NO_TIMESTAMP = 3;
	public static final int ACTION__RELEVANCE__REVISION_INFERIOR = 4;
	public static final int ACTION__RELEVANCE__EMPTY_MAP = 5;
	public static final int ACTION__RELEVANCE__NO_MAP_CORRESPONDING_TO_SPAT = 6;
	public static final int ACTION__RELEVANCE__NOT_PROFILE_VALID = 7;
	public static final int ACTION__RELEVANCE__MISSING_INFORMATION = 8;

	public static final int ACTION__MATCHING__NOT_MATCHED = 1;
	public static final int ACTION__MATCHING__TRAVELLING_TOWARD_INTERSECTION = 2;
	public static final int ACTION__MATCHING__ON_APPROACH_LANE = 3;
	public static final int ACTION__MATCHING__ON_EGRESS_LANE = 4;

	/**
	 * Awareness ids jump from 3 to 6, so DISCARDED carries the same value 6 as
	 * ACTION__PRESENTATION__DISCARDED.
	 */
	public static final int ACTION__AWARENESS__PRESENTATION = 1;
	public static final int ACTION__AWARENESS__UPDATE = 2;
	public static final int ACTION__AWARENESS__REVOCATION = 3;
	public static final int ACTION__AWARENESS__DISCARDED = 6;

	public static final int ACTION__PRESENTATION__FIRST_ALERT = 1;
	public static final int ACTION__PRESENTATION__UPDATE_ALERT = 2;
	public static final int ACTION__PRESENTATION__REVOKE_ALERT = 3;
	public static final int ACTION__PRESENTATION__FIRST_SOUND = 4;
	public static final int ACTION__PRESENTATION__REVOKE_SOUND = 5;
	public static final int ACTION__PRESENTATION__DISCARDED = 6;

	/**
	 * Priority request ids 1 to 6 form a separate group from priority management ids 1 to 4, and
	 * modelId 7 or 8 decides which group applies.
	 */
	public static final int ACTION__PRIORITY_REQUEST__REQUEST_PRIORITY = 1;
	public static final int ACTION__PRIORITY_REQUEST__UPDATE_REQUEST = 2;
	public static final int ACTION__PRIORITY_REQUEST__CANCEL_REQUEST = 3;
	public static final int ACTION__PRIORITY_REQUEST__GRANTED = 4;
	public static final int ACTION__PRIORITY_REQUEST__SPEED_ADVICE = 5;
	public static final int ACTION__PRIORITY_REQUEST__DENIED = 6;
	
	public static final int ACTION__PRIORITY_MANAGEMENT__RECEIVE_PRIORITY_REQUEST = 1;
	public static final int ACTION__PRIORITY_MANAGEMENT__GRANT_PRIORITY_REQUEST = 2;
	public static final int ACTION__PRIORITY_MANAGEMENT__EXECUTE_PRIORITY = 3;
	public static final int ACTION__PRIORITY_MANAGEMENT__DENY_PRIORITY = 4;

	/**
	 * The ego and other red light violation groups carry identical values 1 to 3, and modelId 10
	 * or 11 distinguishes them.
	 */
	public static final int ACTION__RED_LIGHT_VIOLATION_EGO__AVOIDANCE_FEASIBLE = 1;
	public static final int ACTION__RED_LIGHT_VIOLATION_EGO__IMMINENT_INEVITABLE_VIOLATION = 2;
	public static final int ACTION__RED_LIGHT_VIOLATION_EGO__LIGHT_VIOLATED = 3;
	
	public static final int ACTION__RED_LIGHT_VIOLATION_OTHER__AVOIDANCE_FEASIBLE = 1;
	public static final int ACTION__RED_LIGHT_VIOLATION_OTHER__IMMINENT_INEVITABLE_VIOLATION = 2;
	public static final int ACTION__RED_LIGHT_VIOLATION_OTHER__LIGHT_VIOLATED = 3;
	
	/**
	 * Stays 0 until set, a value that no MODEL__ constant uses, so an unset action can be
	 * recognised.
	 */
	private int modelId;
	/**
	 * Also 0 until set, and 0 lies outside every ACTION__ group.
	 */
	private int actionId;
	/**
	 * The reference fields from here through priorityRequestType are null until set, so a reader
	 * must check for null before unboxing.
	 */
	private Integer signalGroup;
	private Integer laneId;
	private TurnDirection turnDirection;
	private HmiPriority hmiPriority;
	private Phase currentPhase;
	/**
	 * Stored independently of currentPhase, and the bean never derives it with Phase.getNext, so
	 * the two can disagree.
	 */
	private Phase nextPhase;
	/**
	 * Set separately from nextPhaseTimestampUtc, and nothing here keeps the two consistent.
	 */
	private Long advideTimeToNextphase;
	private Long nextPhaseTimestampUtc;
	/**
	 * Three separate speed values, none of them bounded here by speedLimit or by each other.
	 */
	private Integer speedAdvice;
	private Integer minimumSpeedAdvice;
	private Integer prioritySpeedAdvice;
	private Integer speedLimit;
	private Integer queueLength;
	private Integer distanceToStopLine;
	private Integer warningDistance;
	private Integer warningTime;
	private Integer warningOrientation;
	private WarningSound warningSound;
	private Integer serviceCategoryCode;
	private Integer pictogramCategoryCode;
	private Long priorityRequestId;
	private PriorityRequestType priorityRequestType;
	/**
	 * A primitive int, so an unset intersection or region reads as 0 rather than null.
	 */
	private int intersectionId;
	private int regionId;

	/**
	 * Returns the raw stored value with no check against the MODEL__ constants.
	 */
	public int getModelId() {
		return modelId;
	}

	public void setModelId(int modelId) {
		this.modelId = modelId;
	}

	public int getActionId() {
		return actionId;
	}

	/**
	 * Accepts any int. The same number means different actions under different modelId values, so
	 * set modelId alongside it.
	 */
	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public Integer getSignalGroup() {
		return signalGroup;
	}

	public void setSignalGroup(Integer signalGroup) {
		this.signalGroup = signalGroup;
	}

	public Integer getLaneId() {
		return laneId;
	}

	public void setLaneId(Integer laneId) {
		this.laneId = laneId;
	}

	public TurnDirection getTurnDirection() {
		return turnDirection;
	}

	public void setTurnDirection(TurnDirection turnDirection) {
		this.turnDirection = turnDirection;
	}

	public HmiPriority getHmiPriority() {
		return hmiPriority;
	}

	public void setHmiPriority(HmiPriority hmiPriority) {
		this.hmiPriority = hmiPriority;
	}

	public Phase getCurrentPhase() {
		return currentPhase;
	}

	/**
	 * The parameter name stateTlIntersection differs from the field, but the value goes straight
	 * into currentPhase.
	 */
	public void setCurrentPhase(Phase stateTlIntersection) {
		this.currentPhase = stateTlIntersection;
	}

	public Phase getNextPhase() {
		return nextPhase;
	}

	/**
	 * Only stores the value, which is not checked against Phase.getNext(currentPhase).
	 */
	public void setNextPhase(Phase nextPhase) {
		this.nextPhase = nextPhase;
	}

	public Long getAdvideTimeToNextphase() {
		return advideTimeToNextphase;
	}

	public void setAdvideTimeToNextphase(Long advideTimeToNextphase) {
		this.advideTimeToNextphase = advideTimeToNextphase;
	}

	public Long getNextPhaseTimestampUtc() {
		return nextPhaseTimestampUtc;
	}

	/**
	 * The timestamp is stored as given, with no time zone conversion here.
	 */
	public void setNextPhaseTimestampUtc(Long nextPhaseTimestampUtc) {
		this.nextPhaseTimestampUtc = nextPhaseTimestampUtc;
	}

	public Integer getSpeedAdvice() {
		return speedAdvice;
	}

	public void setSpeedAdvice(Integer speedAdvice) {
		this.speedAdvice = speedAdvice;
	}
	
	public Integer getMinimumSpeedAdvice() {
		return minimumSpeedAdvice;
	}
	
	public void setMinimumSpeedAdvice(Integer minimumSpeedAdvice) {
		this.minimumSpeedAdvice = minimumSpeedAdvice;
	}
	
	public Integer getPrioritySpeedAdvice() {
		return prioritySpeedAdvice;
	}
	
	public void setPrioritySpeedAdvice(Integer prioritySpeedAdvice) {
		this.prioritySpeedAdvice = prioritySpeedAdvice;
	}
	
	public Integer getSpeedLimit() {
		return speedLimit;
	}

	public void setSpeedLimit(Integer speedLimit) {
		this.speedLimit = speedLimit;
	}

	public Integer getQueueLength() {
		return queueLength;
	}

	public void setQueueLength(Integer queueLength) {
		this.queueLength = queueLength;
	}

	public Integer getDistanceToStopLine() {
		return distanceToStopLine;
	}

	/**
	 * An Integer, so null means no distance was recorded, which is different from a distance of
	 * zero.
	 */
	public void setDistanceToStopLine(Integer distanceToStopLine) {
		this.distanceToStopLine = distanceToStopLine;
	}

	public Integer getWarningDistance() {
		return warningDistance;
	}

	public void setWarningDistance(Integer warningDistance) {
		this.warningDistance = warningDistance;
	}

	public Integer getWarningTime() {
		return warningTime;
	}

	public void setWarningTime(Integer warningTime) {
		this.warningTime = warningTime;
	}

	public Integer getWarningOrientation() {
		return warningOrientation;
	}

	public void setWarningOrientation(Integer warningOrientation) {
		this.warningOrientation = warningOrientation;
	}

	public WarningSound getWarningSound() {
		return warningSound;
	}

	/**
	 * A null warningSound is distinct from WarningSound.DISABLED, and readers must handle both.
	 */
	public void setWarningSound(WarningSound warningSound) {
		this.warningSound = warningSound;
	}

	public Integer getServiceCategoryCode() {
		return serviceCategoryCode;
	}

	public void setServiceCategoryCode(Integer serviceCategoryCode) {
		this.serviceCategoryCode = serviceCategoryCode;
	}

	public Integer getPictogramCategoryCode() {
		return pictogramCategoryCode;
	}

	public void setPictogramCategoryCode(Integer pictogramCategoryCode) {
		this.pictogramCategoryCode = pictogramCategoryCode;
	}

	/**
	 * Null until set. The id and the type below are set independently.
	 */
	public Long getPriorityRequestId() {
		return priorityRequestId;
	}

	public void setPriorityRequestId(Long priorityRequestId) {
		this.priorityRequestId = priorityRequestId;
	}

	public PriorityRequestType getPriorityRequestType() {
		return priorityRequestType;
	}

	/**
	 * Any PriorityRequestType is accepted, including PRIORITY_REQUEST_TYPE_RESERVED.
	 */
	public void setPriorityRequestType(PriorityRequestType priorityRequestType) {
		this.priorityRequestType = priorityRequestType;
	}

	public int getIntersectionId() {
		return intersectionId;
	}

	/**
	 * The parameter tmsId is stored as intersectionId without conversion.
	 */
	public void setIntersectionId(int tmsId) {
		this.intersectionId = tmsId;
	}

	public int getRegionId() {
		return regionId;
	}

	/**
	 * Stored without a range check and, like intersectionId, it can never be null.
	 */
	public void setRegionId(int regionId) {
		this.regionId = regionId;
	}

}
