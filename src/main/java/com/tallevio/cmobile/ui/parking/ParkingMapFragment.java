/*
 * Map part of the parking screen. Each LDM update rebuilds the parking marker layer from the
 * parking POIs, moves the local station marker, frames the view until the user drags the map, and
 * hands the POI list to ParkingActivity. Map move events set the parking manager's search
 * position, and the first drag hides the activity's hint. A marker tap goes to
 * ParkingActivity.onParkingSelected, which calls onParkingSelected here to draw the highlight and
 * pan. The fields box, local and mapMoved carry state from one update to the next.
 */
package com.tallevio.cmobile.ui.parking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.ldm.poi.LdmParkingPoi;
import com.normetec.its.common.ldm.poi.PoiType;
import com.normetec.its.common.logs.LogFactory;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.ui.map.MapFragment;
import com.tallevio.cmobile.ui.map.StationLayer;
import com.tallevio.cmobile.ui.utils.BitmapCache;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.oscim.utils.animation.Easing;

public class ParkingMapFragment extends MapFragment {

    /**
     * Last extent zoomed to, which stops the same box being animated again on each update. It is
     * reset in onResume, so the first update after a resume reframes the map.
     */
    private BoundingBox box = null; // Map extent
    /**
     * The first local station object received. The map is centred on it once, and its marker is
     * then redrawn from this same object on every update.
     */
    private LdmStation local = null; // Local station

    private StationLayer localStationLayer;
    private ItemizedLayer parkingLayer;
    private ItemizedLayer highlightLayer;
    private LdmParkingPoi selected = null;
    
    /**
     * Set by the first hand drag and never cleared, after which updates no longer move the map on
     * their own.
     */
    private boolean mapMoved = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create MapView
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Min and max tilt are both 0, which keeps the map flat.
        mMap.viewport().setMinTilt(0);
        mMap.viewport().setMaxTilt(0);
        mMap.viewport().setMapViewCenter(0, -0.2f);

        // Create local station layer
        localStationLayer = new StationLayer(mMap, BitmapCache.getInstance().getSmallLocalStationBitmap(getActivity()));
        mMap.layers().add(localStationLayer);

        // Bind map
        mMap.events.bind(new Map.UpdateListener() {
            @Override
            public void onMapEvent(Event e, MapPosition mapPosition) {
                if(e == Map.MOVE_EVENT){
                    if(service != null) {
                        service.getParkingManager().setSearchPosition(mapPosition.getLatitude(), mapPosition.getLongitude());
                    }
                }
            }
        });

        mMap.input.bind(new Map.InputListener() {
            @Override
            public void onInputEvent(Event event, MotionEvent e) {
                // Input may arrive while the fragment is detached, when there is no activity to
                // notify.
                if (getActivity() == null) return;
                // Only the first drag logs and hides the hint, because mapMoved then stays true.
                if (!mapMoved && e.getAction() == MotionEvent.ACTION_MOVE) {
                    LogFactory.getLog().log("Map was moved by hand");
                    mapMoved = true;
                    ((ParkingActivity)getActivity()).hideMoveMapIndication();
                }
            }
        });
        
        addLabelLayer();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        box = null;
    }

    @Override
    public void onLdmUpdate(final Ldm ldm, final Alerts alerts) {
        if (service == null) return;

        if (ldm != null && ldm.getLocalStation() != null) {
            // Initialize local station
            if (local == null) {
                local = ldm.getLocalStation();
                mMap.setMapPosition(local.getLatitude(), local.getLongitude(), 4096);
            }

            // Update local station location
            localStationLayer.setPosition(local.getLatitude(), local.getLongitude(), local.getHeading(), 0);
        }

        // Update parking layer
        if (parkingLayer == null) createLayer();
        // The markers are cleared and rebuilt from scratch each time, so a parking missing from
        // the new LDM disappears.
        parkingLayer.removeAllItems(false);

        List<MarkerInterface> markers = new ArrayList<MarkerInterface>();
        final List<GeoPoint> points = new ArrayList<GeoPoint>();
        final List<LdmParkingPoi> pois = new ArrayList<LdmParkingPoi>();
        if(ldm != null && ldm.getPois() != null){
            for (LdmPoi ldmpoi: ldm.getPois()) {
                if(ldmpoi instanceof LdmParkingPoi){
                    LdmParkingPoi poi = (LdmParkingPoi) ldmpoi;
                    // The POI itself is the marker uid. The tap listener in createLayer casts it
                    // back to pass to the activity.
                    MarkerItem marker = new MarkerItem(poi, null, null, new GeoPoint(
                            poi.getLocation().getPosition().y,
                            poi.getLocation().getPosition().x
                    ));
                    marker.setMarker(new MarkerSymbol(BitmapCache.getInstance().getParkingOccupancyBitmap(service, poi, true),
                            MarkerSymbol.HotspotPlace.CENTER));
                    points.add(marker.getPoint());
                    markers.add(marker);
                    pois.add(poi);
                }
            }
        }

        // Framing rules: with two or more parkings, zoom to their bounding box extended by 1.8,
        // but only if it differs from box. With one parking, glide to it over 2000 ms. With none,
        // glide to the local station.
        if (!mapMoved) {
            if (points.size() > 1) {
                BoundingBox nbox = new BoundingBox(points).extendMargin(1.8f);
                if (!nbox.equals(box)) { // Zoom to new extent
                    zoomToExtent(nbox);
                    box = nbox;
                }
            } else if (points.size() == 1) { // Center on parking location
                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMap.animator().animateTo(2000, points.get(0));
                    }
                });
            } else if(ldm != null && ldm.getLocalStation() != null){ // Center on local station
                service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMap.animator().animateTo(2000, new GeoPoint(ldm.getLocalStation().getLatitude(), ldm.getLocalStation().getLongitude()));
                    }
                });
            }
        }
        // The list goes to the activity, whose adapter sorts it, before the markers are attached.
        // A fresh list is built on every call.
        if(getActivity() != null && ldm != null)
            ((ParkingActivity)getActivity()).onParkingListUpdated(pois, ldm.getLocalStation());
        parkingLayer.addItems(markers);

        // Redraw is posted to the UI thread, like the other map animations in this method.
        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMap.updateMap();
            }
        });
    }

    @Override
    public void onApplicationStateChange(ApplicationState state) {
        //Nothing to intercept
    }

    @Override
    public void onAutoCenterToggled(boolean lockToGps) {

    }

    private void createLayer() {
        parkingLayer = new ItemizedLayer(mMap, new MarkerSymbol(
                BitmapCache.getInstance().getBitmapByPoiType(service, PoiType.ParkingLot),
                MarkerSymbol.HotspotPlace.BOTTOM_CENTER
        ));
        parkingLayer.setOnItemGestureListener(new ItemizedLayer.OnItemGestureListener<MarkerInterface>() {
            @Override
            public boolean onItemLongPress(int index, MarkerInterface item) {
                return false;
            }

            @Override
            public boolean onItemSingleTapUp(int index, MarkerInterface item) {
                // Marker taps pass centerOnly true. The activity decides whether this selects or
                // clears the parking.
                ParkingActivity activity = (ParkingActivity) getActivity();
               if(activity != null){
                    activity.onParkingSelected((LdmParkingPoi)((MarkerItem) item).getUid(), true);
                }
                return true;
            }
        });
        // Inserted just below whichever layer is on top at the time it is created.
        mMap.layers().add(mMap.layers().size() - 1, parkingLayer);
    }

    private void zoomToExtent(final BoundingBox newBox) {
        if (service == null) return;

        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMap.animator().animateTo(2000, newBox, Easing.Type.EXPO_OUT);
            }
        });
    }

    /**
     * Called back by ParkingActivity. A null parking only clears the highlight.
     */
    public void onParkingSelected(LdmParkingPoi parking, boolean centerOnly) {
        selected = parking;
        highlightSelectedParking();
        if(selected != null){
            // Pans over 500 ms and zooms in to a scale of at least 8192 without ever zooming out.
            // For example, a current scale of 4096 becomes 8192, while 20000 stays as it is.
            mMap.animator().animateTo(500, new GeoPoint(
                    selected.getLocation().getPosition().y,
                    selected.getLocation().getPosition().x),
                    Math.max(mMap.getMapPosition().getScale(), 8192),
                    false,
                    Easing.Type.SINE_IN);
        }
        
    }


    private void highlightSelectedParking() {
        // Created on the first selection and added last, so the highlight is drawn above the other
        // layers present at that time.
        if(highlightLayer == null){
            // Initialize layer
            highlightLayer = new ItemizedLayer(mMap, new MarkerSymbol(
                    BitmapCache.getInstance().getDiffusion(getActivity()),
                    MarkerSymbol.HotspotPlace.CENTER));
            mMap.layers().add(highlightLayer); //Put the diffusion over station layer
        }

        // Without a selection no marker is added, so the emptied layer is populated explicitly in
        // the else branch.
        highlightLayer.removeAllItems(false);
        if(selected != null) {
            Point position = selected.getLocation().getPosition();
            MarkerItem marker = new MarkerItem(selected, null, null, new GeoPoint(
                    position.y, position.x
            ));
            marker.setMarker(new MarkerSymbol(
                    BitmapCache.getInstance().getParkingHighlight(getActivity(), selected),
                MarkerSymbol.HotspotPlace.CENTER
            ));
            highlightLayer.addItem(marker);
        }else{
            highlightLayer.populate();
        }
    }

}
