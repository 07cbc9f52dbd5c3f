package com.tallevio.its.intercorlog.action;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.ivi.IviLaneStatus;
import com.tallevio.its.intercorlog.beans.HmiPriority;
import com.tallevio.its.intercorlog.beans.WarningSound;

/**
 * Classe décrivant une action sur événement CAM
 */
public class CamAction {

    //codes des modèles
    public static final int MODEL__GENERATION = 1;
    /**
     * The model codes 1 to 6 are the same in DenmAction, IviAction and PoiAction. The class of the
     * action, not this number, tells which message family an action belongs to.
     */
    public static final int MODEL__RECEPTION = 2;
    public static final int MODEL__RELEVANCE = 3;
    public static final int MODEL__MATCHING = 4;
    public static final int MODEL__AWARENESS = 5;
    public static final int MODEL__PRESENTATION = 6;

    //codes des actions de CAM.MODEL__GENERATION
    public static final int ACTION__GENERATION__SENDING_EMERGENCY_CAM = 1; //envoi d'une CAM d'urgence ou activation de la pulse d'urgence
    /**
     * Action codes restart at 1 under each model. This 2 has the same value as
     * ACTION__RECEPTION__RECEIVING_EMERGENCY_CAM_UPDATE, so an action code can only be read
     * together with its model code.
     */
    public static final int ACTION__GENERATION__UPDATE_EMERGENCY_CAM = 2; //envoi d'une CAM d'urgence ou mise à jour de la pulse d'urgence

    //codes des actions de CAM.MODEL__RECEPTION
    public static final int ACTION__RECEPTION__RECEIVING_EMERGENCY_CAM = 1; //première réception d'une CAM d'urgence d'une station
    public static final int ACTION__RECEPTION__RECEIVING_EMERGENCY_CAM_UPDATE = 2; //nouvelle réception d'une CAM d'urgence d'une station

    //codes des actions de CAM.MODEL__MATCHING
    public static final int ACTION__MATCHING__NOT_MATCHED = 1; //non localisé sur une zone
    public static final int ACTION__MATCHING__IN_RELEVANCE_ZONE = 2; //en zone de pertinence
    public static final int ACTION__MATCHING__ENCOUNTER_PREDICTED_IN_SAME_DRIVING_DIRECTION = 3; //trajectoires convergentes dans le même sens
    public static final int ACTION__MATCHING__ENCOUNTER_PREDICTED_IN_OPPOSITE_DRIVING_DIRECTION = 4; //trajectoires convergentes en sens opposés
    public static final int ACTION__MATCHING__ENCOUNTER_PREDICTED_AT_CROSSING = 5; //trajectoires convergentes à l'intersection

    //codes des actions de CAM.MODEL__RELEVANCE
    public static final int ACTION__RELEVANCE__RELEVANT = 1; //pertinent
    public static final int ACTION__RELEVANCE__NOT_IN_TIME_VALIDITY = 2; //dépassement de la durée de validité de l'information
    public static final int ACTION__RELEVANCE__NOT_IN_RELEVANCE_TRAFFIC_DIRECTION = 3; //N'est pas pertinent pour cette direction de circulation
    public static final int ACTION__RELEVANCE__SERVICE_NOT_IMPLEMENTED = 4; //Service non géré

    //codes des actions de CAM.MODEL__AWARENESS
    public static final int ACTION__AWARENESS__PRESENTATION = 1; //première présentation d'une alerte d'un messageCAM
    public static final int ACTION__AWARENESS__UPDATE = 2; //nouvelle présentation d'une alerte d'un messageCAM
    public static final int ACTION__AWARENESS__REVOCATION = 3; //révocation d'un message CAM
    /**
     * Awareness has no codes 4 or 5. DISCARDED takes 6, the same value as
     * ACTION__PRESENTATION__DISCARDED, so both discard outcomes carry one number across the two
     * models.
     */
    public static final int ACTION__AWARENESS__DISCARDED = 6;  //les conditions d'affichage d'un messageCAM ne sont pas satisfaites

    //codes des actions de CAM.MODEL__PRESENTATION
    public static final int ACTION__PRESENTATION__FIRST_ALERT = 1; //présentation initiale du message
    public static final int ACTION__PRESENTATION__UPDATE_ALERT = 2; //présentation mise à jour pour un même message
    public static final int ACTION__PRESENTATION__REVOKE_ALERT = 3; //fin de présentation d'un message
    public static final int ACTION__PRESENTATION__FIRST_SOUND = 4; //première émission sonore
    public static final int ACTION__PRESENTATION__REVOKE_SOUND = 5; //fin d'émission sonore
    public static final int ACTION__PRESENTATION__DISCARDED = 6; //les conditions de présentation de l'alerte d'un messageCAM ne sont pas satisfaites

    /**
     * Holds one of the MODEL__ codes. The constructor leaves it at 0, which matches no model code,
     * so an action that was never set cannot pass for a real one.
     */
    private int modelId;
    /**
     * Only meaningful against modelId, because each model reuses the values 1 to 6 for different
     * actions. It stays 0 until set, and no ACTION__ code is 0.
     */
    private int actionId;
    private EtsiTypes.DangerousGoodsBasic dangerousGoodsBasic;
    /**
     * Boxed fields such as this one stay null until set, so null means "not given" rather than
     * zero. Unboxing a null value into an int throws a NullPointerException.
     */
    private Integer incidentIndicationCause;
    private Integer incidentIndicationSubcause;
    private EtsiTypes.TrafficRule trafficRule;
    private HmiPriority hmiPriority;
    private Integer speedLimit;
    private Integer warningDistance;
    private Integer warningTime;
    private Integer warningOrientation;
    private WarningSound warningSound;
    private Integer serviceCategoryCode;
    private Integer pictogramCategoryCode;
    private IviLaneStatus laneStatus;
    private Integer laneNumber;
    /**
     * This field is a primitive, so an action that was never given a station reads 0. That cannot
     * be told apart from a station numbered 0.
     */
    private long stationId;
    /**
     * Boolean rather than boolean gives three states: true, false, and null when the value was not
     * given.
     */
    private Boolean lightBarInUse;
    private Boolean sirenBarInUse;
    private Boolean requestForRightOfWay; //Demande d'accès à un libre passage
    private Boolean requestForFreeCrossingAtATrafficLight; //Demande d'accès à une traversée libre

    /**
     * Every field starts unset: the int and long fields at 0, the object fields at null. Callers
     * fill them through the setters.
     */
    public CamAction() {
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

    public EtsiTypes.DangerousGoodsBasic getDangerousGoodsBasic() {
        return dangerousGoodsBasic;
    }

    public void setDangerousGoodsBasic(EtsiTypes.DangerousGoodsBasic dangerousGoodsBasic) {
        this.dangerousGoodsBasic = dangerousGoodsBasic;
    }

    public Integer getIncidentIndicationCause() {
        return incidentIndicationCause;
    }

    public void setIncidentIndicationCause(Integer incidentIndicationCause) {
        this.incidentIndicationCause = incidentIndicationCause;
    }

    public Integer getIncidentIndicationSubcause() {
        return incidentIndicationSubcause;
    }

    public void setIncidentIndicationSubcause(Integer incidentIndicationSubcause) {
        this.incidentIndicationSubcause = incidentIndicationSubcause;
    }

    public EtsiTypes.TrafficRule getTrafficRule() {
        return trafficRule;
    }

    public void setTrafficRule(EtsiTypes.TrafficRule trafficRule) {
        this.trafficRule = trafficRule;
    }

    public HmiPriority getHmiPriority() {
        return hmiPriority;
    }

    /**
     * The object passed in is kept as is, not copied.
     */
    public void setHmiPriority(HmiPriority hmiPriority) {
        this.hmiPriority = hmiPriority;
    }

    public Integer getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(Integer speedLimit) {
        this.speedLimit = speedLimit;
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

    public IviLaneStatus getLaneStatus() {
        return laneStatus;
    }

    public void setLaneStatus(IviLaneStatus laneStatus) {
        this.laneStatus = laneStatus;
    }

    public Integer getLaneNumber() {
        return laneNumber;
    }

    public void setLaneNumber(Integer laneNumber) {
        this.laneNumber = laneNumber;
    }

    public long getStationId() {
        return stationId;
    }

    public void setStationId(long stationId) {
        this.stationId = stationId;
    }

    /**
     * Can return null. Using the result directly as an if condition unboxes it and throws when
     * null.
     */
    public Boolean getLightBarInUse() {
        return lightBarInUse;
    }

    public void setLightBarInUse(Boolean lightBarInUse) {
        this.lightBarInUse = lightBarInUse;
    }

    public Boolean getSirenBarInUse() {
        return sirenBarInUse;
    }

    public void setSirenBarInUse(Boolean sirenBarInUse) {
        this.sirenBarInUse = sirenBarInUse;
    }

    public Boolean getRequestForRightOfWay() {
        return requestForRightOfWay;
    }

    public void setRequestForRightOfWay(Boolean requestForRightOfWay) {
        this.requestForRightOfWay = requestForRightOfWay;
    }

    public Boolean getRequestForFreeCrossingAtATrafficLight() {
        return requestForFreeCrossingAtATrafficLight;
    }

    public void setRequestForFreeCrossingAtATrafficLight(Boolean requestForFreeCrossingAtATrafficLight) {
        this.requestForFreeCrossingAtATrafficLight = requestForFreeCrossingAtATrafficLight;
    }

}
