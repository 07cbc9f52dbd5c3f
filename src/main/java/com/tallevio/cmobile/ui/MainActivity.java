/*
 * Hosts the main driving screen: it walks the user through a location disclosure, runtime location
 * permissions, an optional overlay permission and a terms dialog, then loads regions and starts
 * MainService. The permission flow is a re-entrant chain: checkPermissions stops at the first
 * unmet step after opening a system prompt, dialog or disclosure panel, and each of those calls
 * checkPermissions again when it closes, until every step passes and onCreateWithPermissions runs.
 * The permissionAsked map is shared by these callbacks to tell a first request from a repeated
 * refusal. While resumed, the activity observes the service, updates the speedometer and map from
 * LDM updates, rebuilds the map fragment, shows or hides alert fragments according to preferences,
 * and redraws region branding images on region changes.
 */
package com.tallevio.cmobile.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.glosa.Glosa;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.IHostActivity;
import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.backend.geomessaging.RegionManager;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.beans.Region;
import com.tallevio.cmobile.ui.alerts.BaselineFragment;
import com.tallevio.cmobile.ui.alerts.EventFragment;
import com.tallevio.cmobile.ui.alerts.GlosaFragment;
import com.tallevio.cmobile.ui.alerts.IviFragment;
import com.tallevio.cmobile.ui.alerts.ParkingDestinationFragment;
import com.tallevio.cmobile.ui.alerts.SignalViolationFragment;
import com.tallevio.cmobile.ui.map.LdmMapFragment;
import com.tallevio.cmobile.ui.map.MapFragment;
import com.tallevio.cmobile.ui.parking.ParkingActivity;
import com.tallevio.cmobile.ui.preferences.PreferenceUtils;
import com.tallevio.cmobile.ui.preferences.SettingsActivity;
import com.tallevio.cmobile.ui.preferences.SettingsFragment;
import com.tallevio.cmobile.ui.views.Speedometer;
import com.tallevio.cmobile.utils.LogcatLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays three callback roles: service observer (registered in onServiceConnected, removed in
 * onPause), drawer menu listener (set in onCreate), and region change listener (passed to
 * RegionManager.load in onCreateWithPermissions).
 */
public class MainActivity extends IHostActivity implements MainService.IObserver,
    NavigationView.OnNavigationItemSelectedListener,
    RegionManager.RegionChangeListener
{
    /**
     * Tags let onResume check whether each optional fragment is already attached before adding or
     * removing it, and let onPause and onLdmUpdate find the map fragment.
     */
    public static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT";
    public static final String EVENT_FRAGMENT_TAG = "EVENT_FRAGMENT";
    public static final String IVI_FRAGMENT_TAG = "IVI_FRAGMENT";
    public static final String GLOSA_FRAGMENT_TAG = "GLOSA_FRAGMENT";
    public static final String SVW_FRAGMENT_TAG = "SVW_FRAGMENT";
    public static final String CACC_FRAGMENT_TAG = "CACC_FRAGMENT";
    public static final String UPA_FRAGMENT_TAG = "UPA_FRAGMENT";

    private CoordinatorLayout content;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Speedometer speedometer = null;
    private MenuItem stationTypeItem = null;
    private LinearLayout branding = null;

    private RelativeLayout disclosureLayout = null;
    private ImageView disclosureIcon = null;
    private TextView disclosureTitle = null;
    private TextView disclosureContent = null;
    private ImageView disclosureImage = null;
    private Button disclosureYes = null;
    private Button disclosureNo = null;
    private TextView disclosurePrivacyPolicy = null;

    /**
     * Holds permissions that have already gone through a system request or were refused in the
     * rationale dialog. A true entry turns the next refusal of a required permission into the exit
     * dialog and makes step 2 of checkPermissions skip an optional one. onResume removes only the
     * background location entry, so it can be asked again.
     */
    private final Map<String, Boolean> permissionAsked = new HashMap<>();

    /**
     * Set when a drawer item opens another screen, so onResume closes the drawer without animation
     * on return instead of leaving it open.
     */
    private boolean closeDrawerOnResume = false;
    private boolean exited = false;

    // Navigation
    private AlertDialog navigationAppSelectionDialog = null;
    /**
     * Limits the automatic navigation app start to once per activity instance; it is set as soon
     * as the countdown snackbar is shown, even if the user then cancels it.
     */
    private boolean alreadyStartedNavigationApp = false;

    // Disclaimer & permissions
    private static final List<String> REQUIRED_PERMISSIONS;
    /**
     * ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q), so below that the optional list
     * stays empty and step 2 of checkPermissions does nothing.
     */
    private static final List<String> OPTIONAL_PERMISSIONS;
    static {
        REQUIRED_PERMISSIONS = new ArrayList<>();
        REQUIRED_PERMISSIONS.add(Manifest.permission.ACCESS_FINE_LOCATION);
        REQUIRED_PERMISSIONS.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        OPTIONAL_PERMISSIONS = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            OPTIONAL_PERMISSIONS.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
    }
    /**
     * Dialog references let the show methods skip opening a second copy or dismiss the previous
     * one before replacing it.
     */
    private AlertDialog disclaimerDialog = null;
    private AlertDialog permissionDialog = null;
    private AlertDialog permissionDeclinedTooManyTimesDialog = null;
    private boolean disclaimerAccepted = false;
    /**
     * Set to true only in step 3 of checkPermissions when the overlay preference is on and the
     * permission is granted; onCreateWithPermissions reads it to decide whether to start the
     * navigation app.
     */
    private boolean overlayEnabled = false;

    // Tiles download
    private String currentTilesUrl = RegionManager.getTilesUrl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set theme
        setTheme(R.style.AppTheme_NoActionBar);
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views use it. currentTilesUrl was already read by its field initializer before
        // loadDefaultTilesUrl below runs, so the first LDM update may see a different URL and
        // refresh the map once.
        super.onCreate(savedInstanceState);

        // Init log
        LogFactory.setLogClass(LogcatLogger.class.getCanonicalName());

        // Loaded before any map fragment exists, so the map created in onResume can read the
        // default tiles URL.
        RegionManager.loadDefaultTilesUrl(this);

        // Set content
        setContentView(R.layout.activity_main);

        // Get disclosure
        this.disclosureLayout = (RelativeLayout)findViewById(R.id.disclosure_layout);
        // These disclosure views form one panel reused by showDisclosure for both the location and
        // overlay steps; only its texts, images and listeners change.
        this.disclosureIcon = (ImageView)findViewById(R.id.disclosure_icon);
        this.disclosureTitle = (TextView)findViewById(R.id.disclosure_title);
        this.disclosureContent = (TextView)findViewById(R.id.disclosure_content);
        this.disclosureImage = (ImageView)findViewById(R.id.disclosure_image);
        this.disclosurePrivacyPolicy = (TextView)findViewById(R.id.disclosure_privacy_policy);
        // Passing a null dismiss listener means reading the terms from here does not re-enter
        // checkPermissions.
        this.disclosurePrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsFragment.openTermsAndConditionsDialog(MainActivity.this, null);
            }
        });

        // Get yes / no
        this.disclosureYes = (Button)findViewById(R.id.disclosure_button_yes);
        // Initial listeners only: showDisclosure replaces both of them each time it fills the
        // panel.
        this.disclosureYes.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { checkPermissions();}; });
        this.disclosureNo = (Button)findViewById(R.id.disclosure_button_no);
        this.disclosureNo.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { exitWithPermissionIssue(); }; });


        // Get main content
        content = (CoordinatorLayout)findViewById(R.id.content);


        // Set the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Set the drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawer_layout);
        // syncState aligns the toolbar hamburger icon with the drawer's current open or closed
        // state; without it the icon may not match after creation.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView)findViewById(R.id.activity_main_nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        speedometer = (Speedometer)findViewById(R.id.speedometer);

        branding = (LinearLayout)findViewById(R.id.branding);

        // Permanent fragments
        ApplicationStatusFragment statusFragment = ApplicationStatusFragment.createInstance(R.anim.application_status_slide_in, R.anim.application_status_slide_out);
        BaselineFragment baselineFragment = BaselineFragment.createInstance(R.anim.baseline_slide_in, R.anim.baseline_slide_out);

        // The status and baseline fragments are added once here and never removed, unlike the
        // optional alert fragments that onResume adds or removes.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_status, statusFragment).replace(R.id.fragment_baseline, baselineFragment).commit();

        // Always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set app version
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("app_version", "3.3.6").apply();

        // Example: fine location granted, Android 10, background location refused and overlay
        // preference on gives true && (false || false), so the disclosure panel is shown; with the
        // overlay preference off the same case skips the panel and goes straight to
        // checkPermissions.
        if (isGranted(Manifest.permission.ACCESS_FINE_LOCATION) && (isBackgroundLocationEnabled() || !PreferenceUtils.getBoolean(this, PreferenceUtils.ENABLE_OVERLAY)))
            // Location is granted and background location is available or not needed by the overlay => check permissions directly
            checkPermissions();
        else
            // User has never been asked for location or background location and needs to enable it
            showLocationDisclosure();
    }

    /**
     * Runs each time checkPermissions passes all four steps, so it can run more than once per
     * instance; clearing regions first keeps a repeated load from stacking on the previous one.
     */
    private void onCreateWithPermissions() {
        // User has allowed location access => service in foreground
        RegionManager.clearRegions();
        RegionManager.load(MainActivity.this, this);
        Intent intent = new Intent(this, MainService.class);
        // From Android 8 (O) a service started while the app may go to the background must be
        // started as a foreground service; older versions use plain startService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(intent);
        else startForegroundService(intent);

        // The navigation app starts automatically only when no permission prompt or refusal was
        // recorded in this instance, so it does not open on top of a permission flow the user just
        // went through.
        if (overlayEnabled && permissionAsked.isEmpty()) startNavigationApp();
    }

    /**
     * Only stops MainService; the caller is responsible for finishing the activity, as
     * onBackPressed does through super.onBackPressed.
     */
    public void exit() {
        LogFactory.getLog().log("MainActivity exit() called");
        exited = true;

        // Kill service
        stopService(new Intent(this, MainService.class));

        LogFactory.getLog().log("MainActivity exit() terminated");
    }

    @Override
    public void onServiceConnected(MainService service) {
        // Registering here lets onLdmUpdate and onApplicationStateChange receive service updates
        // until onPause removes the observer.
        service.addObserver(this);
    }

    @Override
    public void onServiceDisconnected() {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogFactory.getLog().log("MainActivity onDestroy() called");

        // Ends the whole process once the activity is destroyed, after super.onDestroy has run, so
        // nothing kept in static fields outlives this screen.
        System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The false argument closes the drawer without animation so the user returns to a closed
        // drawer rather than watching it slide shut.
        if (closeDrawerOnResume)
            drawerLayout.closeDrawer(Gravity.START, false);

        closeDrawerOnResume = false;

        // stationTypeItem stays null until onCreateOptionsMenu runs, so the icon refresh is
        // skipped on the first resume before the menu exists.
        if (stationTypeItem != null)
            setStationTypeIcon(PreferenceUtils.getStationType(MainActivity.this));

        // The user can revoke the overlay permission from system settings while away; the stored
        // preference is switched off so the rest of the code does not assume an overlay.
        if (PreferenceUtils.getBoolean(MainActivity.this, PreferenceUtils.ENABLE_OVERLAY, false) && !canDrawOverlays()) {
            LogFactory.getLog().log("Disabling overlay (user enabled it but removed the permission manually)");
            // Overlay is still set to "on" but permission has been revoked => set it to "off"
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean(PreferenceUtils.ENABLE_OVERLAY, false).apply();
        }

        // Background location permission has been revoked, re-ask it
        if (PreferenceUtils.getBoolean(MainActivity.this, PreferenceUtils.ENABLE_OVERLAY, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Clearing the asked flag makes step 2 of checkPermissions request background location
            // again instead of skipping it as already refused.
            permissionAsked.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            checkPermissions();
        }

        // All fragment changes go into one transaction; the map is always replaced with a new
        // LdmMapFragment because onPause removes it. commitAllowingStateLoss is used so the commit
        // does not throw if state was already saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Re-create map
        transaction.replace(R.id.ldm_map_fragment, new LdmMapFragment(), MAP_FRAGMENT_TAG);

        // Load RHW Fragment if needed
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(EVENT_FRAGMENT_TAG);
        boolean isRhwEnabled = PreferenceUtils.getBoolean(this, "enable_rhw");
        // Each feature block follows the same rule: enabled and absent means add, disabled and
        // present means remove, otherwise leave it. Example: turning enable_glosa off in settings
        // removes the GLOSA fragment on return; turning it back on adds a fresh one.
        if (fragment == null && isRhwEnabled) {
            transaction.replace(R.id.fragment_event, EventFragment.createInstance(R.anim.event_slide_in, R.anim.event_slide_out), EVENT_FRAGMENT_TAG);
        }
        else if (fragment != null && !isRhwEnabled) {
            transaction.remove(fragment);
        }

        // Load IVI Fragment if needed
        fragment = getSupportFragmentManager().findFragmentByTag(IVI_FRAGMENT_TAG);
        boolean isIviEnabled = PreferenceUtils.getBoolean(this, "enable_ivs");
        if (fragment == null && isIviEnabled) {
            transaction.replace(R.id.fragment_ivi, IviFragment.createInstance(R.anim.ivi_slide_in, R.anim.ivi_slide_out), IVI_FRAGMENT_TAG);
        }
        else if (fragment != null && !isIviEnabled) {
            transaction.remove(fragment);
        }

        // Load GLOSA Fragment if needed
        fragment = getSupportFragmentManager().findFragmentByTag(GLOSA_FRAGMENT_TAG);
        boolean isGlosaEnabled = PreferenceUtils.getBoolean(this, "enable_glosa");
        if (fragment == null && isGlosaEnabled) {
            transaction.replace(R.id.fragment_glosa, GlosaFragment.createInstance(R.anim.glosa_slide_in, R.anim.glosa_slide_out), GLOSA_FRAGMENT_TAG);
        }
        else if (fragment != null && !isGlosaEnabled) {
            transaction.remove(fragment);
        }

        // Load SVW Fragment if needed
        fragment = getSupportFragmentManager().findFragmentByTag(SVW_FRAGMENT_TAG);
        boolean isSvwEnabled = PreferenceUtils.getBoolean(this, "enable_svw");
        if (fragment == null && isSvwEnabled) {
            transaction.replace(R.id.fragment_svw, SignalViolationFragment.createInstance(R.anim.svw_slide_in, R.anim.svw_slide_out), SVW_FRAGMENT_TAG);
        }
        else if (fragment != null && !isSvwEnabled) {
            transaction.remove(fragment);
        }

        // Load UPA Fragment if needed
        fragment = getSupportFragmentManager().findFragmentByTag(UPA_FRAGMENT_TAG);
        boolean isUpaEnabled = PreferenceUtils.getBoolean(this, "enable_upa");
        if (fragment == null && isUpaEnabled) {
            transaction.replace(R.id.fragment_upa, ParkingDestinationFragment.createInstance(R.anim.glosa_slide_in, R.anim.glosa_slide_out), UPA_FRAGMENT_TAG);
        }
        else if (fragment != null && !isUpaEnabled) {
            transaction.remove(fragment);
        }

        // Commit transaction
        transaction.commitAllowingStateLoss();

        exited = false;
    }

    /**
     * The observer is removed before super.onPause so no LDM update reaches views while paused;
     * the map fragment is removed so onResume always builds a new one.
     */
    @Override
    protected void onPause() {
        // Unregister service
        if (this.service != null) this.service.removeObserver(this);

        // Destroy the map fragment so that it is re-created on resume
        FragmentManager manager = getSupportFragmentManager();
        Fragment mapFragment = manager.findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mapFragment != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(mapFragment);
            transaction.commit();
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open drawer; a back press with the drawer closed
        // stops the service and then lets the default handling finish the activity.
        if(this.drawerLayout.isDrawerOpen(Gravity.START)) this.drawerLayout.closeDrawer(Gravity.START);
        else {
            exit();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        closeDrawerOnResume = true;
        // Both items open another activity; ids not listed here are ignored, and returning true
        // still marks the item as handled.
        switch (item.getItemId()) {
            case R.id.navigation_parking:
                onParkingsButtonClicked();
                break;
            case R.id.navigation_settings:
                onSettingsButtonClicked();
                break;
        }

        return true;
    }

    @Override
    public void onApplicationStateChange(ApplicationState state) {}

    @Override
    public void onLdmUpdate(final Ldm ldm, Alerts alerts) {
        // Speed stays null when there is no LDM or no local station yet, and the speedometer
        // receives that null together with the UNAVALIABLE advice.
        Double speed = null;
        if (ldm != null)
            if (ldm.getLocalStation() != null)
                speed = ldm.getLocalStation().getSpeed();

        // Speedometer update
        speedometer.setSpeed(speed, Glosa.ADVICE.UNAVALIABLE);

        // Check tiles url
        final String tilesUrl = RegionManager.getTilesUrl();
        // The tiles URL can change when RegionManager switches region; comparing with the last
        // applied URL refreshes the map only on a real change.
        if (!currentTilesUrl.equals(tilesUrl)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager manager = MainActivity.this.getSupportFragmentManager();
                    // The fragment under MAP_FRAGMENT_TAG must be a MapFragment for this cast to
                    // succeed; it is null while the activity is paused.
                    MapFragment mapFragment = (MapFragment) manager.findFragmentByTag(MAP_FRAGMENT_TAG);
                    if (mapFragment != null) {
                        LogFactory.getLog().log("Setting up map");
                        mapFragment.forceMapUpdate();
                        // The new URL is recorded only after a refresh, so if the map was absent
                        // the next LDM update will try again.
                        currentTilesUrl = tilesUrl;
                    }
                }
            });
        }
    }

    /**
     * The overlay is turned off before leaving for settings or parking, as in the other places
     * that hand the screen to another view.
     */
    public void onSettingsButtonClicked()
    {
        // Disable overlay
        forceOverlayOff();

        // Start settings
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void onParkingsButtonClicked()
    {
        // Disable overlay
        forceOverlayOff();

        // Start parkings
        Intent intent = new Intent(this, ParkingActivity.class);
        startActivity(intent);
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);

        // Handle station type
        this.stationTypeItem = menu.findItem(R.id.menu_station_type);
        setStationTypeIcon(PreferenceUtils.getStationType(this));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Only the three station type items are handled here; every id, including these, is also
        // passed to super.
        if (id == R.id.menu_station_type_car) setStationTypePreference(EtsiTypes.StationType.passengerCar);
        else if (id == R.id.menu_station_type_bike) setStationTypePreference(EtsiTypes.StationType.cyclist);
        else if (id == R.id.menu_station_type_truck) setStationTypePreference(EtsiTypes.StationType.heavyTruck);

        return super.onOptionsItemSelected(item);
    }

    private void setStationTypePreference(EtsiTypes.StationType stationType) {
        // The type is stored as its numeric value in string form, e.g. the cyclist value written
        // as its decimal digits, under station_type.
        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("station_type", String.valueOf(stationType.getValue())).apply();
        setStationTypeIcon(stationType);
    }

    private void setStationTypeIcon(EtsiTypes.StationType stationType) {
        // mutate gives this icon its own drawable state, so the white tint does not spread to
        // other users of the same drawable resource.
        Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(this, PreferenceUtils.getStationTypeDrawable(stationType))).mutate();
        DrawableCompat.setTint(icon, Color.WHITE);
        stationTypeItem.setIcon(icon);
    }

    /*
    * Display a dialog to force user to choose a navigation app
    * */
    private void showNavigationAppSelector() {
        // Prevents stacking a second selector while one is open; the field is reset to null once
        // the user picks an entry.
        if (navigationAppSelectionDialog != null) return;

        // Disable overlay
        forceOverlayOff();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The two arrays are parallel: the user sees entries[which] and the matching values[which]
        // is stored, so both resources must keep the same order and length.
        final String[] values = this.getResources().getStringArray(R.array.pref_navigation_app_entries);
        final String[] keys = this.getResources().getStringArray(R.array.pref_navigation_app_values);
        builder.setItems(values, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = keys[which];
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putString("startup_nav_app", value).apply();
                navigationAppSelectionDialog.dismiss();
                navigationAppSelectionDialog = null;
            }
        });
        // Dismissing the selector, which happens after a choice, calls startNavigationApp again;
        // the preference is then present so it takes the start branch.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                startNavigationApp();
            }
        });
        builder.setTitle(R.string.navigation_app_choose);
        // Not cancelable, so the dialog can only be closed by picking an app.
        builder.setCancelable(false);

        this.navigationAppSelectionDialog = builder.create();
        this.navigationAppSelectionDialog.show();
    }

    /**
     * Display the full screen disclaimer dialog
     * */
    private void showDisclaimer() {
        // Shown at most once per activity instance while the dialog reference is set; acceptance
        // dismisses it and the dismiss listener re-runs checkPermissions.
        if (disclaimerDialog != null) return;

        // Disable overlay
        forceOverlayOff();

        // The full-screen light theme makes the disclaimer cover the whole screen instead of a
        // regular dialog window.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.disclaimer, null);

        TextView content = (TextView)view.findViewById(R.id.disclaimer_content);
        content.setText(Html.fromHtml(getString(R.string.disclaimer_content)));

        Button accept = (Button)view.findViewById(R.id.disclaimer_accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disclaimerAccepted = true;
                disclaimerDialog.dismiss();
            }
        });

        builder.setView(view);
        builder.setCancelable(false);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                checkPermissions();
            }
        });

        disclaimerDialog = builder.create();
        disclaimerDialog.show();
    }

    private void startNavigationApp() {
        // Three cases: no navigation app chosen yet shows a snackbar offering the selector; chosen
        // and not yet started this instance with the overlay preference on tries to start it;
        // otherwise nothing happens.
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("startup_nav_app")) {
            // Ask user to set up navigation app
            LogFactory.getLog().log("Preference not present");
            // Anchored to the disclosure panel view so the snackbar can find a parent to attach
            // to.
            Snackbar snackbar = Snackbar.make(this.disclosureLayout, getString(R.string.select_nav_app), Snackbar.LENGTH_LONG);
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {}

                @Override
                public void onShown(Snackbar snackbar) {}
            });
            snackbar.setAction(R.string.select, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNavigationAppSelector();
                }
            });
            snackbar.show();
        }
        else if (!alreadyStartedNavigationApp){
            if (PreferenceUtils.getBoolean(this, PreferenceUtils.ENABLE_OVERLAY)) {
                final String nav_app = PreferenceManager.getDefaultSharedPreferences(this).getString("startup_nav_app", "ctd");

                String nav_app_title = null;
                // Only the two recognised keys get a display title; any other stored value,
                // including the default read above, leaves the title null and nothing is started.
                if ("maps".equals(nav_app))
                    nav_app_title = "Google Maps";
                else if ("waze".equals(nav_app))
                    nav_app_title = "Waze";

                if (nav_app_title != null) {
                    alreadyStartedNavigationApp = true;

                    Snackbar snackbar = Snackbar.make(this.content, getString(R.string.starting_nav_app, nav_app_title), Snackbar.LENGTH_LONG);
                    snackbar.addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            // The app starts only when the snackbar times out; tapping the cancel
                            // action dismisses it with a different event, so the empty click
                            // handler is enough to cancel. Nothing starts either if the service is
                            // not connected yet.
                            if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT && MainActivity.this.service != null)
                                MainActivity.this.service.startNavApplication(nav_app);
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {}
                    });
                    snackbar.setAction(R.string.cancel_nav_app_start, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { }
                    });
                    snackbar.show();
                }
            }
            else {
                LogFactory.getLog().log("Overlay is disabled, not starting app");
            }
        }
    }

    @Override
    public void onRegionChanged(Region region) {
        LogFactory.getLog().log("onRegionChanged");
        // Images are decoded on the calling thread and only the finished bitmaps are handed to the
        // UI thread, which is the only thread allowed to touch the branding views.
        final List<Bitmap> bitmaps = new ArrayList<>();
        if (region != null && region.getBrandings() != null) {
            LogFactory.getLog().log("Added bitmap");
            for (Region.Branding branding : region.getBrandings()) {
                LogFactory.getLog().log("Added bitmap");
                // Only brandings whose type is exactly Base64 with a non-null value are decoded;
                // other types are ignored.
                if ("Base64".equals(branding.getType()) && branding.getValue() != null) {
                    try {
                        byte[] decodedString = Base64.decode(branding.getValue(), Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        LogFactory.getLog().log("Added bitmap");
                        bitmaps.add(decodedByte);
                    }
                    catch (Exception ex) {
                        LogFactory.getLog().error("Cannot display branding image");
                    }
                }
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Old images are removed first, so a null region or one without brandings leaves
                // the branding bar empty.
                branding.removeAllViews();
                for (Bitmap bitmap : bitmaps) {
                    ImageView imageView = new ImageView(MainActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setImageBitmap(bitmap);
                    // Zero width with weight 1 splits the row equally, e.g. three images each get
                    // a third of the width; the 8 margins are in pixels.
                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    linearLayoutParams.bottomMargin = 8;
                    linearLayoutParams.topMargin = 8;
                    linearLayoutParams.leftMargin = 8;
                    linearLayoutParams.rightMargin = 8;
                    branding.addView(imageView, linearLayoutParams);
                }
            }
        });
    }

    // Permission system
    private final ActivityResultLauncher<String[]> permissionRequest = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String,Boolean>>() {
                // Registered as a field initializer because registerForActivityResult must be
                // called before the activity is started. Each returned permission is marked as
                // asked whether granted or denied, then the chain restarts.
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    for (Map.Entry<String,Boolean> permission : result.entrySet()) {
                        permissionAsked.put(permission.getKey(), true);

                        if (permission.getValue())
                            LogFactory.getLog().log("Permission has been accepted : " + permission.getKey());
                        else
                            LogFactory.getLog().log("Permission has been denied : " + permission.getKey());
                    }

                    // Example: the user denies fine location once, so it is marked asked; the
                    // re-run sees it not granted and, if the system allows a rationale, shows the
                    // rationale dialog, otherwise the exit dialog.
                    checkPermissions();
                }
            });

    // Overlay
    private final ActivityResultLauncher<Intent> overlayRequestLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                // This local shadows the overlayEnabled field, so returning from overlay settings
                // only updates the preference; the field is set later by step 3 of
                // checkPermissions.
                boolean overlayEnabled = MainActivity.this.canDrawOverlays();
                preferences.edit().putBoolean(PreferenceUtils.ENABLE_OVERLAY, overlayEnabled).apply();

                checkPermissions();
            }
        });

    /**
     * Every path that stops early has opened a dialog, panel or system screen whose close calls
     * this method again, so the chain continues from the first step each time. All granted checks
     * are repeated on every pass, which keeps it correct after any permission change.
     */
    private void checkPermissions() {
        // 1 - Check required location permissions
        for (String permission : REQUIRED_PERMISSIONS)
            if (!askPermissionIfNotAllowed(permission))
                return;

        // 2 - Check optional permissions if not asked yet
        for (String permission : OPTIONAL_PERMISSIONS) {
            // An optional permission refused once is only logged and the flow goes on without it.
            if (permissionAlreadyAsked(permission))
                LogFactory.getLog().log("Optional permission is not granted : " + permission);
            else if (!askPermissionIfNotAllowed(permission))
                return;
        }

        // 3 - Check overlay permission
        if (isBackgroundLocationEnabled()) {
            // Step 3 runs only when background location is available, since the overlay needs it.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A stored preference means the user already decided; no stored preference means the
            // first run, where the overlay is offered by default.
            if (preferences.contains(PreferenceUtils.ENABLE_OVERLAY)) {
                boolean enableOverlay = PreferenceUtils.getBoolean(MainActivity.this, PreferenceUtils.ENABLE_OVERLAY);
                if (enableOverlay) {
                    if (!canDrawOverlays()) {
                        LogFactory.getLog().log("Re-asking overlay permission (user enabled it but removed the permission manually)");

                        // Re-ask overlay permission
                        showOverlayDisclosure();
                        return;
                    }
                    else {
                        LogFactory.getLog().log("User wants overlay and permission is granted");
                        // Only this branch sets the field that lets onCreateWithPermissions start
                        // the navigation app.
                        overlayEnabled = true;
                    }
                }
                else {
                    LogFactory.getLog().log("User doesn't want overlay, skip permission check");
                }
            }
            else {
                // First run without overlay permission shows the overlay disclosure; its yes and
                // no buttons both lead back here with the preference stored.
                if (!canDrawOverlays()) {
                    showOverlayDisclosure();
                    return;
                }
                else {
                    // The permission was already granted on first run, so the overlay is switched
                    // on without asking.
                    preferences.edit().putBoolean(PreferenceUtils.ENABLE_OVERLAY, true).apply();
                }
            }
        }
        else {
            // Disable overlay in settings regardless of what it was set, since background location is required to use it
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PreferenceUtils.ENABLE_OVERLAY, false).apply();
        }

        // 4 - Check terms & conditions
        this.disclosureLayout.setVisibility(View.GONE);

        // The terms are treated as accepted once this preference key exists; the location
        // disclosure's yes button writes it.
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("privacy_policy_20210119")) {
            LogFactory.getLog().log("Terms and conditions not accepted");
            SettingsFragment.openTermsAndConditionsDialog(MainActivity.this, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    checkPermissions();
                }
            });
            return;
        }

        // Reached only when location is granted, overlay is settled and the terms are accepted.
        onCreateWithPermissions();
    }

    /**
     * Returns true only when the permission is granted; in every other case it has opened a
     * rationale dialog, exit dialog or system request and returns false so the caller stops. The
     * rationale check comes before the asked check, so a denial the system still allows to explain
     * gets the rationale rather than the exit dialog.
     */
    private boolean askPermissionIfNotAllowed(String permission) {
        if (isGranted(permission)) {
            LogFactory.getLog().log("Permission is granted : " + permission);
            return true;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            LogFactory.getLog().log("Permission needs rationale check : " + permission);
            showPermissionRationale(permission);
        }
        else if (permissionAlreadyAsked(permission)) {
            LogFactory.getLog().log("Permission already denied : " + permission);
            showPermissionDeclinedTooManyTimesDialog();
        }
        else {
            LogFactory.getLog().log("Permission is missing : " + permission);
            // Sends the request through the launcher; its callback marks the permission as asked
            // and restarts checkPermissions.
            permissionRequest.launch(new String[] {permission});
        }

        return false;
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }


    private boolean isBackgroundLocationEnabled() {
        // Below Android 10 (Q) there is no separate background location permission, so it is
        // treated as available.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void exitWithPermissionIssue() {
        // Finishing leads to onDestroy, which ends the process.
        finish();
    }

    private boolean permissionAlreadyAsked(String permission) {
        Boolean asked = this.permissionAsked.get(permission);
        // A missing entry counts as not asked, so a null never reaches the unboxing.
        return asked != null && asked;
    }

    private void showPermissionDeclinedTooManyTimesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_declined_too_many_times_title);
        builder.setMessage(Html.fromHtml(getString(R.string.permission_declined_too_many_times_content)));

        builder.setNeutralButton(R.string.permission_declined_too_many_times_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitWithPermissionIssue();
            }
        });
        builder.setCancelable(false);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                exitWithPermissionIssue();
            }
        });

        // Dismissing an older copy runs its dismiss listener, which also finishes the activity.
        if (this.permissionDeclinedTooManyTimesDialog != null) this.permissionDeclinedTooManyTimesDialog.dismiss();
        this.permissionDeclinedTooManyTimesDialog = builder.create();
        this.permissionDeclinedTooManyTimesDialog.show();
    }

    /**
     * The location panel has no No button (resource 0) and shows the privacy policy link, so the
     * user can only continue.
     */
    private void showLocationDisclosure() {
        showDisclosure(
                R.drawable.disclosure_location_icon,
                R.string.disclosure_location_title,
                R.string.disclosure_location_content,
                R.drawable.disclosure_location_image,
                R.string.disclosure_location_yes,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Privacy policy accepted, don't display it anymore
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("privacy_policy_20210119", true).commit();

                        // commit writes the terms key synchronously before checkPermissions reads
                        // it in step 4.
                        checkPermissions();
                    }
                },
                0,
                null,
                true
        );
    }

    private void showOverlayDisclosure() {
        showDisclosure(
                R.drawable.disclosure_overlay_icon,
                R.string.disclosure_overlay_title,
                R.string.disclosure_overlay_content,
                R.drawable.disclosure_overlay_image,
                R.string.disclosure_overlay_yes,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the system overlay settings page for this package; the launcher
                        // callback stores the resulting permission state and restarts the chain.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        overlayRequestLauncher.launch(intent);
                    }
                },
                R.string.disclosure_overlay_no,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Storing false makes step 3 skip the overlay on the re-run instead of
                        // showing this panel again.
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean(PreferenceUtils.ENABLE_OVERLAY, false).commit();
                        checkPermissions();
                    }
                },
                false
        );
    }

    /**
     * A buttonNoRes of 0 hides the No button and leaves its old text, while buttonNoListener is
     * set as given, even when null.
     */
    private void showDisclosure(int iconRes, int titleRes, int contentRes, int imageRes, int buttonYesRes, View.OnClickListener buttonYesListener, int buttonNoRes, View.OnClickListener buttonNoListener, boolean displayPrivacyPolicy) {
        this.disclosureIcon.setImageResource(iconRes);
        this.disclosureTitle.setText(titleRes);
        this.disclosureContent.setText(contentRes);
        this.disclosureImage.setImageResource(imageRes);

        this.disclosureYes.setText(buttonYesRes);
        this.disclosureYes.setOnClickListener(buttonYesListener);
        this.disclosurePrivacyPolicy.setVisibility(displayPrivacyPolicy ? View.VISIBLE : View.GONE);

        if (buttonNoRes != 0) this.disclosureNo.setText(buttonNoRes);
        this.disclosureNo.setOnClickListener(buttonNoListener);
        this.disclosureNo.setVisibility(buttonNoRes != 0 ? View.VISIBLE : View.GONE);

        this.disclosureLayout.setVisibility(View.VISIBLE);
    }

    /**
     * String resources are looked up by name, built from the permission string plus .title,
     * .content, .yes or .no, so each permission passed here needs all four resources.
     */
    private void showPermissionRationale(final String permission) {
        forceOverlayOff();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getIdentifier(permission + ".title", "string", getPackageName()));
        builder.setMessage(Html.fromHtml(getResources().getString(getResources().getIdentifier(permission + ".content", "string", getPackageName()))));
        builder.setPositiveButton(getResources().getIdentifier(permission + ".yes", "string", getPackageName()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                permissionRequest.launch(new String[]{permission});
            }
        });
        builder.setNegativeButton(getResources().getIdentifier(permission + ".no", "string", getPackageName()), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Refusing a required permission finishes the activity; refusing an optional one
                // marks it asked so step 2 skips it on the re-run.
                if (REQUIRED_PERMISSIONS.contains(permission)) {
                    exitWithPermissionIssue();
                }
                else {
                    permissionAsked.put(permission, true);
                    checkPermissions();
                }
            }
        });
        builder.setCancelable(false);

        if (permissionDialog != null) permissionDialog.dismiss();
        permissionDialog = builder.create();
        permissionDialog.show();
    }
}
