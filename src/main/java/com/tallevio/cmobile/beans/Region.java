/*
 * Describes a named region as a polygon of latitude/longitude points, plus a country code, a
 * priority, branding entries and three optional baselines. containsPoint projects the polygon and
 * the query point into the UTM zone of the query and runs a ray-casting test on them. The
 * projected polygon is cached between calls, and setCoordinates clears that cache.
 */
package com.tallevio.cmobile.beans;

import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.mapmatching.UTMProjectionUtil;

import java.util.ArrayList;
import java.util.List;

public class Region {

	private int id;
	private String name;
	private String countryCode;
	private String region;
	private List<Point> coordinates;
	private int priority = 0;
	private List<Branding> brandings;
	
	/**
	 * Null means no baseline is set, which the Integer type keeps apart from 0.
	 */
	private Integer rhwBaseline = null;
	private Integer ivsBaseline = null;
	private Integer glosaBaseline = null;

	/**
	 * Projected copy of coordinates, valid only for utmZone and south. Null forces a rebuild.
	 */
	private List<Point> utmCoordinates;
	private int utmZone;
	private boolean south;
	
	public boolean containsPoint(double latitude, double longitude) {
		// The zone comes from the query longitude, so the polygon is always projected into the
		// query point's zone. coordinates must be set before the first call.
		int utmZ = UTMProjectionUtil.getUtmZone(longitude);
		boolean isSouth = latitude < 0;
		
		UTMProjectionUtil utmProjectionUtil = UTMProjectionUtil.getInstance(utmZ, isSouth);
		
		Point point = utmProjectionUtil.toUTM(new Point(longitude, latitude));
		// The projected polygon is cached and rebuilt only when the zone or hemisphere differs
		// from the last call, or when new coordinates were set.
		if (utmCoordinates == null || utmZ != utmZone || isSouth != south) {
			utmCoordinates = new ArrayList<Point>();
			
			for (Point coordinate : coordinates) {
				utmCoordinates.add(utmProjectionUtil.toUTM(coordinate));
			}
			
			utmZone = utmZ;
			south = isSouth;
		}
	
		return containsPoint(utmCoordinates, point);
	}

	// Ray casting point-in-polygon test
	private boolean containsPoint(List<Point> polygon, Point test) {
		int i, j;
		boolean result = false;

		// j trails i, so each pass tests the edge from vertex j to vertex i, starting with the
		// closing edge from the last vertex to the first. The y test guarantees the two ends
		// differ in y, so the division never divides by zero. Example: for the square
		// (0,0),(10,0),(10,10),(0,10) and test (5,5), only the edges at x=10 and x=0 straddle y=5.
		// Only 5 < 10 holds, so result flips once to true. An empty polygon returns false.
		for (i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
			if ((polygon.get(i).y > test.y) != (polygon.get(j).y > test.y)
					&& (test.x < (polygon.get(j).x - polygon.get(i).x) * (test.y - polygon.get(i).y) / (polygon.get(j).y - polygon.get(i).y) + polygon.get(i).x)) {
				result = !result;
			}
		}
		return result;
	}

	public Integer getRhwBaseline() {
		return rhwBaseline;
	}

	public void setRhwBaseline(Integer rhwBaseline) {
		this.rhwBaseline = rhwBaseline;
	}

	public Integer getIvsBaseline() {
		return ivsBaseline;
	}

	public void setIvsBaseline(Integer ivsBaseline) {
		this.ivsBaseline = ivsBaseline;
	}

	public Integer getGlosaBaseline() {
		return glosaBaseline;
	}

	public void setGlosaBaseline(Integer glosaBaseline) {
		this.glosaBaseline = glosaBaseline;
	}

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getCountryCode() {
		return countryCode;
	}
	
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	public String getRegion() {
		return region;
	}
	
	public void setRegion(String region) {
		this.region = region;
	}
	
	public List<Point> getCoordinates() {
		return coordinates;
	}
	
	public void setCoordinates(List<Point> coordinates) {
		this.coordinates = coordinates;
		this.utmCoordinates = null;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public List<Branding> getBrandings() {
		return brandings;
	}
	
	public void setBrandings(List<Branding> brandings) {
		this.brandings = brandings;
	}

	public class Branding {
		private String type;
		private String value;
		
		public String getType() {
			return type;
		}
		
		public void setType(String type) {
			this.type = type;
		}
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
	}
}
