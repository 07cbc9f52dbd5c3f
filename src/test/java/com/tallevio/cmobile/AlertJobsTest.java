/*
 * Drives the app along the demo route against a local broker and roadside sender, and checks that
 * each alert type reaches its panel and plays its sound. Each test jumps to a fix of the route,
 * republishes roadside messages every second until the service's alert field is set, idles the
 * main looper so the views catch up, then inspects the panel's visibility and texts and the
 * SoundPool shadow.
 */
package com.tallevio.cmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.normetec.its.common.ldm.LdmLane;
import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.ui.MainActivity;

/**
 * Jobs 5 to 8 and 15: a message published by the roadside sender, the alert panel showing it, and
 * its sound.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the countdown's size is measured with real fonts
public class AlertJobsTest {
	private Drive drive;
	private MainActivity main;
	private MainService service;

	@Before
	public void setUp() throws Exception {
		// A fresh drive per test: first run with permissions, the service started and bound, then
		// driving until connected to the broker, for at most 15 s.
		drive = new Drive();
		main = drive.firstRun();
		service = drive.startService();
		drive.driveUntilConnected();
	}

	@After
	public void tearDown() throws Exception {
		drive.close();
	}

	/** Drives on, the roadside sender repeating its messages each second, until the condition holds. */
	private boolean driveWith(int seconds, BooleanSupplier condition, String... messages) throws Exception {
		// The condition is checked before each second, so one that already holds publishes
		// nothing.
		for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
			for (String m : messages)
				drive.roadside.publish(m.startsWith("spat") ? "spat" : m, Drive.message(m));
			drive.drive();
		}
		return condition.getAsBoolean();
	}

	private View panel(int container) {
		return main.getSupportFragmentManager().findFragmentById(container).getView();
	}

	private boolean played(int sound) throws Exception {
		// The sound manager's private pool field is read by reflection so that Robolectric's
		// shadow can tell whether a raw resource was played.
		Field pool = service.getSoundManager().getClass().getDeclaredField("pool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(service.getSoundManager())).wasResourcePlayed(sound);
	}

	/** The red light's countdown: digits, sized to show within the light. */
	private void assertCountdownInsideLight() {
		TextView countdown = panel(R.id.fragment_glosa).findViewById(R.id.time_to_change);
		assertTrue(countdown.getText().toString().matches("\\d+"));
		float textWidth = countdown.getPaint().measureText(countdown.getText().toString());
		assertTrue(textWidth > 0 && textWidth < countdown.getWidth());
	}

	@Test
	public void hazardAheadShowsItsPanelUntilCancelled() throws Exception {
		drive.jumpTo(26);
		assertTrue(driveWith(10, () -> drive.alerts.currentRHW != null, "denm"));
		// Lets the main looper deliver the update to the fragments before their views are read.
		Drive.idle();
		View panel = panel(R.id.fragment_event);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Roadworks", ((TextView) panel.findViewById(R.id.event_text)).getText().toString());
		assertTrue(((TextView) panel.findViewById(R.id.event_distance)).getText().toString().matches("at \\d+ m"));
		assertTrue(played(R.raw.sound_rhw));

		// After the cancel, driveUntil publishes nothing, so the hazard is not sent again;
		// second() then gives the panel time to hide.
		drive.roadside.cancel("denm", Drive.message("denm"));
		assertTrue(drive.driveUntil(5, () -> drive.alerts.currentRHW == null));
		drive.second();
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void iviInItsZoneShowsRotatingScreens() throws Exception {
		drive.jumpTo(31);
		assertTrue(driveWith(10, () -> drive.alerts.currentIVS != null, "ivi"));
		Set<String> screens = new HashSet<>();
		// The condition always returns false, so all 7 seconds are driven and each screen shown is
		// recorded; equality with text and sign means no second went without an IVI.
		driveWith(7, () -> {
			screens.add(drive.alerts.currentIVS == null ? "none" : drive.alerts.currentIVS.mainText != null ? "text" : "sign");
			return false;
		}, "ivi");
		assertEquals(Set.of("text", "sign"), screens);
		assertEquals(View.VISIBLE, panel(R.id.fragment_ivi).getVisibility());
		assertTrue(played(R.raw.sound_ivs));
	}

	@Test
	public void glosaShowsAdviceAndLightsThenNoSpat() throws Exception {
		drive.jumpTo(57);
		assertTrue(driveWith(10, () -> drive.alerts.currentGLOSA != null, "map", "spat-green"));
		Drive.idle();
		View panel = panel(R.id.fragment_glosa);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(1, ((ViewGroup) panel.findViewById(R.id.traffic_lights)).getChildCount());
		assertTrue(played(R.raw.sound_glosa_in));

		// the SPaT stops
		assertTrue(driveWith(10, () -> drive.state.glosa == ApplicationState.Glosa.NO_SPAT, "map"));
		Drive.idle();
		ViewGroup lines = main.findViewById(R.id.status_lines_container);
		assertEquals(main.getString(R.string.Glosa_NO_SPAT), ((TextView) lines.getChildAt(0).findViewById(R.id.status_title)).getText().toString());
		assertTrue(played(R.raw.sound_glosa_out));

		// a red light: its countdown shows inside the light
		assertTrue(driveWith(10, () -> drive.alerts.currentGLOSA != null && drive.alerts.currentGLOSA.get(0).state == LdmLane.SIGNAL_STATE.RED, "map", "spat-red"));
		Drive.idle();
		assertCountdownInsideLight();
	}

	@Test
	public void redLightTooCloseToStopWarns() throws Exception {
		drive.jumpTo(70);
		assertTrue(driveWith(10, () -> drive.alerts.currentSVW != null, "map", "spat-red"));
		Drive.idle();
		assertTrue(drive.alerts.currentSVW.distanceToRedLight > 5 && drive.alerts.currentSVW.distanceToRedLight < 26.4);
		assertEquals(View.VISIBLE, panel(R.id.fragment_svw).getVisibility());
		assertTrue(played(R.raw.sound_rlvw));
		// the light first seen at red: its countdown shows inside the light
		assertCountdownInsideLight();
	}
}
