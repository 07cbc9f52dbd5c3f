/*
 * Works on the app after a first run with the service started. It covers the settings screen
 * turning panels off, changing the station type and asking for the overlay permission, and
 * deleting the stored identity with and without key store support. It also covers the station type
 * menu changing the published CAM, and exit through the notification and the back key. Settings
 * open in a separate SettingsActivity after pausing the main one, and the main activity is resumed
 * afterwards to see what it rebuilt. Tests that read the client id or CAMs first wait until
 * driveUntilConnected returns true.
 */
package com.tallevio.cmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.ui.MainActivity;
import com.tallevio.cmobile.ui.preferences.SettingsActivity;

/**
 * Jobs 11, 12 and 17: settings, the station type menu, and exit, on the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
	private Drive drive;
	private MainActivity main;
	private MainService service;

	@Before
	public void setUp() throws Exception {
		drive = new Drive();
		main = drive.firstRun();
		service = drive.startService();
	}

	@After
	public void tearDown() throws Exception {
		drive.close();
	}

	/**
	 * Pauses the main activity first, as leaving it would, then runs the settings activity through
	 * setup and returns the preference fragment placed in the content container.
	 */
	private PreferenceFragment openSettings(ActivityController<SettingsActivity> settings) {
		drive.activity.pause();
		return (PreferenceFragment) settings.setup().get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void settingsSwitchesPanelsAndAsksOverlayPermission() throws Exception {
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_event));
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class);
		PreferenceFragment fragment = openSettings(settings);

		((SwitchPreference) fragment.findPreference("enable_rhw")).setChecked(false);
		((SwitchPreference) fragment.findPreference("enable_glosa")).setChecked(false);
		ListPreference stationType = (ListPreference) fragment.findPreference("station_type");
		// The listener is called directly because setting the value in code does not run it; true
		// means the value is accepted, and the icon then matches the truck drawable, compared by
		// intrinsic width.
		assertTrue(stationType.getOnPreferenceChangeListener().onPreferenceChange(stationType, "8"));
		assertEquals(main.getDrawable(R.drawable.ic_truck).getIntrinsicWidth(), stationType.getIcon().getIntrinsicWidth());

		// switching the overlay on without the permission opens the system's overlay settings
		Preference overlay = fragment.findPreference("enable_overlay");
		// False rejects the change, so the switch stays off while the system overlay permission
		// screen is opened for a result.
		assertFalse(overlay.getOnPreferenceChangeListener().onPreferenceChange(overlay, true));
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(settings.get()).getNextStartedActivityForResult().intent.getAction());

		settings.pause();
		drive.activity.resume();
		Drive.idle();
		// After resuming, the two panels switched off are gone and an enabled one is still
		// present.
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_event));
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_glosa));
		assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.fragment_ivi));
	}

	@Test
	public void deleteIdentityRemovesKeyPairAndClientId() throws Exception {
		assertTrue(drive.driveUntilConnected());
		String before = PreferenceManager.getDefaultSharedPreferences(main).getString("clientid", null);
		// The id must exist before the deletion so the later comparison shows a new one was made.
		assertNotNull(before);
		PreferenceFragment fragment = openSettings(Robolectric.buildActivity(SettingsActivity.class));
		Preference clientId = fragment.findPreference("clientid");
		assertEquals(before, clientId.getSummary());

		// Clicking the preference only asks for confirmation; the deletion follows the positive
		// button, and the idle lets posted work finish.
		clientId.getOnPreferenceClickListener().onPreferenceClick(clientId);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Drive.idle();

		KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
		// Loading with null opens the Android key store without a stream, after which the alias
		// must be gone.
		keys.load(null);
		assertFalse(keys.containsAlias("identity"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("clientid"));
		assertNull(clientId.getSummary());

		// the next registration, on entering the region again, makes a new identity
		com.tallevio.cmobile.backend.geomessaging.RegionManager.clearCurrentRegion();
		assertTrue(drive.driveUntil(15, () -> drive.backend.registeredClients().size() == 2));
		String after = PreferenceManager.getDefaultSharedPreferences(main).getString("clientid", null);
		assertEquals(after, drive.backend.registeredClients().get(1));
		assertFalse(before.equals(after));
	}

	@Test
	public void deleteIdentityThatTheKeyStoreRefusesKeepsIt() throws Exception {
		assertTrue(drive.driveUntilConnected());
		String clientId = PreferenceManager.getDefaultSharedPreferences(main).getString("clientid", null);
		PreferenceFragment fragment = openSettings(Robolectric.buildActivity(SettingsActivity.class));
		Preference preference = fragment.findPreference("clientid");
		java.security.Provider keyStore = java.security.Security.getProvider("AndroidKeyStore");
		// Removing the provider makes key store access fail during the deletion; the finally block
		// adds it back so later tests still find it.
		java.security.Security.removeProvider("AndroidKeyStore");
		try {
			preference.getOnPreferenceClickListener().onPreferenceClick(preference);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Drive.idle();
		} finally {
			java.security.Security.addProvider(keyStore);
		}
		// On failure a toast reports the error, and the stored id and the summary stay as they
		// were.
		assertEquals(main.getString(R.string.delete_identity_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(clientId, PreferenceManager.getDefaultSharedPreferences(main).getString("clientid", null));
		assertEquals(clientId, preference.getSummary());
	}

	@Test
	public void stationTypeMenuSetsTypeIconAndCam() throws Exception {
		assertTrue(drive.driveUntilConnected());
		List<String> cams = Collections.synchronizedList(new ArrayList<>());
		// A second MQTT client on the test broker collects CAM payloads from every subtopic; the
		// list is synchronized because the callback runs on the client's own thread.
		MqttClient listener = new MqttClient("tcp://127.0.0.1:" + drive.brokerPort, "listener", new MemoryPersistence());
		listener.connect();
		listener.subscribe(Drive.PREFIX + "/cam/#", (topic, message) -> cams.add(new String(message.getPayload())));

		shadowOf(main).clickMenuItem(R.id.menu_station_type_truck);
		assertEquals("8", PreferenceManager.getDefaultSharedPreferences(main).getString("station_type", null));
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.menu_station_type).getIcon());

		// Cleared after the menu click so only CAMs sent afterwards count; the last one must carry
		// type 8, the value the truck item stores.
		cams.clear();
		drive.driveUntil(8, () -> !cams.isEmpty());
		listener.disconnect();
		assertTrue(cams.toString(), cams.get(cams.size() - 1).contains("\"type\":8"));
	}

	@Test
	public void exitFromNotificationStopsServiceAndBackExits() throws Exception {
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The first notification action is exit; sending its PendingIntent stops MainService.
		notification.actions[0].actionIntent.send();
		Drive.idle();
		assertTrue(shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName().endsWith("MainService"));

		SecurityManager previous = System.getSecurityManager();
		List<Integer> exits = new ArrayList<>();
		// This security manager allows everything except exit: it records the status and throws,
		// so a System.exit during destroy does not end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onBackPressed();
			assertTrue(main.isFinishing());
			try {
				// Destroying the finished activity reaches the exit, whose exception is expected
				// here.
				drive.activity.pause().stop().destroy();
			} catch (SecurityException expected) {
			}
		} finally {
			System.setSecurityManager(previous);
		}
		// Cleared so drive no longer holds the controller of the destroyed activity.
		drive.activity = null;
		// Exactly one exit, with status 0.
		assertEquals(List.of(0), exits);
		assertNotNull(shadowOf(AppHost.app()).getNextStoppedService());
	}
}
