package com.tallevio.its.intercorlog.action;

import com.tallevio.its.intercorlog.beans.WarningSound;

/**
 * Classe décrivant une action sur événement POI
 */
public class PoiAction {

    //codes des modèles
    public static final int MODEL__GENERATION = 1;
    public static final int MODEL__RECEPTION = 2;
    /**
     * STATUS takes 3, the value other action classes give MODEL__RELEVANCE. POI defines no model
     * 4, so it has no matching model.
     */
    public static final int MODEL__STATUS = 3;
    public static final int MODEL__AWARENESS = 5;
    public static final int MODEL__PRESENTATION = 6;

    //codes des actions de POI.MODEL__GENERATION
    public static final int ACTION__GENERATION__TRIGGER = 1; //message déclenché
    public static final int ACTION__GENERATION__UPDATE = 2; //message mis à jour
    public static final int ACTION__GENERATION__CANCELLATION = 3; //message annulé
    public static final int ACTION__GENERATION__NEGATION = 4; //message infirmé

    //codes des actions de POI.MODEL__STATUS
    public static final int ACTION__STATUS__REQUEST_PARKING = 1; //demande de places de parking
    public static final int ACTION__STATUS__START_SEARCH = 2; //lancement de la recherche
    public static final int ACTION__STATUS__PARKING_SELECTED = 3; //parking choisi
    public static final int ACTION__STATUS__PARKING_ABORTED = 4;  //arrêt de recherche
    public static final int ACTION__STATUS__PARKING_REACHED = 5; //entrée sur le parking
    public static final int ACTION__STATUS__PARKING_RELEASED = 6;  //sortie du parking

    //codes des actions de POI.MODEL__AWARENESS
    public static final int ACTION__AWARENESS__PRESENTATION = 1; //première présentation d'une alerte d'un messagePoi
    public static final int ACTION__AWARENESS__UPDATE = 2; //nouvelle présentation d'une alerte d'un messagePoi
    public static final int ACTION__AWARENESS__REVOCATION = 3; //révocation d'un message POI
    /**
     * Awareness has no codes 4 or 5. DISCARDED takes 6, the same value as
     * ACTION__PRESENTATION__DISCARDED.
     */
    public static final int ACTION__AWARENESS__DISCARDED = 6;  //les conditions d'affichage d'un messagePoi ne sont pas satisfaites

    //codes des actions de POI.MODEL__PRESENTATION
    public static final int ACTION__PRESENTATION__FIRST_ALERT = 1; //présentation initiale du message
    public static final int ACTION__PRESENTATION__UPDATE_ALERT = 2; //présentation mise à jour pour un même message
    public static final int ACTION__PRESENTATION__REVOKE_ALERT = 3; //fin de présentation d'un message
    public static final int ACTION__PRESENTATION__FIRST_SOUND = 4; //première émission sonore
    public static final int ACTION__PRESENTATION__REVOKE_SOUND = 5; //fin d'émission sonore
    public static final int ACTION__PRESENTATION__DISCARDED = 6;  //les conditions de présentation d'un messagePoi ne sont pas satisfaites

    /**
     * Holds one of the MODEL__ codes and is 0 until set, which matches no model.
     */
    private int modelId;
    private int actionId;
    /**
     * providerId, basicPoiNumber and poiType are primitives, so they read 0 when never set. That
     * cannot be told apart from a real 0.
     */
    private int providerId;
    private int basicPoiNumber;
    private int poiType;
    /**
     * The boxed parking fields stay null when not given. Unboxing them into an int throws in that
     * case.
     */
    private Integer parkingSpacesAvailable;
    private Integer parkingLotFrequency;
    /**
     * Boolean rather than boolean: null when not given, besides true and false.
     */
    private Boolean navigationShown;
    private Integer parkingSpaceCostPerHour;
    private WarningSound warningSound;

    /**
     * Every field starts unset: the int fields at 0, the object fields at null.
     */
    public PoiAction() {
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

    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public int getBasicPoiNumber() {
        return basicPoiNumber;
    }

    public void setBasicPoiNumber(int basicPoiNumber) {
        this.basicPoiNumber = basicPoiNumber;
    }

    public int getPoiType() {
        return poiType;
    }

    public void setPoiType(int poiType) {
        this.poiType = poiType;
    }

    public Integer getParkingSpacesAvailable() {
        return parkingSpacesAvailable;
    }

    public void setParkingSpacesAvailable(Integer parkingSpacesAvailable) {
        this.parkingSpacesAvailable = parkingSpacesAvailable;
    }

    public Integer getParkingLotFrequency() {
        return parkingLotFrequency;
    }

    public void setParkingLotFrequency(Integer parkingLotFrequency) {
        this.parkingLotFrequency = parkingLotFrequency;
    }

    public Boolean getNavigationShown() {
        return navigationShown;
    }

    public void setNavigationShown(Boolean navigationShown) {
        this.navigationShown = navigationShown;
    }

    public Integer getParkingSpaceCostPerHour() {
        return parkingSpaceCostPerHour;
    }

    public void setParkingSpaceCostPerHour(Integer parkingSpaceCostPerHour) {
        this.parkingSpaceCostPerHour = parkingSpaceCostPerHour;
    }

    public WarningSound getWarningSound() {
        return warningSound;
    }

    public void setWarningSound(WarningSound warningSound) {
        this.warningSound = warningSound;
    }
}
