/*
 * Mutable data holder for one station: position, motion, emergency flags, security data, incident
 * cause, path history and dangerous goods. Getters and setters store values as given, with no
 * validation or unit conversion. The coarse STATION_TYPE enum and the optional
 * EtsiTypes.StationType are set independently of each other. Per the setter comments, speed is
 * kept in km/h and time in epoch milliseconds, and toString prints only a subset of the fields.
 */
package com.normetec.its.common.ldm;

import com.normetec.its.common.EtsiTypes;

import java.util.List;

/**
 * Station d'un objet connecté : BSU/OBU.
 * 
 *
 */
public class LdmStation {
	
	/**
	 * Starts at 1 unless setProtocolVersion overrides it.
	 */
	private int protocolVersion = 1;
	private long id;
	private double latitude, longitude, altitude;
	private int generationDeltaTime;
	/**
	 * Null until setType is called; toString then prints it as null.
	 */
	private STATION_TYPE type;
	/**
	 * Si renseigné, cela complète {@link #type}
	 */
	private EtsiTypes.StationType stationType;
	
	private int heading;
	private double speed;
	private long time;
	private boolean lightbarInUse;
	private boolean sirenInUse;
	private EtsiTypes.SecurityState securityState;
	private String securityKey;
	/**
	 * Defaults to EtsiTypes.VehicleRole.default_ rather than null, so a station whose role was
	 * never set still returns a value.
	 */
	private EtsiTypes.VehicleRole vehicleRole = EtsiTypes.VehicleRole.default_;
	/**
	 * Cause and subcause are plain ints with no range check; both default to 0 when never set.
	 */
	private int incidentIndicationCause;
	private int incidentIndicationSubcause;
	private boolean requestForRightOfWay;
	private boolean requestForFreeCrossingAtTrafficLight;
	
	/**
	 * Null until setPathHistory; the setter keeps the caller's list reference, so later changes
	 * through either reference are visible in both.
	 */
	private List<Point> pathHistory;
	private double length;

	/**
	 * Null by default; toString includes it.
	 */
	private EtsiTypes.DangerousGoodsBasic dangerousGoodsBasic = null;
	
	
	
	
	public EtsiTypes.DangerousGoodsBasic getDangerousGoodsBasic() {
		return dangerousGoodsBasic;
	}

	public void setDangerousGoodsBasic(EtsiTypes.DangerousGoodsBasic dangerousGoodsBasic) {
		this.dangerousGoodsBasic = dangerousGoodsBasic;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public int getGenerationDeltaTime() {
		return generationDeltaTime;
	}

	public void setGenerationDeltaTime(int generationDeltaTime) {
		this.generationDeltaTime = generationDeltaTime;
	}

	public STATION_TYPE getType() {
		return type;
	}

	public void setType(STATION_TYPE type) {
		this.type = type;
	}
	
	

	public EtsiTypes.StationType getStationType() {
		return stationType;
	}

	public void setStationType(EtsiTypes.StationType stationType) {
		this.stationType = stationType;
	}
	
	/**
	 * Overload taking the raw numeric code; it delegates the conversion to
	 * EtsiTypes.StationType.fromValue, so an unknown code is handled however that method handles
	 * it.
	 */
	public void setStationType(int stationTypeVal) {
		this.stationType = EtsiTypes.StationType.fromValue(stationTypeVal);
	}

	public int getHeading() {
		return heading;
	}

	public void setHeading(int heading) {
		this.heading = heading;
	}

	public double getSpeed() {
		return speed;
	}

	/**
	 * KM/H (ne pas convertir en m/s)
	 * @param speed
	 */
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Milliseconds EPOCH.
	 * @param time
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public boolean isLightbarInUse() {
		return lightbarInUse;
	}

	public void setLightbarInUse(boolean lightbarInUse) {
		this.lightbarInUse = lightbarInUse;
	}

	public void setSecurityState(EtsiTypes.SecurityState securityState) {
		this.securityState = securityState;
	}

	public EtsiTypes.SecurityState getSecurityState() {
		return securityState;
	}

	public String getSecurityKey() {
		return securityKey;
	}

	public void setSecurityKey(String securityKey) {
		this.securityKey = securityKey;
	}
	

	public EtsiTypes.VehicleRole getVehicleRole() {
		return vehicleRole;
	}

	public void setVehicleRole(EtsiTypes.VehicleRole vehicleRole) {
		this.vehicleRole = vehicleRole;
	}

	public boolean isSirenInUse() {
		return sirenInUse;
	}

	public void setSirenInUse(boolean sirenInUse) {
		this.sirenInUse = sirenInUse;
	}

	public int getIncidentIndicationCause() {
		return incidentIndicationCause;
	}

	public void setIncidentIndicationCause(int incidentIndicationCause) {
		this.incidentIndicationCause = incidentIndicationCause;
	}

	public int getIncidentIndicationSubcause() {
		return incidentIndicationSubcause;
	}

	public void setIncidentIndicationSubcause(int incidentIndicationSubcause) {
		this.incidentIndicationSubcause = incidentIndicationSubcause;
	}

	public boolean isRequestForRightOfWay() {
		return requestForRightOfWay;
	}

	public void setRequestForRightOfWay(boolean requestForRightOfWay) {
		this.requestForRightOfWay = requestForRightOfWay;
	}

	public boolean isRequestForFreeCrossingAtTrafficLight() {
		return requestForFreeCrossingAtTrafficLight;
	}

	public void setRequestForFreeCrossingAtTrafficLight(boolean requestForFreeCrossingAtTrafficLight) {
		this.requestForFreeCrossingAtTrafficLight = requestForFreeCrossingAtTrafficLight;
	}

	public double getLength() {
		return length;
	}

	/**
	 * Stores the value unchanged; no unit is applied here.
	 */
	public void setLength(double veryLong) {
		this.length = veryLong;
	}

	@Override
	public String toString() {
		// Leaves out protocolVersion, generationDeltaTime, stationType, sirenInUse, vehicleRole,
		// both incident causes, both request flags, pathHistory and length, so logs built from
		// this text do not show those values.
		return "LdmStation [id=" + id + ", latitude=" + latitude + ", longitude=" + longitude + ", altitude=" + altitude
				+ ", heading=" + heading + ", speed=" + speed + ", time=" + time + ", type=" + type + ", lightbarInUse="
				+ lightbarInUse + ", securityState=" + securityState + ", securityKey=" + securityKey
				+ ", dangerousGoodsBasic=" + dangerousGoodsBasic	+ "]";
	}

	public List<Point> getPathHistory() {
		return pathHistory;
	}

	public void setPathHistory(List<Point> pathHistory) {
		this.pathHistory = pathHistory;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	/**
	 * Coarse category kept in type; a finer code can be added through stationType.
	 */
	public enum STATION_TYPE {
		RSU,
		EMMERGENCY_VEHICLE,
		BASIC_CAR
	}
}
