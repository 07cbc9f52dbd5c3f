package com.tallevio.its.intercorlog.action;

import com.normetec.its.common.ldm.ivi.IviLaneStatus;
import com.tallevio.its.intercorlog.beans.HmiPriority;
import com.tallevio.its.intercorlog.beans.WarningSound;

/**
 * Classe décrivant une action sur événement DENM
 */
public class DenmAction {

    //codes des modèles
    public static final int MODEL__GENERATION = 1;
    public static final int MODEL__RECEPTION = 2;
    public static final int MODEL__RELEVANCE = 3;
    public static final int MODEL__MATCHING = 4;
    public static final int MODEL__AWARENESS = 5;
    public static final int MODEL__PRESENTATION = 6;

    //codes des actions de DENM.MODEL__GENERATION
    public static final int ACTION__GENERATION__TRIGGER = 1; //message déclenché
    /**
     * Generation and reception use the same numbers 1 to 4 for trigger, update, cancellation and
     * negation. Only the model code separates a sent message from a received one.
     */
    public static final int ACTION__GENERATION__UPDATE = 2; //message mis à jour
    public static final int ACTION__GENERATION__CANCELLATION = 3; //détecteur hors alerte, message annulé
    public static final int ACTION__GENERATION__NEGATION = 4; //détecteur en alerte, message infirmé

    //codes des actions de DENM.MODEL__RECEPTION
    public static final int ACTION__RECEPTION__TRIGGER = 1; //nouveau messageDenm déclenché
    public static final int ACTION__RECEPTION__UPDATE = 2; //mise à jour d’un messageDenm
    public static final int ACTION__RECEPTION__CANCELLATION = 3; //messageDenm annulé
    public static final int ACTION__RECEPTION__NEGATION = 4; //messageDenm infirmé

    //codes des actions de DENM.MODEL__MATCHING
    public static final int ACTION__MATCHING__NOT_MATCHED = 1; //non localisé sur une zone
    /**
     * The matching values are not shared with CamAction. Here 2 to 4 mean relevance distance,
     * trace and history, while the same numbers in CamAction mean a relevance zone and predicted
     * encounters.
     */
    public static final int ACTION__MATCHING__IN_RELEVANCE_DISTANCE = 2; //en zone de pertinence
    public static final int ACTION__MATCHING__ON_TRACE = 3; //sur la trace
    public static final int ACTION__MATCHING__ON_HISTORY = 4; //en zone d’historique

    //codes des actions de DENM.MODEL__RELEVANCE
    public static final int ACTION__RELEVANCE__RELEVANT = 1; //information pertinente
    public static final int ACTION__RELEVANCE__NOT_IN_TIME_VALIDITY = 2; //dépassement de la durée de validité de l'information
    public static final int ACTION__RELEVANCE__NOT_IN_RELEVANCE_TRAFFIC_DIRECTION = 3; //N'est pas pertinent pour cette direction de circulation
    /**
     * Relevance 4 here means an unhandled cause, while the same value in CamAction means an
     * unimplemented service. A relevance code has to be read with the action class it came from.
     */
    public static final int ACTION__RELEVANCE__CAUSE_NOT_MANAGED = 4; //Cause non gérée
    public static final int ACTION__RELEVANCE__SUBCAUSE_NOT_MANAGED = 5; //Sous-cause non gérée

    //codes des actions de DENM.MODEL__AWARENESS
    public static final int ACTION__AWARENESS__PRESENTATION = 1; //première présentation d'une alerte d'un messageDenm
    public static final int ACTION__AWARENESS__UPDATE = 2; //nouvelle présentation d'une alerte d'un messageDenm
    public static final int ACTION__AWARENESS__REVOCATION = 3; //révocation d'un message DENM
    /**
     * Awareness has no codes 4 or 5. DISCARDED takes 6, the same value as
     * ACTION__PRESENTATION__DISCARDED.
     */
    public static final int ACTION__AWARENESS__DISCARDED = 6;  //les conditions d'affichage d'un messageDenm ne sont pas satisfaites

    //codes des actions de DENM.MODEL__PRESENTATION
    public static final int ACTION__PRESENTATION__FIRST_ALERT = 1; //présentation initiale du message
    public static final int ACTION__PRESENTATION__UPDATE_ALERT = 2; //présentation mise à jour pour un même message
    public static final int ACTION__PRESENTATION__REVOKE_ALERT = 3; //fin de présentation d'un message
    public static final int ACTION__PRESENTATION__FIRST_SOUND = 4; //première émission sonore
    public static final int ACTION__PRESENTATION__REVOKE_SOUND = 5; //fin d'émission sonore
    public static final int ACTION__PRESENTATION__DISCARDED = 6; //les conditions de présentation de l'alerte d'un messageDenm ne sont pas satisfaites

    /**
     * Holds one of the MODEL__ codes and is left at 0, which matches no model, by the constructor.
     * actionId is decoded against this value.
     */
    private int modelId;
    private int actionId;
    /**
     * A primitive that reads 0 when never set. A real sequence number of 0 looks the same.
     */
    private int sequenceNumber;
    /**
     * Stays null unless set, so it must be checked before unboxing into an int.
     */
    private Integer distanceToTrace;
    private Integer distanceToEventHistory;
    private HmiPriority hmiPriority;
    private Integer warningDistance;
    private Integer warningTime;
    private Integer speedLimit;
    private Integer warningOrientation;
    private WarningSound warningSound;
    private Integer serviceCategoryCode;
    private Integer pictogramCategoryCode;
    private IviLaneStatus laneStatus;
    private Integer laneNumber;
    /**
     * A primitive long that defaults to 0 when no originating station was given.
     */
    private long originatingStationId;

    /**
     * Every field starts unset: the int and long fields at 0, the object fields at null.
     */
    public DenmAction() {
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public Integer getDistanceToTrace() {
        return distanceToTrace;
    }

    public void setDistanceToTrace(Integer distanceToTrace) {
        this.distanceToTrace = distanceToTrace;
    }

    public Integer getDistanceToEventHistory() {
        return distanceToEventHistory;
    }

    public void setDistanceToEventHistory(Integer distanceToEventHistory) {
        this.distanceToEventHistory = distanceToEventHistory;
    }

    public HmiPriority getHmiPriority() {
        return hmiPriority;
    }

    public void setHmiPriority(HmiPriority hmiPriority) {
        this.hmiPriority = hmiPriority;
    }

    public Integer getLaneNumber() {
        return laneNumber;
    }

    public void setLaneNumber(Integer laneNumber) {
        this.laneNumber = laneNumber;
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

    public Integer getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(Integer speedLimit) {
        this.speedLimit = speedLimit;
    }

    public IviLaneStatus getLaneStatus() {
        return laneStatus;
    }

    public void setLaneStatus(IviLaneStatus laneStatus) {
        this.laneStatus = laneStatus;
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

    public void setWarningSound(WarningSound warningSound) {
        this.warningSound = warningSound;
    }

    public long getOriginatingStationId() {
        return originatingStationId;
    }

    public void setOriginatingStationId(long originatingStationId) {
        this.originatingStationId = originatingStationId;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
