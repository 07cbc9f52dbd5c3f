/*
 * Covers starting the app from a fresh install up to a connected, driving client. This runs
 * through the disclosure, permissions and terms, the foreground service and its notification, and
 * the speed in the chosen unit. It also covers the regions list being downloaded and cached,
 * registration, tile subscriptions and CAM publishing, a failed registration, and another station
 * on the map. Each test gets a new Drive in setUp and closes it in tearDown. Most tests call
 * firstRun then startService. The refusal and terms tests call AppHost.serviceNotRunning and build
 * MainActivity themselves so they see the first screens.
 */
package com.tallevio.cmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.normetec.its.common.mapmatching.QuadTreeConverter;
import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.backend.geomessaging.RegionManager;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.ui.MainActivity;
import com.tallevio.cmobile.ui.map.StationLayer;
import com.tallevio.cmobile.ui.views.Speedometer;
import com.tallevio.geomessaging.GeomessagingStatus;

import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

/**
 * Jobs 1 to 4 and 9: the app started as a user starts it, driven along the demo route against
 * its stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	private Drive drive;

	@Before
	public void setUp() throws Exception {
		drive = new Drive();
	}

	@After
	public void tearDown() throws Exception {
		drive.close();
	}

	/**
	 * Joins the title of each status line, one per line; a missing container gives an empty
	 * string, the same as no lines.
	 */
	private static String statusLines(MainActivity main) {
		ViewGroup lines = main.findViewById(R.id.status_lines_container);
		StringBuilder text = new StringBuilder();
		for (int i = 0; lines != null && i < lines.getChildCount(); i++)
			text.append(((TextView) lines.getChildAt(i).findViewById(R.id.status_title)).getText()).append('\n');
		return text.toString();
	}

	@Test
	public void firstRunAsksPermissionsThenRunsServiceInForeground() throws Exception {
		MainActivity main = drive.firstRun();

		// After firstRun, location is granted, the disclosure is gone, the policy acceptance is
		// stored, the overlay stays off and a start of MainService has been requested.
		assertEquals(android.content.pm.PackageManager.PERMISSION_GRANTED, AppHost.app().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION));
		assertEquals(View.GONE, main.findViewById(R.id.disclosure_layout).getVisibility());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).contains("privacy_policy_20210119"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("enable_overlay", true));
		Intent started = shadowOf(AppHost.app()).getNextStartedService();
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());

		// startService brings the requested service up, and its foreground notification is read
		// from the shadow.
		MainService service = drive.startService();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(main.getString(R.string.app_is_running), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The ongoing flag keeps the notification from being swiped away; its first action is
		// exit.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(main.getString(R.string.action_exit), notification.actions[0].title.toString());
	}

	@Test
	public void locationRefusedExits() throws Exception {
		AppHost.serviceNotRunning();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.disclosure_button_yes).performClick();
		// Answers the pending permission request with a refusal, which brings up the rationale
		// dialog.
		Drive.answerPermissionRequests(main, android.content.pm.PackageManager.PERMISSION_DENIED);

		// refused: the app explains why it needs it; refused again, it closes
		androidx.appcompat.app.AlertDialog rationale = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rationale.isShowing());
		// Declining the rationale finishes the activity, and no service is started.
		rationale.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		Drive.idle();
		assertTrue(main.isFinishing());
		assertEquals(null, shadowOf(AppHost.app()).getNextStartedService());
	}

	@Test
	public void termsAcceptStartsAndDeclineExits() throws Exception {
		AppHost.serviceNotRunning();
		// Grants all three location permissions up front, so the terms dialog is the screen these
		// two starts meet.
		shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("enable_overlay", false).commit();

		MainActivity declined = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Declining finishes the activity, sends an exit_cmobile broadcast and starts no service.
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
		assertTrue(declined.isFinishing());
		assertTrue(shadowOf(AppHost.app()).getBroadcastIntents().stream().anyMatch(i -> "exit_cmobile".equals(i.getAction())));
		assertEquals(null, shadowOf(AppHost.app()).getNextStartedService());

		// A new activity shows the terms dialog again; accepting keeps it open and starts
		// MainService.
		MainActivity accepted = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		Drive.idle();
		assertFalse(accepted.isFinishing());
		assertEquals(MainService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void positionGivesSpeedInChosenUnitAndClearsNoGpsLine() throws Exception {
		MainActivity main = drive.firstRun();
		drive.startService();
		drive.second();
		// Before any fix, the status panel carries the no-signal line.
		assertTrue(statusLines(main).contains(main.getString(R.string.Gps_NO_SIGNAL)));

		// Two drive steps give a fix; the local station's speed is then 50 km/h, drawn after 88 as
		// "50" and "km/h".
		drive.drive();
		drive.drive();
		assertEquals(ApplicationState.Gps.OK, drive.state.gps);
		assertFalse(statusLines(main).contains(main.getString(R.string.Gps_NO_SIGNAL)));
		assertEquals(50, drive.ldm.getLocalStation().getSpeed(), 0.1);
		assertEquals("88 50 km/h ", speedometerText(main));

		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("speed_unit", "mph").commit();
		// Changing the unit alters the text with no further drive step: 50 km/h divided by 1.609
		// is about 31.07, drawn as 31.
		assertEquals("88 31 mph ", speedometerText(main));

		// "auto" in the United Kingdom
		org.robolectric.RuntimeEnvironment.setQualifiers("en-rGB");
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("speed_unit", "auto").commit();
		assertEquals(com.tallevio.cmobile.utils.Utils.SpeedUnit.MPH, com.tallevio.cmobile.utils.Utils.getSpeedUnit(AppHost.app()));
	}

	/**
	 * Draws the speedometer at 200 by 200 on a canvas whose drawText only records each string and
	 * a space, so the result is the drawn texts in order, not pixels.
	 */
	private static String speedometerText(MainActivity main) {
		Speedometer speedometer = main.findViewById(R.id.speedometer);
		StringBuilder texts = new StringBuilder();
		speedometer.layout(0, 0, 200, 200);
		speedometer.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.append(text).append(' ');
			}
		});
		return texts.toString();
	}

	@Test
	public void regionsAreDownloadedSavedReusedAndBranded() throws Exception {
		MainActivity main = drive.firstRun();
		drive.startService();
		// Waits for the region list and then for a current region; the list is then saved as
		// regions_v2.json and one branding view is added.
		assertTrue(drive.driveUntil(5, RegionManager::isInitialized));
		assertTrue(drive.driveUntil(5, () -> RegionManager.getCurrentRegion() != null));
		assertEquals("Demo", RegionManager.getCurrentRegion().getName());
		assertEquals("FR", RegionManager.getCountryCodeParameter());
		assertTrue(new File(main.getFilesDir(), "regions_v2.json").exists());
		Drive.idle();
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.branding)).getChildCount());

		// a later start: the saved list is not older than the server's, which answers 304
		RegionManager.clearRegions();
		RegionManager.load(main, main);
		long end = System.currentTimeMillis() + 5000;
		while (!RegionManager.isInitialized() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue(RegionManager.isInitialized());
		// The backend answered the first download with 200 and the reload with 304, so the saved
		// list was reused.
		assertEquals(List.of(200, 304), drive.backend.regionsAnswers());
	}

	@Test
	public void geomessagingRegistersConnectsFollowsTilesAndPublishesCam() throws Exception {
		List<String> subscribed = Collections.synchronizedList(new ArrayList<>());
		// Records every topic filter subscribed at the broker and is attached before the app
		// starts, so no early subscription is missed; session loop errors are ignored.
		drive.broker.addInterceptHandler(new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "subscriptions";
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage message) {
				subscribed.add(message.getTopicFilter());
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}
		});
		List<Long> cams = Collections.synchronizedList(new ArrayList<>());
		// A separate client records only the arrival time of each CAM, for the interval check at
		// the end.
		MqttClient listener = new MqttClient("tcp://127.0.0.1:" + drive.brokerPort, "listener", new MemoryPersistence());
		listener.connect();
		listener.subscribe(Drive.PREFIX + "/cam/#", (topic, message) -> cams.add(System.currentTimeMillis()));

		drive.firstRun();
		drive.startService();
		assertTrue(drive.driveUntilConnected());
		String clientId = PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("clientid", null);
		// Exactly one registration, made with the stored client id.
		assertEquals(List.of(clientId), drive.backend.registeredClients());

		double[] here = drive.route.get(5);
		// The position at route index 5 turned into a level 16 quad tree key: the tile the denm
		// subscription must name.
		String tile = QuadTreeConverter.getQuadTree(here[0], here[1], 16);
		assertTrue(drive.driveUntil(3, () -> subscribed.contains(Drive.PREFIX + "/denm/" + tile + "/#")));
		// cam and poi on the tiles around the position
		assertTrue(subscribed.stream().anyMatch(t -> t.startsWith(Drive.PREFIX + "/cam/")));
		assertTrue(subscribed.stream().anyMatch(t -> t.startsWith(Drive.PREFIX + "/poi/")));

		// Jumping far along the route must land in another tile, and the denm subscription must
		// follow it.
		drive.jumpTo(100);
		double[] there = drive.route.get(101);
		String next = QuadTreeConverter.getQuadTree(there[0], there[1], 16);
		assertTrue(!next.equals(tile));
		assertTrue(drive.driveUntil(3, () -> subscribed.contains(Drive.PREFIX + "/denm/" + next + "/#")));

		cams.clear();
		// Eleven drive steps must yield at least two CAMs, and consecutive arrivals must be less
		// than 5600 ms apart.
		for (int s = 0; s < 11; s++)
			drive.drive();
		listener.disconnect();
		assertTrue("own CAMs: " + cams.size(), cams.size() >= 2);
		for (int i = 1; i < cams.size(); i++)
			assertTrue(cams.get(i) - cams.get(i - 1) < 5600);
	}

	@Test
	public void registrationFailureShowsOnStatusPanel() throws Exception {
		// Stopping the backend before the first run makes registration fail with
		// REGISTRATION_FAIL_NETWORK, and the status panel shows that state.
		drive.backend.stop();
		MainActivity main = drive.firstRun();
		drive.startService();
		// the regions list saved by an earlier start gives the region
		assertTrue(drive.driveUntil(15, () -> drive.state != null && drive.state.geomessaging == GeomessagingStatus.REGISTRATION_FAIL_NETWORK));
		Drive.idle();
		assertTrue(statusLines(main).contains(main.getString(R.string.GeomessagingStatus_REGISTRATION_FAIL_NETWORK)));
	}

	@Test
	public void otherStationsAppearOnTheMap() throws Exception {
		MainActivity main = drive.firstRun();
		drive.startService();
		assertTrue(drive.driveUntilConnected());

		// Republishes a CAM each step until drive.ldm holds a station with id 4242; the checked
		// exception is wrapped because the lambda cannot throw it.
		assertTrue(drive.driveUntil(5, () -> {
			try {
				drive.roadside.publish("cam", Drive.message("cam"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return drive.ldm != null && drive.ldm.getStations().stream().anyMatch(s -> s.getId() == 4242);
		}));
		// One more step before counting the StationLayer instances among the map's layers.
		drive.drive();
		MapView map = main.findViewById(R.id.mapView);
		int stationLayers = 0;
		for (Layer layer : map.map().layers())
			if (layer instanceof StationLayer)
				stationLayers++;
		// the own station and the truck
		assertEquals(2, stationLayers);
	}
}
