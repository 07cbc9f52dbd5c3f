/*
 * Runs the app through a full start with logging switched on and a baseline preference set. It
 * then checks four things: repeated roadside hazard messages start the baseline instead of raising
 * an alert, the baseline panel replaces the event panel, uploads reach the backend, and a parking
 * destination can be confirmed. It also checks that the station id can be changed. A new Drive is
 * made for each test and closed afterwards.
 */
package com.tallevio.cmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.tallevio.cmobile.ui.MainActivity;

/**
 * Job 16: with enable_log, the alert actions reach the native logger, whose encoded logs are
 * uploaded, signed; the baseline holds alerts back and its panel shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingJobTest {
	private Drive drive;

	@Before
	public void setUp() throws Exception {
		drive = new Drive();
		// commit() writes synchronously, so both values are stored before the test goes on to
		// start anything.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
				.putBoolean("enable_log", true).putString("baseline_rhw", "100").commit();
	}

	@After
	public void tearDown() throws Exception {
		drive.close();
	}

	@Test
	public void baselineHoldsHazardBackAndLogsAreUploaded() throws Exception {
		MainActivity main = drive.firstRun();
		drive.startService();
		assertTrue(drive.driveUntilConnected());

		drive.jumpTo(26);
		// Publishing and driving repeat up to ten times and stop as soon as the baseline runs; the
		// assertion after the loop fails if ten rounds were not enough.
		for (int i = 0; i < 10 && !drive.alerts.baselineRunning; i++) {
			drive.roadside.publish("denm", Drive.message("denm"));
			drive.drive();
		}
		assertTrue(drive.alerts.baselineRunning);
		// While the baseline runs no hazard alert is current, which is what holding the alert back
		// amounts to here.
		assertNull(drive.alerts.currentRHW);
		drive.second();
		assertEquals(View.VISIBLE, main.getSupportFragmentManager().findFragmentById(R.id.fragment_baseline).getView().getVisibility());
		assertEquals(View.INVISIBLE, main.getSupportFragmentManager().findFragmentById(R.id.fragment_event).getView().getVisibility());

		// the logger's output is uploaded within its 5 s polling
		assertTrue(drive.driveUntil(12, () -> !drive.backend.uploads().isEmpty()));
		// Only checks that the first upload has a non-empty body; its content is not inspected.
		assertFalse(new String(drive.backend.uploads().get(0)).isEmpty());

		// stopped by a parking while logging: the destination panel asks whether it is reached
		for (int i = 0; i < 8 && (drive.alerts.currentParkingDestination == null
				|| drive.alerts.currentParkingDestination.status != com.tallevio.cmobile.beans.ParkingDestination.ParkingDestinationStatus.REACHED_PARKING); i++) {
			// Each round republishes the parking message and reports a stationary fix at the same
			// point, up to eight times, until the destination status becomes REACHED_PARKING.
			drive.roadside.publish("poi", Drive.message("poi-2"));
			drive.fixAt(48.8452, 2.3479, 0, 0);
		}
		drive.second();
		View upa = main.getSupportFragmentManager().findFragmentById(R.id.fragment_upa).getView();
		assertEquals(main.getString(R.string.upa_reached_confirmation, "P2 Centre"), ((android.widget.TextView) upa.findViewById(R.id.mainText)).getText().toString());
		assertEquals(main.getString(R.string.upa_infirm), ((android.widget.TextView) upa.findViewById(R.id.buttonNo)).getText().toString());
		// Answering yes leads to REACHED_PARKING_CONFIRMED; one more message and fix are sent
		// before the status is checked.
		upa.findViewById(R.id.buttonYes).performClick();
		drive.roadside.publish("poi", Drive.message("poi-2"));
		drive.fixAt(48.8452, 2.3479, 0, 0);
		assertEquals(com.tallevio.cmobile.beans.ParkingDestination.ParkingDestinationStatus.REACHED_PARKING_CONFIRMED, drive.alerts.currentParkingDestination.status);
		drive.second();
		assertEquals(main.getString(R.string.upa_reached_confirmed, "P2 Centre"), ((android.widget.TextView) upa.findViewById(R.id.mainText)).getText().toString());

		// the station id change that the service makes every 2 minutes
		long stationId = PreferenceManager.getDefaultSharedPreferences(main).getLong("stationid2", 0);
		assertTrue(com.tallevio.cmobile.backend.logging.IntercorLogCreator.getInstance().changeStationId(main));
		// The id is read before and after the call, and the test needs the two to differ.
		assertTrue(stationId != PreferenceManager.getDefaultSharedPreferences(main).getLong("stationid2", 0));
	}
}
