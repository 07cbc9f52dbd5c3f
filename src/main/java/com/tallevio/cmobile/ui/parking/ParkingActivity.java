/*
 * Runs the parking screen, made of a map fragment, a bottom-sheet list of parkings and a panel for
 * the chosen parking. A tap in the list or on a map marker leads to onParkingSelected, which tells
 * the service's parking manager and the map fragment, then slides the panel in or out. The field
 * selected holds the current choice, so a second tap on the same parking clears it. The parking
 * search starts when the service connects and stops in onPause. The map fragment sends each new
 * parking list back through onParkingListUpdated, which refreshes the adapter on the UI thread.
 */
package com.tallevio.cmobile.ui.parking;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.poi.LdmParkingPoi;
import com.normetec.its.common.logs.LogFactory;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.IHostActivity;
import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.backend.ldmprovider.ParkingManager;
import com.tallevio.cmobile.ui.preferences.PreferenceUtils;
import com.tallevio.cmobile.ui.views.BottomSheetListView;

import java.util.List;

public class ParkingActivity extends IHostActivity {

    /**
     * Bottom sheet that holds the list. Back and list taps collapse it when it is expanded.
     */
    private BottomSheetBehavior behavior;
    private BottomSheetListView list;
    private ParkingAdapter adapter;

    private ParkingMapFragment mapFragment;
    /**
     * The parking currently shown in the panel, or null. onParkingSelected compares it by
     * reference and replaces it at the end of each call.
     */
    private LdmParkingPoi selected;
    private ViewGroup selectedParkingLayout;
    private TextView selectedParkingName;
    private TextView selectedParkingOccupancy;

    /**
     * Slide animations for selectedParkingLayout. Their listeners set its visibility, so the panel
     * is visible only from the start of a slide-in until the end of a slide-out.
     */
    private AnimationSet containerIn;
    private AnimationSet containerOut;
    private ViewGroup moveMapIndication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking);

        // Must run before any selection can arrive, because onParkingSelected cancels and starts
        // these sets. The listeners read selectedParkingLayout only when an animation starts or
        // ends, after it has been assigned below.
        loadAnimations();

        list = (BottomSheetListView) findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Collapses the sheet so the map and the panel come into view after a list pick.
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                LdmParkingPoi poi = (LdmParkingPoi) adapter.getItem(position);
                // List picks pass centerOnly false, while marker taps from ParkingMapFragment pass
                // true.
                onParkingSelected(poi, false);
            }
        });

        selectedParkingLayout = (ViewGroup) findViewById(R.id.selectedParkingLayout);
        selectedParkingName = (TextView) findViewById(R.id.selectedParkingName);
        selectedParkingOccupancy = (TextView) findViewById(R.id.selectedParkingOccupancy);
        // The panel starts hidden. The slide-in listener makes it visible.
        selectedParkingLayout.setVisibility(View.INVISIBLE);

        moveMapIndication = (ViewGroup) findViewById(R.id.move_map_indication);

        mapFragment = (ParkingMapFragment) getSupportFragmentManager().findFragmentById(R.id.parking_map_fragment);

        // Assigned after the list listener is set up. That is fine because behavior is read only
        // when a tap happens.
        behavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        adapter = new ParkingAdapter(this);
        list.setAdapter(adapter);

        // Set the activity toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // service stays null until connected. The search started in onServiceConnected is stopped
        // here, and both null checks skip the call when there is nothing to stop.
        if (service != null) {
            ParkingManager parkingProvider = service.getParkingManager();
            if (parkingProvider != null) {
                parkingProvider.stopSearching();
            }
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded sheet and leaves the screen only when the sheet is not
        // expanded.
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    public void onParkingSelected(LdmParkingPoi parking, boolean centerOnly) {
        // Reference check that turns a repeated pick into a deselection. For example, tapping
        // parking A twice sets selected to A, then passes null on the second tap, so the panel
        // slides out and selected returns to null.
        if (selected == parking) {
            // The selected parking space is the one on which the user clicked
            parking = null;
        }
        if (service != null) {
            // The parking, or null on deselection, goes to the parking manager together with the
            // stored "enable_upa" flag.
            service.getParkingManager().parkingSelected(parking,
                    PreferenceUtils.getBoolean(ParkingActivity.this, "enable_upa"));
        }
        if (mapFragment != null) {
            mapFragment.onParkingSelected(parking, centerOnly);
        }
        if (parking == null) {
            // Slides out only if a panel was showing. Cancelling containerIn first stops an
            // unfinished slide-in from overlapping the slide-out.
            if (selected != null) {
                containerIn.cancel();
                selectedParkingLayout.startAnimation(containerOut);
            }
        } else {
            selectedParkingName.setText(parking.getLocation().getName());
            selectedParkingOccupancy.setText(ParkingAdapter.getParkingText(this, parking));
            selectedParkingOccupancy.setTextColor(ParkingAdapter.getParkingColorResId(this, parking));
            // The panel slides in only when nothing was selected before. Switching from A to B
            // just rewrites the texts in the panel that is already visible.
            if (selected == null) {
                containerOut.cancel();
                selectedParkingLayout.startAnimation(containerIn);
            }
        }
        // Stored last, so the checks above see the previous selection.
        selected = parking;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public void onServiceConnected(MainService service) {
        // The search runs only while the service is connected and this screen is in front, since
        // onPause stops it.
        ParkingManager parkingProvider = service.getParkingManager();
        if (parkingProvider != null) {
            parkingProvider.startSearching();
        }
    }

    public void onStartNavigationButtonClicked(View view){
        if(selected != null){
            // Point y holds the latitude and x the longitude, the same convention used by the
            // adapter and the map fragment.
            double latitude = selected.getLocation().getPosition().y;
            double longitude = selected.getLocation().getPosition().x;
            try {
                // Called before the external app opens, since launching it pauses this activity.
                mapFragment.doNotDestroyOnNextPause();
                startNavigationWithDefaultSystemApp(selected.getLocation().getName(), latitude, longitude);
            } catch (Exception ex) {
                LogFactory.getLog().error("Cannot launch navigation", ex);
                Toast.makeText(this, R.string.parking_navigation_error, Toast.LENGTH_LONG).show();
            }
        }

    }

    private void startNavigationWithDefaultSystemApp(String parkingName, double lat, double lng) {
        // Builds a geo URI with a labelled query and navigate=yes. For example, lat 48.1, lng -1.6
        // and name "Gare" give "geo:0,0?q=48.1,-1.6(Gare)&ll=48.1,-1.6&navigate=yes".
        String str = "geo:0,0?q=" + lat + "," + lng + "(" + parkingName + ")&ll=" + lat + "," + lng + "&navigate=yes";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setData(Uri.parse(str));
        // If no installed activity resolves the intent, it throws, and the caller reports the
        // error to the user.
        if (intent.resolveActivity(getPackageManager()) != null) {
            this.startActivity(intent);
        } else {
            throw new RuntimeException("No intent satisfies the parameters");
        }
    }

    /**
     * May be called off the UI thread by the map fragment, so the adapter refresh is posted
     * through the service. The update is dropped while no service is connected.
     */
    public void onParkingListUpdated(final List<LdmParkingPoi> parkings, final LdmStation station) {
        if (service == null) return;
        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.refreshData(parkings, station);
            }
        });
    }

    public void hideMoveMapIndication() {
        // Waits 1000 ms, fades the hint out over 1000 ms, then sets it to GONE so it no longer
        // takes up space.
        moveMapIndication.animate().setStartDelay(1000).alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                moveMapIndication.setVisibility(View.GONE);
            }
        }).setDuration(1000).start();
    }

    /**
     * The casts assume both animation resources have a set as their root.
     */
    private void loadAnimations() {
        // Map layer animation in
        containerIn = (AnimationSet) AnimationUtils.loadAnimation(this,
                R.anim.ivi_slide_in
        );
        containerIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                selectedParkingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        // Map layer animation out
        containerOut = (AnimationSet)  AnimationUtils.loadAnimation(this,
                R.anim.ivi_slide_out
        );
        containerOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                selectedParkingLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }
    
}
