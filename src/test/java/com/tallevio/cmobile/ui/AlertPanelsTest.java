/*
 * Checks each alert panel of the main screen by handing it an Alerts object directly, as the
 * service would, and then reading its views. setUp starts the service and the main activity and
 * builds a fresh LDM fixture for each test; show() finds a panel fragment by container id, waits
 * for a tick of the service's worker, calls the fragment's onLdmUpdate and runs the pending UI
 * work. Every test sets an alert's previous and current value to the same object, so the panel
 * sees a state that has not changed.
 */
package com.tallevio.cmobile.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import com.normetec.its.common.converter.ConverterTest;
import com.normetec.its.common.display.IviDisplayComputer;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.poi.LdmParkingPoi;
import com.normetec.its.glosa.Glosa;
import com.tallevio.cmobile.AppHost;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ParkingDestination;
import com.tallevio.cmobile.beans.SignalViolation;
import com.tallevio.cmobile.ui.views.IviView;
import com.tallevio.cmobile.utils.EventUtils;

/**
 * Each alert panel of the main screen, given an alert as the service hands it to its observers.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertPanelsTest {
	private ServiceController<MainService> service;
	private ActivityController<MainActivity> activity;
	/**
	 * Rebuilt in setUp before each test, so a test that moves the local station leaves the next
	 * one untouched.
	 */
	private Ldm ldm;

	@Before
	public void setUp() throws Exception {
		AppHost.pointServersAt("http://127.0.0.1:9");
		// Set before the activity is built, so the main screen opens past its first run;
		// ScreensTest shows that a first run opens on the location disclosure.
		AppHost.firstRunDone();
		service = AppHost.startService();
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		AppHost.idle();
		// The same LDM later handed to each panel, and the one the alerts are searched in.
		ldm = ConverterTest.ldm();
	}

	@After
	public void tearDown() throws Exception {
		// The activity is paused before the service it observes is stopped.
		activity.pause();
		AppHost.stopService(service);
	}

	/** Hands the alerts to a panel between two updates of the service's worker. */
	private View show(int container, Alerts alerts) throws InterruptedException {
		// The fragment must implement MainService.IObserver, or the cast below throws
		// ClassCastException.
		Fragment panel = activity.get().getSupportFragmentManager().findFragmentById(container);
		AppHost.awaitWorkerTick(service.get());
		((MainService.IObserver) panel).onLdmUpdate(ldm, alerts);
		// Runs the UI work the panel posted, so its views show the new alert when read.
		AppHost.idle();
		return panel.getView();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void eventPanelShowsHazardAhead() throws Exception {
		// on the hazard's trace, 167 m before it
		ldm.getLocalStation().setLatitude(48.8495);
		Alerts alerts = new Alerts();
		// The DENM search reads the local station moved above, so the distance shown depends on
		// that latitude.
		alerts.previousRHW = alerts.currentRHW = EventUtils.searchForDENM(ldm, service.get());

		View panel = show(R.id.fragment_event, alerts);

		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Roadworks", text(panel, R.id.event_text));
		assertEquals("at 166 m", text(panel, R.id.event_distance));
		assertEquals(View.VISIBLE, panel.findViewById(R.id.event_image_as_roadsign).getVisibility());
	}

	@Test
	public void iviPanelShowsScreen() throws Exception {
		Alerts alerts = new Alerts();
		// The first screen found in the fixture; the test uses the second one further on.
		alerts.previousIVS = alerts.currentIVS = IviDisplayComputer.searchForIvi(ldm).getScreens().get(0);

		View panel = show(R.id.fragment_ivi, alerts);

		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, ((IviView) panel.findViewById(R.id.ivi_display)).getVisibility());

		// cleared, then the same screen again
		IviView view = panel.findViewById(R.id.ivi_display);
		View vms = view.findViewById(R.id.vms);
		// Advancing the main looper 100 ms runs the view's pending work before the next updates.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		view.update(null);
		view.update(alerts.currentIVS);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// After update(null), the same screen again leaves the VMS view shown.
		assertEquals(View.VISIBLE, vms.getVisibility());
		// another screen, cleared before its second pass
		view.update(IviDisplayComputer.searchForIvi(ldm).getScreens().get(1));
		view.update(null);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// A different screen cleared right away ends with both the VMS view and the sign-only view
		// hidden.
		assertEquals(View.INVISIBLE, vms.getVisibility());
		assertEquals(View.INVISIBLE, view.findViewById(R.id.vmsSignOnly).getVisibility());
	}

	@Test
	public void glosaPanelShowsAdviceAndLights() throws Exception {
		Glosa glosa = new Glosa();
		// The first lane of the fixture's first topology, so the fixture needs at least one
		// topology with one lane.
		glosa.lane = ldm.getTopos().get(0).getLanes().get(0);
		glosa.state = LdmLane.SIGNAL_STATE.GREEN;
		glosa.timeBeforeChange = 12;
		glosa.distance = 150;
		glosa.advice = Glosa.ADVICE.SPEED;
		glosa.adviceSpeed = 40;
		Alerts alerts = new Alerts();
		alerts.previousGLOSA = alerts.currentGLOSA = Collections.singletonList(glosa);

		View panel = show(R.id.fragment_glosa, alerts);

		assertEquals(View.VISIBLE, panel.getVisibility());
		// One Glosa entry in the list gives one traffic-light child.
		assertEquals(1, ((android.view.ViewGroup) panel.findViewById(R.id.traffic_lights)).getChildCount());
	}

	@Test
	public void signalViolationPanelShows() throws Exception {
		SignalViolation svw = new SignalViolation();
		svw.distanceToRedLight = 20;
		svw.timeBeforeRedLight = 1440;
		Alerts alerts = new Alerts();
		alerts.previousSVW = alerts.currentSVW = svw;

		// Only visibility is checked; the distance and time set above are not read back from the
		// panel.
		assertEquals(View.VISIBLE, show(R.id.fragment_svw, alerts).getVisibility());
	}

	@Test
	public void parkingDestinationPanelShowsDrivingTo() throws Exception {
		ParkingDestination destination = new ParkingDestination();
		// Casts the fixture's first POI; if that POI were not a parking, the test would fail here
		// with ClassCastException.
		destination.parking = (LdmParkingPoi) ldm.getPois().get(0);
		destination.status = ParkingDestination.ParkingDestinationStatus.DRIVING_TO_SELECTED_DESTINATION;
		Alerts alerts = new Alerts();
		alerts.previousParkingDestination = alerts.currentParkingDestination = destination;

		View panel = show(R.id.fragment_upa, alerts);

		assertEquals(View.VISIBLE, panel.getVisibility());
		// The expected text is the upa_driving_to string formatted with the parking's name from
		// the fixture.
		assertEquals(activity.get().getString(R.string.upa_driving_to, "Parking Centre"), text(panel, R.id.mainText));
	}
}
