/*
 * Supplies the rows of the parking list. refreshData sorts the parkings by distance from the local
 * station, pushes back those without usable free-spot data, stores the list and station, and
 * notifies the list view. getView shows each row's distance, name and occupancy. The static
 * getParkingText and getParkingColorResId are also used by ParkingActivity for its
 * selected-parking panel.
 */
package com.tallevio.cmobile.ui.parking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.poi.LdmParkingPoi;
import com.normetec.its.common.mapmatching.MapMatching;
import com.tallevio.cmobile.R;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ParkingAdapter extends BaseAdapter {

	/**
	 * One optional decimal, used for kilometre distances. For example, 1234 m is shown as "1.2
	 * km".
	 */
	public static final DecimalFormat DF = new DecimalFormat("0.#");
	private Context context;
	private List<LdmParkingPoi> data;
	/**
	 * Station that distances are measured from. When it is null, getView hides the distance field.
	 */
	private LdmStation local;
	
	public ParkingAdapter(Context context) {
		super();
		this.context = context;
	}

	public void refreshData(List<LdmParkingPoi> parkings, final LdmStation station) {
		// The list is sorted in place only when both the list and the station are present.
		// Otherwise it is stored in its given order.
		if (parkings != null && station != null) {
			Collections.sort(parkings, new Comparator<LdmParkingPoi>() {
				@Override
				public int compare(LdmParkingPoi p1, LdmParkingPoi p2) {
					// Compare parkings by distance, pushing back those without known free spots
					double s1 = MapMatching.distance(p1.getLocation().getPosition().y,
							p1.getLocation().getPosition().x, station.getLatitude(), station.getLongitude());
					double s2 = MapMatching.distance(p2.getLocation().getPosition().y,
							p2.getLocation().getPosition().x, station.getLatitude(), station.getLongitude());

					// Adds 300000 to the distance of parkings whose code below is negative, which
					// puts them after every parking closer than that. For example, a closed
					// parking 200 m away scores 300200 and ranks behind an open one 5000 m away.
					if(parkingSpaceComparator(p1) < 0)
						s1+=300000;
					if(parkingSpaceComparator(p2) < 0)
						s2+=300000;
				
					return Double.compare(s1,s2);
				}

				// Turns the status into a code whose sign alone matters: unknown -4, closed -3,
				// subscriberOnly -2, and open with an unavailable count -1. Open with free spaces
				// maps to 0, so it is not penalised, and any other open case keeps its raw
				// remaining count.
				private Integer parkingSpaceComparator(LdmParkingPoi p){
					int remainingSpots = p.getRemainingSpots();
					switch (p.getStatus()) {
					case unknown:
						remainingSpots = -4;
						break;
					case closed:
						remainingSpots = -3;
						break;
					case subscriberOnly:
						remainingSpots = -2;
						break;
					case open:
						if(p.getRemainingSpots() == LdmParkingPoi.REMAINING_SPOTS_FREESPACES)
							remainingSpots = 0;
						else if(p.getRemainingSpots() == LdmParkingPoi.REMAINING_SPOTS_UNAVAILABLE)
							remainingSpots = -1;
						else
							remainingSpots = p.getRemainingSpots();
						break;
					}
					return remainingSpots;
				}

			});
		}

		data = parkings;
		local = station;

		// Called even when the sort was skipped, so the list always redraws with the new data.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Null data yields an empty list rather than an error.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, since the items carry no stable id here.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses recycled rows. The holder is cached in the view tag, so the findViewById lookups
		// run once per inflated row.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.parking_row, parent, false);
		}

		ParkingViewHolder holder = (ParkingViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ParkingViewHolder();
			holder.distance = (TextView) convertView.findViewById(R.id.distance);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.remaining = (TextView) convertView.findViewById(R.id.remaining);
			convertView.setTag(holder);
		}
		LdmParkingPoi parking = (LdmParkingPoi) getItem(position);
		if (local == null) {
			holder.distance.setVisibility(View.GONE);
		} else {
			double distance = MapMatching.distance(
					local.getLatitude(), local.getLongitude(),
					parking.getLocation().getPosition().y,parking.getLocation().getPosition().x
			);
			// Below 1000 the value is truncated to whole metres, for example "742 m". Otherwise it
			// is shown in km through DF, so 2340 becomes "2.3 km".
			if (distance < 1000) {
				holder.distance.setText((int)distance + " m");
			} else {
				holder.distance.setText(DF.format(distance/1000d) + " km");
			}
			holder.distance.setVisibility(View.VISIBLE);
		}
		holder.name.setText(parking.getLocation().getName());
		holder.remaining.setText(getParkingText(context, parking));
		holder.remaining.setTextColor(getParkingColorResId(context, parking));

		return convertView;
	}

	/**
	 * Returns a resolved color value, not a resource id, which callers pass straight to
	 * setTextColor. A zero total is unknown. Next come the fixed status colors, then full (bad),
	 * then unavailable counts (unknown), then the free share. For example, 30 of 200 is 15%
	 * (even), while 29 of 200 is 14.5%, truncated to 14 (bad).
	 */
	public static int getParkingColorResId(Context ctx, LdmParkingPoi parking) {
		if (parking.getTotalSpots() == 0) {
			return ctx.getResources().getColor(R.color.parking_unknown);
		}

		int color = R.color.parking_unknown;
		// Computed before any status check but read only in the last branch, after full and
		// unavailable counts have been ruled out.
		double occupancy = (double) parking.getRemainingSpots() / parking.getTotalSpots();
		int occupancyPct = (int) (occupancy * 100);

		switch (parking.getStatus()) {
			case unknown:
				color = R.color.parking_unknown;
				break;
			case subscriberOnly:
				color = R.color.parking_even;
				break;
			case closed:
				color = R.color.parking_bad;
				break;
			default:
				if (parking.getRemainingSpots() == 0) {
					color = R.color.parking_bad;
				} else if( parking.getTotalSpots() == LdmParkingPoi.TOTAL_SPOTS_UNAVAILABLE || parking.getRemainingSpots() == LdmParkingPoi.REMAINING_SPOTS_UNAVAILABLE) {
					color = R.color.parking_unknown;
				} else {
					if (occupancyPct < 15) color = R.color.parking_bad;
					else if (occupancyPct < 35) color = R.color.parking_even;
					else color = R.color.parking_good;
				}
		}

		return ctx.getResources().getColor(color);
	}

	/**
	 * Text counterpart of getParkingColorResId, with the same order of checks: zero total, then
	 * status, then full, then unavailable counts, then the count.
	 */
	public static String getParkingText(Context ctx, LdmParkingPoi parking) {
		if (parking.getTotalSpots() == 0) {
			return ctx.getString(R.string.parking_unknown);
		}

		String occupancy = ctx.getString(R.string.parking_unknown);
		switch (parking.getStatus()) {
			case unknown:
				occupancy = ctx.getString(R.string.parking_unknown);
				break;
			case subscriberOnly:
				occupancy = ctx.getString(R.string.parking_members);
				break;
			case closed:
				occupancy = ctx.getString(R.string.parking_closed);
				break;
			default:
				if (parking.getRemainingSpots() == 0) {
					occupancy = ctx.getString(R.string.parking_full);
				} else if( parking.getTotalSpots() == LdmParkingPoi.TOTAL_SPOTS_UNAVAILABLE || parking.getRemainingSpots() == LdmParkingPoi.REMAINING_SPOTS_UNAVAILABLE) {
					occupancy = ctx.getString(R.string.parking_unknown);
				}else {
					// For example, 12 free spots give "12" followed by a space and the place
					// abbreviation string.
					occupancy = parking.getRemainingSpots() + " " + ctx.getString(R.string.parking_place_abbr);
				}
		}

		return occupancy;
	}

	/**
	 * Per-row cache of the three text views, kept in the row view's tag.
	 */
	class ParkingViewHolder {
		public TextView distance;
		public TextView name;
		public TextView remaining;
	}
}
