/*
 * Parking point of interest that adds an opening status, spot counts, per-day opening periods and
 * free text to what LdmPoi already holds. A new object reports no data until its setters are
 * called, because the status starts at unknown and both spot counts start at 0x3FFF. The nested
 * enum maps each status to a numeric code and back.
 */
package com.normetec.its.common.ldm.poi;

import com.normetec.its.common.ldm.LdmPoi;

import java.util.List;

public class LdmParkingPoi extends LdmPoi {

	public enum ParkingOpeningStatus {
		closed(0),
		open(1),
		subscriberOnly(2),
		unknown(15);
		private final int v;

		private ParkingOpeningStatus(int v) {
			this.v = v;
		}

		public int getValue() {
			return v;
		}

		/**
		 * Scans the four constants in turn and throws a RuntimeException instead of returning null
		 * for any code other than 0, 1, 2 or 15, so fromValue(3) fails.
		 */
		public static ParkingOpeningStatus fromValue(int i) {
			for (ParkingOpeningStatus el : values()) {
				if (el.getValue() == i) {
					return el;
				}
			}
			throw new RuntimeException("Unknown value " + i);
		}
	}

	/**
	 * The two unavailable markers are both 0x3FFF and serve as the field defaults below;
	 * REMAINING_SPOTS_FREESPACES is one lower, at 0x3FFE.
	 */
	public static final int REMAINING_SPOTS_UNAVAILABLE = 0x3FFF;
	public static final int REMAINING_SPOTS_FREESPACES = 0x3FFE;
	public static final int TOTAL_SPOTS_UNAVAILABLE = 0x3FFF;

	private ParkingOpeningStatus status = ParkingOpeningStatus.unknown;
	private int remainingSpots = REMAINING_SPOTS_UNAVAILABLE;
	private int totalSpots = TOTAL_SPOTS_UNAVAILABLE;
	/**
	 * Each inner list holds PoiOpeningPeriod entries whose start and end are minutes in the day;
	 * the field stays null until set.
	 */
	private List<List<PoiOpeningPeriod>> dailyOpeningPeriods;
	private String info;

	public ParkingOpeningStatus getStatus() {
		return status;
	}

	public void setStatus(ParkingOpeningStatus status) {
		this.status = status;
	}

	public int getRemainingSpots() {
		return remainingSpots;
	}

	public void setRemainingSpots(int remainingSpots) {
		this.remainingSpots = remainingSpots;
	}

	public int getTotalSpots() {
		return totalSpots;
	}

	public void setTotalSpots(int totalSpots) {
		this.totalSpots = totalSpots;
	}

	public List<List<PoiOpeningPeriod>> getDailyOpeningPeriods() {
		return dailyOpeningPeriods;
	}

	public void setDailyOpeningPeriods(List<List<PoiOpeningPeriod>> dailyOpeningPeriods) {
		this.dailyOpeningPeriods = dailyOpeningPeriods;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
