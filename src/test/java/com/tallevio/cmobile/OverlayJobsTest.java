/*
 * Checks two behaviours that need the draw-over-other-apps permission. The first is choosing and
 * launching a navigation app at start, with a countdown that can be cancelled. The second is
 * showing alerts in overlay windows while the main screen is paused. setUp marks the first run
 * done, grants the permission through the Robolectric shadow and turns the overlay preference on
 * before any activity exists. Overlay windows are counted through the shadow of the service's
 * WindowManager.
 */
package com.tallevio.cmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.ui.MainActivity;

/**
 * Jobs 13 and 14: with the overlay allowed, the navigation app at start, and the alerts in
 * overlay windows while the app is in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayJobsTest {
	private Drive drive;

	@Before
	public void setUp() throws Exception {
		drive = new Drive();
		AppHost.firstRunDone();
		ShadowSettings.setCanDrawOverlays(true);
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("enable_overlay", true).commit();
	}

	@After
	public void tearDown() throws Exception {
		drive.close();
	}

	/**
	 * Builds the main activity through create, start and resume with setup(), and stores its
	 * controller in drive so later pause and resume calls act on it. Only then does it start the
	 * service.
	 */
	private MainActivity start() {
		AppHost.serviceNotRunning();
		drive.activity = Robolectric.buildActivity(MainActivity.class).setup();
		drive.startService();
		return drive.activity.get();
	}

	/**
	 * Returns null when no snackbar text view is on screen, so a test can tell no message from an
	 * empty one.
	 */
	private static String snackbar(MainActivity main) {
		View text = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : ((TextView) text).getText().toString();
	}

	/**
	 * Advances the main looper's clock by the given seconds and runs whatever was posted for that
	 * span, so the countdown expires without real waiting.
	 */
	private static void idleFor(int seconds) {
		ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
	}

	@Test
	public void navigationAppIsChosenThenStartedAfterCountdown() throws Exception {
		MainActivity main = start();
		assertEquals(main.getString(R.string.select_nav_app), snackbar(main));
		main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Drive.idle();
		assertEquals("waze", PreferenceManager.getDefaultSharedPreferences(main).getString("startup_nav_app", null));
		assertEquals(main.getString(R.string.starting_nav_app, "Waze"), snackbar(main));

		// Four seconds pass the countdown, after which the next started activity carries the
		// chosen app's URI.
		idleFor(4);
		Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals("waze://", started.getDataString());

		// a later start counts down; cancel stops it
		drive.activity.pause();
		// A new main activity, built after pausing the first, counts down again without asking
		// because the choice is now stored.
		MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
		Drive.idle();
		assertEquals(later.getString(R.string.starting_nav_app, "Waze"), snackbar(later));
		later.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		idleFor(4);
		// After the cancel, the same four seconds pass with no activity started.
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
	}

	@Test
	public void alertsShowInOverlayWindowsInTheBackground() throws Exception {
		MainActivity main = start();
		assertTrue(drive.driveUntilConnected());
		WindowManager windows = (WindowManager) drive.service.get().getSystemService(Context.WINDOW_SERVICE);
		// Counted before pausing, so the later assertions compare against the windows present
		// while the app was in front.
		int before = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size();

		// the app goes to the background
		drive.activity.pause();
		List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
		// Pausing adds exactly four overlay windows; the event overlay is taken to be the last one
		// added.
		assertEquals(before + 4, overlays.size());

		drive.jumpTo(26);
		for (int i = 0; i < 10 && drive.alerts.currentRHW == null; i++) {
			drive.roadside.publish("denm", Drive.message("denm"));
			drive.drive();
		}
		drive.second();
		View event = overlays.get(overlays.size() - 1);
		// The panel is the first child of the overlay root; its visibility, not the window's,
		// tells whether the alert is shown.
		View panel = ((ViewGroup) event).getChildAt(0);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Roadworks", ((TextView) panel.findViewById(R.id.event_text)).getText().toString());
		// A non-zero height shows the window was given room for the visible panel.
		assertTrue(((WindowManager.LayoutParams) event.getLayoutParams()).height != 0);

		// a tap hides it
		panel.performClick();
		drive.second();
		assertEquals(View.INVISIBLE, panel.getVisibility());

		// back in the app, the overlay windows go, a panel switched off meanwhile too
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("enable_ivs", false).commit();
		drive.activity.resume();
		drive.second();
		assertEquals(before, ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size());
	}
}
