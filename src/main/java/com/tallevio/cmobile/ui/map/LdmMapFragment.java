/*
 * Draws the contents of an Ldm snapshot on an oscim map: the animated local station, other
 * stations, POIs, events, ingress-lane end markers and an optional quadtree tile outline.
 * onLdmUpdate stores the snapshot and GLOSA list, then on the UI thread runs the display methods.
 * Marker methods refill their ItemizedLayer directly, while line drawing goes through
 * displayLinear, which only queues ColoredPathLayers into pathLayerList. At the end of the pass
 * those queued layers are reconciled against the pathLayers group. The MapPositionAnimator exists
 * only between onResume and onPause and moves both the local station marker and the camera.
 */
package com.tallevio.cmobile.ui.map;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmEventTrigger;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmIviTrigger;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.LdmTopo;
import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.ldm.SignalPhase;
import com.normetec.its.common.ldm.ivi.IviStatus;
import com.normetec.its.common.ldm.ivi.IviZone;
import com.normetec.its.common.ldm.poi.LdmParkingPoi;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.mapmatching.MapMatching;
import com.normetec.its.common.mapmatching.QuadTreeConverter;
import com.normetec.its.common.time.ITimeProvider;
import com.normetec.its.common.time.SystemTimeProvider;
import com.normetec.its.common.utils.EtsiUtils;
import com.normetec.its.glosa.Glosa;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.ui.preferences.PreferenceUtils;
import com.tallevio.cmobile.ui.utils.BitmapCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.layers.ColoredPathLayer;
import org.oscim.layers.GroupLayer;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class LdmMapFragment extends MapFragment implements ItemizedLayer.OnItemGestureListener<MarkerInterface>{

    private StationLayer locationLayer;

    /**
     * One StationLayer per remote station id. displayStations creates, moves and removes them, and
     * adds or removes each from the map's layer list.
     */
    private Map<Long,StationLayer> stationLayersMap= new HashMap<>();
    /**
     * Group holding the ColoredPathLayers currently shown. Its children are replaced only through
     * the reconciliation at the end of onLdmUpdate.
     */
    private GroupLayer pathLayers;
    /**
     * Staging list for one update pass: cleared at the start, filled by displayLinear, then merged
     * into pathLayers.
     */
    private List<ColoredPathLayer> pathLayerList= new ArrayList<>();

    private ItemizedLayer ivisLayer;
    private ItemizedLayer iviTriggersLayer;

    private ItemizedLayer endOfLineLayer;
    private ItemizedLayer eventsLayer;
    private ItemizedLayer diffusionLayer;
    /**
     * Positions collected during a pass by the trigger display methods, turned into diffusionLayer
     * markers at the end of the pass.
     */
    private List<GeoPoint> diffusionPoints= new ArrayList<>();
    private ItemizedLayer eventTriggersLayer;


    private ItemizedLayer poisLayer;

    private Ldm ldm;
    private List<Glosa> glosas;

    View root;

    /**
     * Both tilt limits are set to this value while auto-centering, which locks the camera at 60
     * degrees. MIN_TILT only widens the range when auto-center is off.
     */
    private static final float MAX_TILT=60;
    private static final float MIN_TILT=0;


    private static final float TRACE_WIDTH = 6f;
    private static final float PATH_HISTORY_STROKE_WIDTH =3f;
    private static final float LANE_WIDTH = 5f;
    private static final float PROJECTION_WIDTH = 4f;
    private static final float EVENT_HISTORY_WIDTH = 12f;
    private static final float IVI_ZONE_STROKE_WIDTH = 6f;

    private static final int GLOSA_GREEN= Color.parseColor("#aa009933");
    private static final int GLOSA_ORANGE= Color.parseColor("#aaffa500");
    private static final int GLOSA_RED= Color.parseColor("#aaff0000");
    private static final int GLOSA_GREY= Color.parseColor("#aa8c8c8c");
    private static final int TRACE_COLOR= Color.parseColor("#aa27355a");
    private static final int HISTORY_COLOR = Color.parseColor("#883299b6");
    private static final int PROJECTION_COLOR =Color.parseColor("#cc5187db");

    private static final int IVI_ZONE_STROKE_COLOR= Color.parseColor("#aaff8800");
    private static final int IVI_ZONE_FILL_COLOR= Color.parseColor("#ddffb866");

    private static final float TILE_STROKE_WIDTH = 2f;
    private static final int TILE_STROKE_COLOR = Color.parseColor("#ddff1111");

    private static final int PATH_HISTORY_COLOR = Color.parseColor("#ff000000");

    private MarkerSymbol iviSymbol;
    private MarkerSymbol rsuNameSymbol;
    private MarkerSymbol glosaActivatedSymbol;

    /**
     * Clock used to evaluate each lane's current signal phase in displayTopo.
     */
    private ITimeProvider timeProvider= new SystemTimeProvider();
    private PathLayer tileLayer;
    MapPositionAnimator animator;
    /**
     * Last position computed by the animator, kept so that turning auto-center back on can jump
     * straight to it.
     */
    private MapPosition lastPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle){
        // mMap exists only after the superclass view is created, so the tilt setup must follow
        // this call.
        root= super.onCreateView(inflater, container, bundle);

        // Setting the minimum and maximum to the same value pins the tilt, matching the
        // auto-center state.
        mMap.viewport().setMinTilt(MAX_TILT);
        mMap.viewport().setMaxTilt(MAX_TILT);


        addLabelLayer();

        return root;
    }


    @Override
    public void onResume(){
    super.onResume();

        // The listener receives interpolated values and drives both the local station marker and,
        // when auto-centering, the camera.
        animator= new MapPositionAnimator(new MapPositionAnimator.MapPositionListener() {
            @Override
            public void onMapPositionComputed(double lat, double lng, double angle, double speed) {
                MapPosition pos= mMap.getMapPosition();

                if(locationLayer!=null){
                    // The marker gets the current map tilt so its drawing matches the camera
                    // angle. The heading is truncated to an int.
                    locationLayer.setPosition(lat,lng, (int)angle,pos.tilt);

                }

                pos.setPosition(lat,lng);
                // The bearing is the negated heading, so a heading of 90 gives a bearing of -90.
                pos.setBearing((float) -angle);
                // The fourth value from the animator is applied directly as the map scale.
                pos.setScale(speed);
                lastPosition=pos;
                if(isAutoCenter()) {
                    mMap.setMapPosition(pos);
                }
                else{
                    // Without auto-center the camera stays put. A redraw is still needed so the
                    // moved location marker shows.
                    mMap.updateMap();
                }
            }
        });
            animator.start();

    }

    @Override
    public void onPause(){
        animator.close();
        // Nulling the field makes onLdmUpdate skip position pushes until onResume builds a new
        // animator.
        animator=null;
        super.onPause();
    }


    @Override
    public void onAutoCenterToggled(boolean autoCenter) {
        // Restores the last animated position and relocks the tilt. If no position has been
        // computed yet, only the lock is skipped too.
        if(autoCenter && lastPosition!=null){
            mMap.setMapPosition(lastPosition);
            mMap.viewport().setMinTilt(MAX_TILT);
            mMap.viewport().setMaxTilt(MAX_TILT);

        }
        if(!autoCenter && getActivity() !=null){
            // Frees the tilt range to 0..60 so the user can tilt the view while browsing manually.
            mMap.viewport().setMinTilt(MIN_TILT);
            mMap.viewport().setMaxTilt(MAX_TILT);

        }

    }






    @Override
    public void onLdmUpdate(final Ldm ldm, Alerts alerts) {

        // Updates arriving before a service is attached are dropped entirely, including the stored
        // snapshot.
        if(service== null){
            return;
        }

        // Runs on the calling thread before the UI runnable, so the symbols used by the display
        // methods already exist.
        loadSymbols();

        this.ldm= ldm;
        // alerts must not be null here. The fields are read later by the display methods on the UI
        // thread, so a newer update stored before the runnable runs is what gets drawn.
        this.glosas= alerts.currentGLOSA;

        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Every pass starts from empty staging lists. The display methods only append, and
                // the merge below treats whatever is left as the complete wanted set.
                pathLayerList.clear();
                diffusionPoints.clear();


                // Uses the ldm parameter captured by this runnable, not the field. The animator
                // smooths the move instead of jumping.
                if (ldm != null && ldm.getLocalStation()!=null && animator!=null) {
                    animator.setPosition(ldm.getLocalStation().getLatitude(),ldm.getLocalStation().getLongitude(),ldm.getLocalStation().getHeading(),ldm.getLocalStation().getSpeed());
                }
                // Layers are created lazily on the first pass and added to the map in creation
                // order, which fixes their stacking for the fragment's lifetime.
                if(diffusionLayer==null){
                    diffusionLayer=new ItemizedLayer(mMap,new MarkerSymbol(BitmapCache.getInstance().getDiffusion(service), MarkerSymbol.HotspotPlace.CENTER));
                    mMap.layers().add(diffusionLayer);
                }
                if(pathLayers==null){
                    pathLayers= new GroupLayer(mMap);
                    mMap.layers().add(pathLayers);
                }
                if(tileLayer==null){
                    tileLayer= new PathLayer(mMap, TILE_STROKE_COLOR,TILE_STROKE_WIDTH);
                }
                mMap.layers().remove(tileLayer);

                tileLayer.clearPath();
                // Point x is longitude and y latitude, as toGeoPoints reads them. The outline is a
                // closed ring, with bottomLeft repeated to close it, plus both diagonals.
                if(PreferenceUtils.getBoolean(service,PreferenceUtils.DRAW_TILE)){
                    final QuadTreeConverter.Tile tile=service.getCurrentTile();
                    if(tile!=null){
                        final QuadTreeConverter.Bounds bounds= QuadTreeConverter.getTileBoundsLL(tile);
                        Point bottomLeft= new Point(bounds.minX,bounds.minY);
                        Point topLeft= new Point(bounds.minX,bounds.maxY);
                        Point topRight= new Point(bounds.maxX,bounds.maxY);
                        Point bottomRight= new Point(bounds.maxX,bounds.minY);
                        List<Point> around= new ArrayList<>();
                        around.add(bottomLeft);
                        around.add(topLeft);
                        around.add(topRight);
                        around.add(bottomRight);
                        around.add(bottomLeft);
                        List<Point> inside1= new ArrayList<>();
                        inside1.add(bottomLeft);
                        inside1.add(topRight);

                        List<Point> inside2= new ArrayList<>();
                        inside2.add(bottomRight);
                        inside2.add(topLeft);

                        // Tile x, y and zoom in the key give a different id when the current tile
                        // changes, so the merge replaces the old outline.
                        final String key="TILE_"+tile.x+"_"+tile.y+"_"+tile.zoom;
                        displayLinear(around,TILE_STROKE_COLOR,TILE_STROKE_WIDTH,key+"_AROUND");
                        displayLinear(inside1,TILE_STROKE_COLOR,TILE_STROKE_WIDTH,key+"_INSIDE1");
                        displayLinear(inside2,TILE_STROKE_COLOR,TILE_STROKE_WIDTH,key+"_INSIDE2");
                    }
                }

                if(locationLayer==null) {
                    locationLayer = new StationLayer(mMap,BitmapCache.getInstance().getLocalStationBitmap(getActivity()));
                    mMap.layers().add(locationLayer);
                }

                // When a preference is off, its display method is skipped, so that marker layer
                // keeps the items from the last pass that ran it. Its path layers drop out because
                // pathLayerList is rebuilt each pass.
                if(PreferenceUtils.getBoolean(service,"enable_upa")) {
                    displayPois();
                }
                if(PreferenceUtils.getBoolean(service,"enable_rhw")) {
                    displayEvents();
                }

                if(PreferenceUtils.getBoolean(service,"enable_glosa")) {
                    displayEndOfLane();
                }

                // Stations are always refreshed, whatever the preferences.
                displayStations();

                // The diffusion markers are rebuilt from scratch each pass using the points
                // gathered above.
                diffusionLayer.removeAllItems();
                for(GeoPoint geoPoint: diffusionPoints){

                    diffusionLayer.addItem(new MarkerItem(null,null,geoPoint));
                }
                diffusionLayer.populate();


                // keep existing path layers that are still displayed, drop the others and add the new ones
                Iterator<Layer> iter= pathLayers.layers.iterator();
                boolean update=false;
                // Each existing child is kept only if a queued layer has the same id and line
                // color. The queued duplicate is then dropped so the existing layer is reused.
                // Example: shown A(red), B and queued A(red), C: A stays, B is removed, C is
                // appended. If A turns green, the ids still match but the colors differ, so A is
                // replaced.
                while(iter.hasNext()){
                    Layer layer= iter.next();
                    if(layer instanceof ColoredPathLayer) {
                        ColoredPathLayer coloredPathLayer= (ColoredPathLayer)layer;
                        boolean found=false;
                        Iterator<ColoredPathLayer> iter2= pathLayerList.iterator();
                        while(iter2.hasNext()){
                            ColoredPathLayer coloredPathLayer2=iter2.next();
                            if(coloredPathLayer.getId().equals(coloredPathLayer2.getId()) &&
                                    coloredPathLayer.getLineColor()==coloredPathLayer2.getLineColor()){
                                iter2.remove();
                                found=true;
                                break;
                            }
                        }
                        if(!found){
                            iter.remove();
                            update=true;
                        }
                    }
                    else{
                        // A child that is not a ColoredPathLayer is removed without marking an
                        // update.
                        iter.remove();
                    }
                }

                if(!pathLayerList.isEmpty()) {
                    pathLayers.layers.addAll(pathLayerList);
                    update=true;
                }
                // Removing the group and re-adding it at the same index makes the map pick up the
                // changed children without changing stacking order.
                if(update ){
                    int index= mMap.layers().indexOf(pathLayers);
                    mMap.layers().remove(index);
                    mMap.layers().add(index,pathLayers);
                }



            }
        });
    }

    /**
     * Each symbol is built once per fragment from BitmapCache and reused across passes. It needs
     * service to be set.
     */
    private void loadSymbols(){
        if(iviSymbol==null){
            iviSymbol= new MarkerSymbol(BitmapCache.getInstance().getIvi(service), MarkerSymbol.HotspotPlace.CENTER);
        }
        if(rsuNameSymbol==null){
            rsuNameSymbol= new MarkerSymbol(BitmapCache.getInstance().getRsuName(service), MarkerSymbol.HotspotPlace.BOTTOM_CENTER);
        }
        if(glosaActivatedSymbol==null){
            glosaActivatedSymbol= new MarkerSymbol(BitmapCache.getInstance().getEndOfLineActivated(service), MarkerSymbol.HotspotPlace.CENTER);
        }
    }



    /**
     * Shows POIs near the local station, plus any POI the parking manager reports as a destination
     * regardless of distance. Without a local station, the layer is left empty.
     */
    private void displayPois(){

        if(poisLayer==null){
            poisLayer= new ItemizedLayer(mMap,new ArrayList<MarkerInterface>(),new MarkerSymbol(BitmapCache.getInstance().getBitmapByPoiType(service,null),
                    MarkerSymbol.HotspotPlace.BOTTOM_CENTER),this);
            mMap.layers().add(poisLayer);

        }
        poisLayer.removeAllItems(false);

        List<MarkerInterface> itemList= new ArrayList<>();
        if(ldm!=null && ldm.getPois()!=null && ldm.getLocalStation()!=null) {
            for (LdmPoi poi : ldm.getPois()) {
                final double distance;

                distance= MapMatching.distance(ldm.getLocalStation().getLatitude(),ldm.getLocalStation().getLongitude(),poi.getLocation().getPosition().y,poi.getLocation().getPosition().x);

                // 500 is compared against MapMatching.distance's result, using whatever unit that
                // method returns.
                if(distance< 500.0 || service.getParkingManager().isDestination(poi.getProviderId(),poi.getId())) {
                    MarkerItem item = new MarkerItem(poi, null, null, new GeoPoint(poi.getLocation().getPosition().y, poi.getLocation().getPosition().x));
                    // Parking POIs show an occupancy bitmap. Every other POI uses the bitmap for
                    // its type.
                    if (poi instanceof LdmParkingPoi) {
                        LdmParkingPoi parkingPoi= (LdmParkingPoi)poi;
                        item.setMarker(new MarkerSymbol(BitmapCache.getInstance().getParkingOccupancyBitmap(service,parkingPoi,false), MarkerSymbol.HotspotPlace.CENTER));
                    } else {
                        item.setMarker(new MarkerSymbol(BitmapCache.getInstance().getBitmapByPoiType(service, poi.getType()), MarkerSymbol.HotspotPlace.CENTER));
                    }
                    itemList.add(item);
                }
            }
        }

        poisLayer.addItems(itemList);


    }

    /**
     * Places a marker at the start of each ingress lane the user's station type may use. The
     * marker is switched to the activated symbol when a current GLOSA refers to that lane.
     */
    private void displayEndOfLane() {
        if(endOfLineLayer==null){
            endOfLineLayer= new ItemizedLayer(mMap,new MarkerSymbol(BitmapCache.getInstance().getEndOfLine(service), MarkerSymbol.HotspotPlace.CENTER));
            mMap.layers().add(endOfLineLayer);
        }

        endOfLineLayer.removeAllItems(false);

        List<MarkerInterface> itemList=new ArrayList<>();

        EtsiTypes.StationType type= PreferenceUtils.getStationType(service);
        if(ldm!=null && ldm.getTopos()!=null){
            for(LdmTopo topo: ldm.getTopos()){
                if(topo.getLanes()!=null && !topo.getLanes().isEmpty()){
                    for(LdmLane lane: topo.getLanes()){
                        // Vehicles skip non-vehicle lanes and cyclists skip non-bike lanes. Any
                        // other station type sees every lane.
                        if( (EtsiUtils.isVehicle(type) && !lane.isVehicleLane()) || (EtsiUtils.isCyclist(type) && !lane.isBikeLane())){
                            //look only for cars and bike
                            continue;
                        }
                        if(lane.isIngress() && !lane.getGeom().isEmpty()){

                            // The first geometry point is used as the lane's marker position.
                            // Lanes with empty geometry get no marker.
                            Point point= lane.getGeom().get(0);

                            final MarkerItem item=new MarkerItem(point,null,null, new GeoPoint(point.y,point.x));
                            boolean activated=false;
                            if(glosas!=null) {
                                for (Glosa glosa : glosas) {
                                    // A match needs intersection id, region and lane id all equal.
                                    // Without a match, the item keeps the layer's default
                                    // end-of-line symbol.
                                    if ((topo.getId() == glosa.lane.getIntersectId()) && (topo.getRegion() == glosa.lane.getIntersectionRegion())
                                            && (lane.getLaneId() == glosa.lane.getLaneId())) {
                                        activated = true;
                                        break;
                                    }
                                }
                            }
                                if(activated){
                                    item.setMarker(glosaActivatedSymbol);
                                }

                                itemList.add(item);
                            }


                        }

                    }
                }
            }
            endOfLineLayer.addItems(itemList);
    }

    private void displayStations(){

        // Starts with every known station id. Ids seen in this snapshot are crossed off, and
        // whatever remains is removed below. With no snapshot or no stations, every station layer
        // is removed.
        List<Long>  keyList= new ArrayList<>(stationLayersMap.keySet());

        if(ldm!=null && ldm.getStations()!=null) {

            float tilt= mMap.getMapPosition().tilt;

            for (LdmStation station : ldm.getStations()) {

                // Passenger cars never get a layer, so they are never drawn here.
                if(station.getStationType()== EtsiTypes.StationType.passengerCar){
                    continue;
                }

                StationLayer stationLayer = stationLayersMap.get(station.getId());

                if (stationLayer == null) {
                    LogFactory.getLog().log("Creating layer for station "+station.getId());
                    stationLayer = new StationLayer(mMap,BitmapCache.getInstance().getBitmapByStationType(service,station.getStationType()),station.getStationType());
                    stationLayersMap.put(station.getId(), stationLayer);
                    mMap.layers().add(stationLayer);
                }
                // A repeated id in one snapshot moves the same layer twice, leaving it at the last
                // position.
                stationLayer.setPosition(station.getLatitude(),station.getLongitude(),station.getHeading(),tilt);
                keyList.remove(Long.valueOf(station.getId()));
            }

        }

        for (Long remove : keyList) {
            LogFactory.getLog().log("Removing layer for station "+remove);
            StationLayer stationLayer = stationLayersMap.remove(remove);
            mMap.layers().remove(stationLayer);
        }

    }


    /**
     * Terminated events keep the layer's default cancellation symbol. Others get a bitmap chosen
     * by cause and subcause.
     */
    private void displayEvents(){
        if(eventsLayer ==null){
            eventsLayer =  new ItemizedLayer(mMap,new MarkerSymbol(BitmapCache.getInstance().getCancellation(service), MarkerSymbol.HotspotPlace.CENTER));
            mMap.layers().add(eventsLayer);
        }

        eventsLayer.removeAllItems(false);

        List<MarkerInterface> itemList= new ArrayList<>();
        if(ldm!=null  && ldm.getEvents()!=null) {
            for (LdmEvent event : ldm.getEvents()) {
                final MarkerItem item=new MarkerItem(event,null,null,new GeoPoint(event.getCoordinate().y,event.getCoordinate().x));
                if(event.getTermination()==null || event.getTermination()== EtsiTypes.Termination.no ) {
                    item.setMarker(new MarkerSymbol(BitmapCache.getInstance().getBitmapByCause(service, event.getCause(), event.getSubcause()), MarkerSymbol.HotspotPlace.BOTTOM_CENTER));
                }
                itemList.add(item);
                // The history id combines originating station and sequence number, so each event's
                // history keeps its id across passes and is reused by the merge.
                displayLinear(event.getEventHistory(),HISTORY_COLOR,EVENT_HISTORY_WIDTH,"EVENT_HISTORY_"+event.getOriginatingStationId()+"_"+event.getSequenceNumber());
            }
        }

        eventsLayer.addItems(itemList);
    }

    /**
     * Works like displayEvents, but on trigger-wrapped events. It also records each event position
     * as a diffusion point and queues every trace.
     */
    private void displayEventTriggers(){
        if(eventTriggersLayer ==null){
            eventTriggersLayer =  new ItemizedLayer(mMap,new ArrayList<MarkerInterface>(),new MarkerSymbol(BitmapCache.getInstance().getCancellation(service), MarkerSymbol.HotspotPlace.CENTER),this);
            mMap.layers().add(eventTriggersLayer);
        }

        eventTriggersLayer.removeAllItems(false);

        List<MarkerInterface> itemList= new ArrayList<>();
        if(ldm!=null  && ldm.getEventTriggers()!=null) {
            for (LdmEventTrigger trigger : ldm.getEventTriggers()) {
                LdmEvent event= trigger.getEvent();
                final MarkerItem item=new MarkerItem(event,null,null,new GeoPoint(event.getCoordinate().y,event.getCoordinate().x));

                if(event.getTermination()==null || event.getTermination()== EtsiTypes.Termination.no ) {
                    item.setMarker(new MarkerSymbol(BitmapCache.getInstance().getBitmapByCause(service, event.getCause(), event.getSubcause()), MarkerSymbol.HotspotPlace.BOTTOM_CENTER));
                }
                itemList.add(item);
                diffusionPoints.add(new GeoPoint(event.getCoordinate().y,event.getCoordinate().x));
                if(event.getTraces()!=null){
                    for(List<Point> trace: event.getTraces()) {
                        // All traces of one event share this prefix. displayLinear appends the
                        // endpoints, so traces with different endpoints still get distinct ids.
                        displayLinear(trace, TRACE_COLOR, TRACE_WIDTH, "TRIGGER_TRACE_" + event.getOriginatingStationId() + "_" + event.getSequenceNumber());
                    }
                }
                displayLinear(event.getEventHistory(),HISTORY_COLOR,EVENT_HISTORY_WIDTH,"TRIGGER_EVENT_HISTORY_"+event.getOriginatingStationId()+"_"+event.getSequenceNumber());
            }
        }

        eventTriggersLayer.addItems(itemList);
    }



    private void displayTrafficLights(){
        if(ldm==null || ldm.getTopos()==null){
            return;
        }

        for(LdmTopo topo: ldm.getTopos()){
            displayTopo(topo);

        }
    }

    /**
     * Only ingress lanes are drawn. The color follows the phase at the current time, so a phase
     * change alters the line color and the merge swaps the layer.
     */
    private void displayTopo(LdmTopo topo){
        if(topo.getLanes()!=null && !topo.getLanes().isEmpty()) {
            for (LdmLane lane : topo.getLanes()) {
                if(lane.isIngress()) {
                    displayLinear(lane.getGeom(), colorFromSignal(lane.getCurrentPhase(timeProvider)), LANE_WIDTH,"MAP_" + topo.getId() + "_" + lane.getLaneId());
                }
            }
        }

    }


    private void displayProjections(Point from, List<Point> tos){

        for(Point to: tos) {
            List<Point> path=new ArrayList<>();

            path.add(from);
            path.add(to);
            // A random id never matches an existing layer, so these segments are replaced on every
            // pass.
            displayLinear(path,PROJECTION_COLOR,PROJECTION_WIDTH,UUID.randomUUID().toString());
        }

    }


    /**
     * A missing phase or any signal other than RED, GREEN or ORANGE is drawn grey.
     */
    private int colorFromSignal(SignalPhase signalPhase){
        if(signalPhase==null){
            return GLOSA_GREY;
        }
        switch (signalPhase.getSignal()){
            case RED: return GLOSA_RED;
            case GREEN: return GLOSA_GREEN;
            case ORANGE: return GLOSA_ORANGE;
            default: return GLOSA_GREY;
        }
    }


    /**
     * Builds the layer but does not attach it to the map; only the merge in onLdmUpdate does that.
     * The id appends the first and last coordinates. For example, "EVENT_HISTORY_12_3" from
     * (2.35,48.85) to (2.36,48.86) becomes "EVENT_HISTORY_12_3_2.35_48.85_2.36_48.86", so moved
     * endpoints give a new id.
     */
    private void displayLinear(List<Point> path, int color, float width, String id){
        if(path==null || path.isEmpty()) return;
        ColoredPathLayer layer= new ColoredPathLayer(mMap,color,width);
        layer.setPoints(toGeoPoints(path));
        layer.setId(id+"_"+path.get(0).x+"_"+path.get(0).y+"_"+path.get(path.size()-1).x+"_"+path.get(path.size()-1).y);
        pathLayerList.add(layer);
    }

    private void displayPolygon(List<Point> contour,int fillColor, int strokeColor, float width ){
        if(contour==null || contour.isEmpty()) return;

    }



    /**
     * IVIs with no status, or in creation or update, show iviSymbol. Other statuses keep the
     * default cancellation symbol. Every zone of each IVI is also drawn.
     */
    private void displayIvis(){

        if(ivisLayer==null){
            ivisLayer = new ItemizedLayer(mMap,new ArrayList<MarkerInterface>(),new MarkerSymbol(BitmapCache.getInstance().getIviCancellation(service), MarkerSymbol.HotspotPlace.CENTER),this);
            mMap.layers().add(ivisLayer);
        }

        ivisLayer.removeAllItems(false);
        List<MarkerInterface> itemList= new ArrayList<>();
        if(ldm!=null  && ldm.getIvis()!=null) {
            for (LdmIvi ivi : ldm.getIvis()) {
                final MarkerItem item=new MarkerItem(ivi,null,null,new GeoPoint(ivi.getReferencePoint().y,ivi.getReferencePoint().x));
                if(ivi.getStatus()==null || ivi.getStatus()==IviStatus.creation || ivi.getStatus()==IviStatus.update) {
                    item.setMarker(iviSymbol);
                }
                itemList.add(item);

                for(Map.Entry<Integer,IviZone>entry: ivi.getZones().entrySet()){
                    IviZone zone = entry.getValue();
                    displayIviZone(zone,ivi.getProviderId(),ivi.getId());
                }
            }
        }

        ivisLayer.addItems(itemList);
    }

    /**
     * Same as displayIvis but for trigger-wrapped IVIs. Each reference point is also recorded as a
     * diffusion point.
     */
    private void displayIviTriggers(){

        if(iviTriggersLayer==null){
            iviTriggersLayer = new ItemizedLayer(mMap,new ArrayList<MarkerInterface>(),new MarkerSymbol(BitmapCache.getInstance().getIviCancellation(service), MarkerSymbol.HotspotPlace.CENTER),this);
            mMap.layers().add(iviTriggersLayer);
        }

        iviTriggersLayer.removeAllItems(false);
        List<MarkerInterface> itemList= new ArrayList<>();
        if(ldm!=null  && ldm.getIviTriggers()!=null) {
            for (LdmIviTrigger trigger : ldm.getIviTriggers()) {
                LdmIvi ivi= trigger.getIvi();
                                final MarkerItem item=new MarkerItem(ivi,null,null,new GeoPoint(ivi.getReferencePoint().y,ivi.getReferencePoint().x));
                if(ivi.getStatus()==null || ivi.getStatus()==IviStatus.creation || ivi.getStatus()==IviStatus.update) {
                    item.setMarker(iviSymbol);
                }
                itemList.add(item);
                diffusionPoints.add(new GeoPoint(ivi.getReferencePoint().y,ivi.getReferencePoint().x));
                 for(Map.Entry<Integer,IviZone>entry: ivi.getZones().entrySet()){
                     IviZone zone = entry.getValue();
                     displayIviZone(zone,ivi.getProviderId(),ivi.getId());
                 }


            }
        }

        iviTriggersLayer.addItems(itemList);
    }



    private void displayIviZone(IviZone zone, int providerId, int ivId) {
        if (zone.getType() == IviZone.Type.SEGMENT) {
            // Segment zones become lines. Provider id, IVI id and zone id in the key keep each
            // zone's id stable across passes.
            displayLinear(zone.getCoordinates(), IVI_ZONE_STROKE_COLOR, IVI_ZONE_STROKE_WIDTH, "IVI_" + providerId + "_" + ivId + "_" + zone.getId());
        } else if (zone.getType() == IviZone.Type.AREA) {
            displayPolygon(zone.getCoordinates(), IVI_ZONE_FILL_COLOR, IVI_ZONE_STROKE_COLOR, IVI_ZONE_STROKE_WIDTH);
        }

    }



    /**
     * Swaps the order: Point.y becomes latitude and Point.x longitude.
     */
    private List<GeoPoint> toGeoPoints(List<Point> points){
        List<GeoPoint> geoPoints= new ArrayList<>(points.size());
        for(Point p: points){
            geoPoints.add(new GeoPoint(p.y,p.x));
        }
        return geoPoints;
    }

    @Override
    public void onApplicationStateChange(ApplicationState state) {
    }

    @Override
    public boolean onItemLongPress(int i, MarkerInterface markerItem) {
        return true;
    }

    @Override
    public boolean onItemSingleTapUp(int i, MarkerInterface markerItem) {
        return true;
    }

}
