/*
 * Extends IviContainer with the sign content: a type, a lane status, vehicle characteristics, a
 * road sign and optional extra text. It is built empty or from an existing IviContainer, whose
 * zone, lane and direction values it then takes over. toString appends the parent's text after its
 * own fields.
 */
package com.normetec.its.common.ldm.ivi;

import java.util.List;

public class IviGeneralContainer extends IviContainer {
	
	private IviType type;
	/**
	 * Information sur les voies.
	 */
	private IviLaneStatus laneStatus;
	
	/**
	 * Only this own field starts non-null, so getVehicleCharacteristics returns an object unless
	 * setVehicleCharacteristics(null) was called.
	 */
	private IviVehicleCharacteristics vehicleCharacteristics= new IviVehicleCharacteristics();
	
	private IviRoadSign roadSign;
	
	private List<IviText> extraText;
	
	public IviGeneralContainer(){}
	/**
	 * Delegates to the IviContainer copy constructor, so the lists are shared with clone while
	 * this class's own fields keep their defaults.
	 */
	public IviGeneralContainer(IviContainer clone) {
		super(clone);
	}
	public IviType getType() {
		return type;
	}
	public void setType(IviType type) {
		this.type = type;
	}
	public IviLaneStatus getLaneStatus() {
		return laneStatus;
	}
	public void setLaneStatus(IviLaneStatus laneStatus) {
		this.laneStatus = laneStatus;
	}
	@Override
	public String toString() {
		return "IviGeneralContainer [type=" + type + ", laneStatus=" + laneStatus + ", vehicleCharacteristics="
				+ vehicleCharacteristics + ", roadSign=" + roadSign + ", extraText=" + extraText + ", [parent]=" + super.toString() + "]";
	}
	public IviRoadSign getRoadSign() {
		return roadSign;
	}
	public void setRoadSign(IviRoadSign roadSign) {
		this.roadSign = roadSign;
	}
	public List<IviText> getExtraText() {
		return extraText;
	}
	public void setExtraText(List<IviText> extraText) {
		this.extraText = extraText;
	}
	public IviVehicleCharacteristics getVehicleCharacteristics() {
		return vehicleCharacteristics;
	}
	public void setVehicleCharacteristics(IviVehicleCharacteristics vehicleCharacteristics) {
		this.vehicleCharacteristics = vehicleCharacteristics;
	}
	
}
