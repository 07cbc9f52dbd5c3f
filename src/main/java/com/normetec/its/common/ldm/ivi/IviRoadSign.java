/*
 * Holds one road sign as a mutable value: country code, service category, pictogram code, optional
 * vehicle dimensions and speed range, incline and distance between vehicles. Unset numbers are
 * marked with -1 and unset nested objects with null. equals and hashCode cover all seven fields,
 * delegating to the field-by-field equals of the nested VED and SPE types, while toString leaves
 * out incline and distance. noRoadSign builds a marker instance that isNoRoadSign recognises by
 * its category and pictogram pair.
 */
package com.normetec.its.common.ldm.ivi;

public class IviRoadSign implements Cloneable {
	private String countryCode;
	private ServiceCategoryCode serviceCategoryCode;
	private int pictogramCategoryCode;
	private VED vehicleDimensions;
	/** -1 non défini */
	private double rateOfIncline = -1;
	/** -1 non défini */
	private double distanceBetweenVehicles = -1;
	/** null si non défini */
	private SPE speed;

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public ServiceCategoryCode getServiceCategoryCode() {
		return serviceCategoryCode;
	}

	public void setServiceCategoryCode(ServiceCategoryCode serviceCategoryCode) {
		this.serviceCategoryCode = serviceCategoryCode;
	}

	public int getPictogramCategoryCode() {
		return pictogramCategoryCode;
	}

	public void setPictogramCategoryCode(int pictogramCategoryCode) {
		this.pictogramCategoryCode = pictogramCategoryCode;
	}

	public VED getVehicleDimensions() {
		return vehicleDimensions;
	}

	public void setVehicleDimensions(VED vehicleDimensions) {
		this.vehicleDimensions = vehicleDimensions;
	}

	public SPE getSpeed() {
		return speed;
	}

	public void setSpeed(SPE speed) {
		this.speed = speed;
	}

	public double getRateOfIncline() {
		return rateOfIncline;
	}

	public void setRateOfIncline(double rateOfIncline) {
		this.rateOfIncline = rateOfIncline;
	}

	public double getDistanceBetweenVehicles() {
		return distanceBetweenVehicles;
	}

	public void setDistanceBetweenVehicles(double distanceBetweenVehicles) {
		this.distanceBetweenVehicles = distanceBetweenVehicles;
	}

	@Override
	public String toString() {
		return "IviRoadSign [countryCode=" + countryCode + ", serviceCategoryCode=" + serviceCategoryCode
			+ ", pictogramCategoryCode=" + pictogramCategoryCode + ", vehicleDimensions=" + vehicleDimensions
			+ ", speed=" + speed + "]";
	}

	/**
	 * Each constant carries its integer code, and fromValue searches the constants one by one:
	 * fromValue(21) returns publicFacilities, while fromValue(14) matches nothing and throws a
	 * RuntimeException.
	 */
	public static enum ServiceCategoryCode implements Cloneable {
		dangerWarning(11), regulatory(12), informative(13), publicFacilities(21), ambientCondition(31), roadCondition(
			32);
		private final int v;

		ServiceCategoryCode(int v) {
			this.v = v;
		}

		public int getValue() {
			return v;
		}

		public static ServiceCategoryCode fromValue(int i) {
			for (ServiceCategoryCode v : ServiceCategoryCode.values()) {
				if (v.getValue() == i)
					return v;
			}
			throw new RuntimeException("Unknown value " + i);
		}
	}

	/**
	 * All four dimensions start at -1, so isDefined is false only while every one is still -1;
	 * setting just the height to 4.0 makes it defined. equals compares the doubles with exact
	 * equality.
	 */
	public static class VED implements Cloneable {
		public double width = -1;
		public double height = -1;
		public double length = -1;
		public double weight = -1;

		public boolean isDefined() {
			if (width == -1 && height == -1 && length == -1 && weight == -1)
				return false;
			return true;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (obj instanceof VED == false)
				return false;
			VED oo = (VED) obj;
			if (this.width != oo.width)
				return false;
			if (this.height != oo.height)
				return false;
			if (this.length != oo.length)
				return false;
			if (this.weight != oo.weight)
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(width, height, length, weight);
		}
	}

	/**
	 * min and max start at -1, and isDefined turns true as soon as either is set, so min=-1 with
	 * max=90 counts as defined; equals compares both values exactly.
	 */
	public static class SPE implements Cloneable {
		public double min = -1;
		public double max = -1;

		public boolean isDefined() {
			if (min == -1 && max == -1)
				return false;
			return true;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (obj instanceof SPE == false)
				return false;
			SPE oo = (SPE) obj;
			if (this.min != oo.min)
				return false;
			if (this.max != oo.max)
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(min, max);
		}
	}

	/**
	 * Only the service category, pictogram and country are set, so every other field keeps its
	 * default (-1 or null).
	 */
	public static IviRoadSign noRoadSign() {
		IviRoadSign irs = new IviRoadSign();
		irs.setServiceCategoryCode(ServiceCategoryCode.dangerWarning);
		irs.setPictogramCategoryCode(998);
		irs.setCountryCode("FR");
		return irs;
	}

	/**
	 * Only the category and the pictogram code are checked, so an instance with another country
	 * code or with speed and dimensions set still counts as a no-road-sign marker.
	 */
	public boolean isNoRoadSign() {
		if (ServiceCategoryCode.dangerWarning == this.serviceCategoryCode && pictogramCategoryCode == 998)
			return true;
		return false;
	}

	/**
	 * The country code, speed and dimensions are compared null-safely, so two nulls are equal.
	 * Incline and distance are compared as exact doubles, so two unset signs match on their -1
	 * sentinels.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj instanceof IviRoadSign == false)
			return false;
		IviRoadSign oo = (IviRoadSign) obj;
		if (this.serviceCategoryCode != oo.serviceCategoryCode)
			return false;
		if (this.pictogramCategoryCode != oo.pictogramCategoryCode)
			return false;
		if (this.countryCode == null && oo.countryCode != null)
			return false;
		if (this.countryCode != null && !this.countryCode.equals(oo.countryCode))
			return false;

		if (this.rateOfIncline != oo.rateOfIncline)
			return false;
		if (this.distanceBetweenVehicles != oo.distanceBetweenVehicles)
			return false;

		if (this.speed == null && oo.speed != null)
			return false;
		if (this.speed != null && !this.speed.equals(oo.speed))
			return false;

		if (this.vehicleDimensions == null && oo.vehicleDimensions != null)
			return false;
		if (this.vehicleDimensions != null && !this.vehicleDimensions.equals(oo.vehicleDimensions))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares, so instances that are equal under
		// equals also hash alike.
		return java.util.Objects.hash(countryCode, serviceCategoryCode, pictogramCategoryCode, rateOfIncline, distanceBetweenVehicles, speed, vehicleDimensions);
	}
}
