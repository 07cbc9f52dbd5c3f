/*
 * Holds the screens to show for in-vehicle information messages. Each screen carries a road sign
 * with main text and subtext, or a map of per-lane signs with per-lane subtexts, together with the
 * message's provider id, message id, sending station and the zone and container it came from.
 */
package com.normetec.its.common.display;

import com.normetec.its.common.ldm.ivi.IviRoadSign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class IviDisplay {
	private List<IviScreen> screens = new ArrayList<>();

	public List<IviScreen> getScreens() {
		return screens;
	}

	public void setScreens(List<IviScreen> screens) {
		this.screens = screens;
	}

	public static class IviScreen {
		public IviRoadSign sign;
		public Map<Integer, IviRoadSign> lanes;
		public Map<Integer, String> lanesSubtext;
		public String mainText;
		public String subtext;

		public int id;
		public int providerId;
		public long sendingStationId;

		/**
		 * Both defaults stay unless a caller assigns them, and both take part in equals and
		 * hashCode, so screens differing only in zone or container index are distinct.
		 */
		public int zoneId = 0;
		public int containerIndex = -1;

		/**
		 * Compares provider, id, zone, container index, sign, main text and subtext, treating two
		 * nulls as equal; lanes, lane subtexts and sending station take no part, so lane screens
		 * with the same identifiers compare equal whatever their lanes.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}

			if (!(obj instanceof IviScreen)) {
				return false;
			}

			IviScreen other = (IviScreen) obj;

			if (providerId != other.providerId) {
				return false;
			}

			if (id != other.id) {
				return false;
			}

			if (zoneId != other.zoneId) {
				return false;
			}

			if (containerIndex != other.containerIndex) {
				return false;
			}

			if (sign == null && other.sign != null) {
				return false;
			}

			if (sign != null && !sign.equals(other.sign)) {
				return false;
			}

			if (mainText == null && other.mainText != null) {
				return false;
			}

			if (mainText != null && !mainText.equals(other.mainText)) {
				return false;
			}

			if (subtext == null && other.subtext != null) {
				return false;
			}

			if (subtext != null && !subtext.equals(other.subtext)) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			// Hashes exactly the fields that equals compares, keeping the two consistent for use
			// in sets and map keys.
			return Objects.hash(providerId, id, zoneId, containerIndex, sign, mainText, subtext);
		}
	}
}
