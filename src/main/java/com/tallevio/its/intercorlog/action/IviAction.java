package com.tallevio.its.intercorlog.action;

import com.normetec.its.common.ldm.ivi.IviLaneStatus;
import com.tallevio.its.intercorlog.beans.HmiPriority;
import com.tallevio.its.intercorlog.beans.WarningSound;

/**
 * Classe décrivant une action sur événement IVI
 */
public class IviAction {

    //codes des modèles
    public static final int MODEL__GENERATION = 1;
    public static final int MODEL__RECEPTION = 2;
    public static final int MODEL__RELEVANCE = 3;
    public static final int MODEL__MATCHING = 4;
    public static final int MODEL__AWARENESS = 5;
    public static final int MODEL__PRESENTATION = 6;

    //codes des actions de IVI.MODEL__GENERATION
    public static final int ACTION__GENERATION__TRIGGER = 1; //message déclenché
    /**
     * Generation and reception reuse the numbers 1 to 4 with the same meanings as in DenmAction.
     * Only the model code tells a sent message from a received one.
     */
    public static final int ACTION__GENERATION__UPDATE = 2; //message mis à jour
    public static final int ACTION__GENERATION__CANCELLATION = 3; //message annulé
    public static final int ACTION__GENERATION__NEGATION = 4; //message infirmé

    //codes des actions de IVI.MODEL__RECEPTION
    public static final int ACTION__RECEPTION__TRIGGER = 1; //nouveau messageIVI déclenché
    public static final int ACTION__RECEPTION__UPDATE = 2; //mise à jour d’un messageIVI
    public static final int ACTION__RECEPTION__CANCELLATION = 3; //messageIVI annulé
    public static final int ACTION__RECEPTION__NEGATION = 4; //messageIVI infirmé

    //codes des actions de IVI.MODEL__MATCHING
    public static final int ACTION__MATCHING__NOT_MATCHED = 1; //non localisé sur une zone
    /**
     * Matching codes are specific to this class. The values 2 to 4 here mean approaching,
     * detection and relevance zones, unlike the same numbers in CamAction and DenmAction.
     */
    public static final int ACTION__MATCHING__TRAVELLING_TOWARD_ZONE = 2; //en approche d'une zone
    public static final int ACTION__MATCHING__ON_DETECTION_ZONE = 3; //en zone de détection
    public static final int ACTION__MATCHING__ON_RELEVANCE_ZONE = 4; //en zone de pertinence

    //codes des actions de IVI.MODEL__RELEVANCE
    public static final int ACTION__RELEVANCE__RELEVANT = 1; //information pertinente (relevant information)
    public static final int ACTION__RELEVANCE__NOT_IN_TIME_VALIDITY = 2; //dépassement de la durée de validité de l'information
    /**
     * Same value 3 as the traffic-direction code in CamAction and DenmAction, under a different
     * name.
     */
    public static final int ACTION__RELEVANCE__NOT_IN_TRAVEL_DIRECTION = 3; //N'est pas pertinent pour cette direction de circulation
    public static final int ACTION__RELEVANCE__VEHICLE_CHARACTERISTICS_NOT_APPLICABLE = 4; //Le filtrage du message sur les caractéristiques véhicule ne s'applique pas
    public static final int ACTION__RELEVANCE__ROAD_SIGN_NOT_MANAGED = 5; //Roadsign non géré

    //codes des actions de IVI.MODEL__AWARENESS
    public static final int ACTION__AWARENESS__PRESENTATION = 1; //première présentation d'une alerte d'un messageIVI
    public static final int ACTION__AWARENESS__UPDATE = 2; //nouvelle présentation d'une alerte d'un messageIVI
    public static final int ACTION__AWARENESS__REVOCATION = 3; //révocation d'un message IVI
    /**
     * Awareness has no codes 4 or 5. DISCARDED takes 6, the same value as
     * ACTION__PRESENTATION__DISCARDED.
     */
    public static final int ACTION__AWARENESS__DISCARDED = 6;  //les conditions d'affichage d'un messageIVI ne sont pas satisfaites

    //codes des actions de IVI.MODEL__PRESENTATION
    public static final int ACTION__PRESENTATION__FIRST_ALERT = 1; //présentation initiale du message
    public static final int ACTION__PRESENTATION__UPDATE_ALERT = 2; //présentation mise à jour pour un même message
    public static final int ACTION__PRESENTATION__REVOKE_ALERT = 3; //fin de présentation d'un message
    public static final int ACTION__PRESENTATION__FIRST_SOUND = 4; //première émission sonore
    public static final int ACTION__PRESENTATION__REVOKE_SOUND = 5; //fin d'émission sonore
    public static final int ACTION__PRESENTATION__DISCARDED = 6; //les conditions de présentation de l'alerte d'un messageIVI ne sont pas satisfaites

    /**
     * Holds one of the MODEL__ codes, and the constructor leaves it at 0, which matches no model.
     * actionId is only meaningful against this value.
     */
    private int modelId;
    private int actionId;
    /**
     * Stays null when no zone was given. Unboxing it into an int throws in that case.
     */
    private Integer zoneId;
    private Integer distanceToZone;
    private HmiPriority hmiPriority;
    private Integer warningDistance;
    private Integer warningTime;
    private Integer speedLimit;
    private Integer speedAdvice;
    private WarningSound warningSound;
    private Integer serviceCategoryCode;
    private Integer pictogramCategoryCode;
    private IviLaneStatus laneStatus;
    private Integer laneNumber;
    /**
     * These three identifiers are primitives, so an action that never received them reads 0. Zero
     * cannot be told apart from a real identifier of 0.
     */
    private int providerId;
    private int iviIdentificationNumber;
    private int iviContainerSequenceNumber;
    /**
     * Null until set. Nothing here turns a missing text into an empty string.
     */
    private String text;

    /**
     * Every field starts unset: the int fields at 0, the object fields at null.
     */
    public IviAction() {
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

    public Integer getZoneId() {
        return zoneId;
    }

    public void setZoneId(Integer zoneId) {
        this.zoneId = zoneId;
    }

    public Integer getDistanceToZone() {
        return distanceToZone;
    }

    public void setDistanceToZone(Integer distanceToZone) {
        this.distanceToZone = distanceToZone;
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

    public Integer getSpeedAdvice() {
        return speedAdvice;
    }

    public void setSpeedAdvice(Integer speedAdvice) {
        this.speedAdvice = speedAdvice;
    }

    public IviLaneStatus getLaneStatus() {
        return laneStatus;
    }

    public void setLaneStatus(IviLaneStatus laneStatus) {
        this.laneStatus = laneStatus;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    public WarningSound getWarningSound() {
        return warningSound;
    }

    public void setWarningSound(WarningSound warningSound) {
        this.warningSound = warningSound;
    }

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public int getIviIdentificationNumber() {
        return iviIdentificationNumber;
    }

    public void setIviIdentificationNumber(int iviIdentificationNumber) {
        this.iviIdentificationNumber = iviIdentificationNumber;
    }

    public int getIviContainerSequenceNumber() {
        return iviContainerSequenceNumber;
    }

    public void setIviContainerSequenceNumber(int iviContainerSequenceNumber) {
        this.iviContainerSequenceNumber = iviContainerSequenceNumber;
    }
}
