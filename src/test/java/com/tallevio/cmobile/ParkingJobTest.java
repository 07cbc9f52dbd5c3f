/*
 * Drives the app to a point on the route and publishes two parking messages from the roadside
 * sender. It then follows the parkings through the parking screen's list and map, the selection
 * panel, the navigation intent and the main screen's destination panel. setUp does a full first
 * run, starts the service and waits for the connection, so the test begins connected with the main
 * activity in the field main.
 */
package com.tallevio.cmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.tallevio.cmobile.beans.ParkingDestination;
import com.tallevio.cmobile.ui.MainActivity;
import com.tallevio.cmobile.ui.parking.ParkingActivity;

/**
 * Job 10: parkings published by the roadside sender, the parking screen, the destination and its
 * panel on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingJobTest {
	private Drive drive;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		drive = new Drive();
		main = drive.firstRun();
		drive.startService();
		drive.driveUntilConnected();
	}

	@After
	public void tearDown() throws Exception {
		drive.close();
	}

	/**
	 * Called repeatedly by the loops below, so the same two parkings may be sent several times;
	 * the list must still end with two entries.
	 */
	private void publishParkings() throws Exception {
		for (String poi : new String[] { "poi-1", "poi-2" })
			drive.roadside.publish("poi", Drive.message(poi));
	}

	private String upaText() {
		// Reads the main text of the destination panel on the main screen, the panel whose wording
		// the test compares after each step.
		return ((TextView) main.findViewById(R.id.fragment_upa).findViewById(R.id.mainText)).getText().toString();
	}

	@Test
	public void parkingScreenListsChoosesAndNavigates() throws Exception {
		// a navigation app is installed
		ComponentName navigation = new ComponentName("maps.app", "maps.app.Navigation");
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		// Registers an activity that answers ACTION_VIEW with a geo URI in the default category,
		// so the parking screen has a navigation target to start.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(navigation);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(navigation, geo);

		drive.jumpTo(50);
		drive.activity.pause();
		ActivityController<ParkingActivity> parkingScreen = Robolectric.buildActivity(ParkingActivity.class).setup();
		ParkingActivity parking = parkingScreen.get();
		ListView list = parking.findViewById(R.id.list);
		// Republishes and drives until both parkings are listed, up to ten rounds.
		for (int i = 0; i < 10 && list.getAdapter().getCount() < 2; i++) {
			publishParkings();
			drive.drive();
		}
		assertEquals(2, list.getAdapter().getCount());
		// and on its map
		int markers = 0;
		// Takes the largest itemized layer other than StationLayer, so station markers don't add
		// to the parking marker count.
		for (org.oscim.layers.Layer layer : ((org.oscim.android.MapView) parking.findViewById(R.id.mapView)).map().layers())
			if (layer instanceof org.oscim.layers.marker.ItemizedLayer && !(layer instanceof com.tallevio.cmobile.ui.map.StationLayer))
				markers = Math.max(markers, ((org.oscim.layers.marker.ItemizedLayer) layer).size());
		assertEquals(2, markers);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		// by distance, with the occupancy colours
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("P1 Gare", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("80 pl.", ((TextView) first.findViewById(R.id.remaining)).getText().toString());
		assertEquals(main.getColor(R.color.parking_good), ((TextView) first.findViewById(R.id.remaining)).getCurrentTextColor());
		assertEquals(main.getColor(R.color.parking_bad), ((TextView) second.findViewById(R.id.remaining)).getCurrentTextColor());

		list.performItemClick(first, 0, 0);
		drive.second();
		assertEquals(View.VISIBLE, parking.findViewById(R.id.selectedParkingLayout).getVisibility());
		assertEquals("P1 Gare", ((TextView) parking.findViewById(R.id.selectedParkingName)).getText().toString());

		// The go button is taken as the second child of the selection layout, so this depends on
		// that layout's child order.
		View go = ((android.view.ViewGroup) parking.findViewById(R.id.selectedParkingLayout)).getChildAt(1);
		go.performClick();
		Intent started;
		// Skips started intents that carry no data until the one with a URI.
		do {
			started = shadowOf(parking).getNextStartedActivity();
		} while (started.getData() == null);
		assertEquals("geo", started.getData().getScheme());
		// The parking name appears in parentheses in the geo URI.
		assertTrue(started.getData().toString().contains("(P1 Gare)"));

		// back on the main screen, the destination panel follows the parking
		parkingScreen.pause();
		drive.activity.resume();
		// Back on the main screen, the destination must switch to driving to the selected parking
		// before driveUntil reaches its limit of 5.
		assertTrue(drive.driveUntil(5, () -> drive.alerts.currentParkingDestination != null
				&& drive.alerts.currentParkingDestination.status == ParkingDestination.ParkingDestinationStatus.DRIVING_TO_SELECTED_DESTINATION));
		drive.second();
		assertEquals(main.getString(R.string.upa_driving_to, "P1 Gare"), upaText());

		// stopped at the parking: reached
		for (int i = 0; i < 6 && (drive.alerts.currentParkingDestination == null
				|| drive.alerts.currentParkingDestination.status != ParkingDestination.ParkingDestinationStatus.REACHED_PARKING_CONFIRMED); i++) {
			publishParkings();
			// A stationary fix at the parking's coordinates, repeated with fresh parking messages
			// up to six times until the status is confirmed; no button is pressed in this flow.
			drive.fixAt(48.8470, 2.3503, 0, 0);
		}
		drive.second();
		assertEquals(main.getString(R.string.upa_reached_confirmed, "P1 Gare"), upaText());
	}
}
