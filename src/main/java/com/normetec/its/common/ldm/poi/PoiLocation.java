/*
 * Plain holder for a point of interest: a Point position plus name, address, phone and website
 * strings. Each is null until set, and toString lists them all.
 */
package com.normetec.its.common.ldm.poi;

import com.normetec.its.common.ldm.Point;

/**
 * Position (x = longitude, y = latitude) and contact details of a POI.
 */
public class PoiLocation {
	private Point position;
	private String name;
	private String address;
	private String phone;
	private String website;

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		// The Point is stored as passed, so later changes made through another reference to it
		// show here too.
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	@Override
	public String toString() {
		return "PoiLocation [position=" + position + ", name=" + name + ", address=" + address + ", phone=" + phone
				+ ", website=" + website + "]";
	}
}
