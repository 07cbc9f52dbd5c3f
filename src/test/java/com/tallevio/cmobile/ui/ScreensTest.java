/*
 * Builds the app's screens with Robolectric, one screen per test, and checks their layout and
 * behaviour: the main screen on a first run, the parking screen's list and map, the settings
 * preferences, and the terms dialog. setUp runs before each test and points the servers at a local
 * address and marks the service as not running, so the screens are built without a running
 * service. The terms test calls the dialog twice, because the first accept changes how the next
 * dialog opens.
 */
package com.tallevio.cmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.tallevio.cmobile.AppHost;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.geomessaging.RegionManager;
import com.tallevio.cmobile.ui.parking.ParkingActivity;
import com.tallevio.cmobile.ui.parking.ParkingMapFragment;
import com.tallevio.cmobile.ui.preferences.SettingsActivity;
import com.tallevio.cmobile.ui.preferences.SettingsFragment;
import com.tallevio.cmobile.ui.views.BottomSheetListView;
import com.tallevio.cmobile.ui.views.Speedometer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() {
		AppHost.pointServersAt("http://127.0.0.1:9");
		AppHost.serviceNotRunning();
	}

	@Test
	public void mainScreenOnFirstRunShowsLocationDisclosure() {
		// No first-run flag is set in setUp, so the activity opens on the disclosure.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.disclosure_layout).getVisibility());
		assertEquals(activity.getString(R.string.disclosure_location_title),
				((TextView) activity.findViewById(R.id.disclosure_title)).getText().toString());
		assertTrue(activity.findViewById(R.id.speedometer) instanceof Speedometer);
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.ldm_map_fragment));
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_event));
	}

	@Test
	public void parkingScreenOpensWithListAndMap() {
		RegionManager.loadDefaultTilesUrl(AppHost.app());
		org.robolectric.android.controller.ActivityController<ParkingActivity> screen = Robolectric.buildActivity(ParkingActivity.class).setup();
		ParkingActivity activity = screen.get();

		assertTrue(activity.findViewById(R.id.list) instanceof BottomSheetListView);
		// a longer list, at its top, scrolls down
		BottomSheetListView list = activity.findViewById(R.id.list);
		list.setAdapter(new android.widget.ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, java.util.Collections.nCopies(30, "P")));
		// Exactly 300 px each way; the 30 rows of simple_list_item_1 are taller than that, so the
		// list has content below its bottom edge.
		int size = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		list.measure(size, size);
		// Measured and laid out by hand so the list has a size and rows on screen, which the
		// scroll check needs.
		list.layout(0, 0, 300, 300);
		assertTrue(list.canScrollVertically(list));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.parking_map_fragment) instanceof ParkingMapFragment);
		// No parking has been picked yet, so the panel for a selected parking stays invisible.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.selectedParkingLayout).getVisibility());
		assertNotNull(activity.getSupportActionBar());

		// the map left by hand stays so after a pause
		ParkingMapFragment map = (ParkingMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.parking_map_fragment);
		map.setAutoCenter(false);
		screen.pause().resume();
		assertFalse(map.isAutoCenter());
	}

	@Test
	public void settingsScreenOpensWithItsPreferences() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

		ListPreference stationType = (ListPreference) fragment.findPreference("station_type");
		// The default value, as no station type has been stored in this test's preferences.
		assertEquals("5", stationType.getValue());
		assertNotNull(stationType.getIcon());
		assertNotNull(fragment.findPreference("enable_overlay"));
		assertNotNull(fragment.findPreference("clientid"));
		// the removed entries
		assertNull(fragment.findPreference("category_debug"));
		assertNull(fragment.findPreference("enable_cacc"));
	}

	@Test
	public void termsDialogAcceptStoresAcceptance() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		// The dialog is read back through ShadowDialog, which returns the latest dialog shown.
		SettingsFragment.openTermsAndConditionsDialog(activity, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(R.id.content)).getText().toString().contains("Terms and conditions"));
		Button accept = dialog.findViewById(R.id.positive_button);
		assertEquals(activity.getString(R.string.terms_and_conditions_accept), accept.getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.negative_button).getVisibility());

		// Accepting closes the dialog and writes the acceptance key into the default shared
		// preferences.
		accept.performClick();
		assertFalse(dialog.isShowing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("privacy_policy_20210119"));

		// once accepted, the dialog only closes
		SettingsFragment.openTermsAndConditionsDialog(activity, null);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.terms_and_conditions_close),
				((Button) dialog.findViewById(R.id.positive_button)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.negative_button).getVisibility());
	}
}
