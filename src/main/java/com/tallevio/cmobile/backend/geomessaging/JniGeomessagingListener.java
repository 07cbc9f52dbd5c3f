/*
 * Bridges LDM data and a native library named cmobile in both directions. As an LDM listener, each
 * add, update or delete of stations, events, IVIs, POIs and intersections is turned into a JSON
 * string by Converter and passed to a matching private native method. Trigger, SSM, SRM and
 * local-station callbacks do nothing. As a MessageConverter, native code decodes UPER bytes into
 * JSON, the shared parser reads it and Converter builds LDM objects from it. SPaT decoding does
 * not build a new object; it updates the lanes of an intersection it is given. The constructor
 * loads the library and calls init, and this must happen before any native method runs.
 */
package com.tallevio.cmobile.backend.geomessaging;

import com.normetec.its.common.converter.Converter;
import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmEventTrigger;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmIviTrigger;
import com.normetec.its.common.ldm.LdmLane;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmPoiTrigger;
import com.normetec.its.common.ldm.LdmSrm;
import com.normetec.its.common.ldm.LdmSrmTrigger;
import com.normetec.its.common.ldm.LdmSsm;
import com.normetec.its.common.ldm.LdmSsmTrigger;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldm.LdmTopo;
import com.normetec.its.common.ldm.SignalPhase;
import com.normetec.its.common.ldmprovider.ILdmListener;
import com.normetec.its.common.logs.LogFactory;
import com.tallevio.geomessaging.MessageConverter;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

/**
 * Pont JNI LDM / Geomessaging
 * Convertit les messages LDM au format JSON avant transmission à la bibliothèque native
 */
public class JniGeomessagingListener implements ILdmListener, MessageConverter {
    /**
     * Created in permissive mode and reused by every parse method below.
     */
    private JSONParser parser;

    // Constructeur ...................................................................................

    public JniGeomessagingListener() {
        parser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
        // The library must be loaded before init() is called. If it cannot be found, loadLibrary
        // throws UnsatisfiedLinkError and construction fails.
        System.loadLibrary("cmobile");
        init(); // JNI
    }

    // Listener .......................................................................................

    // Stations
    @Override
    public void onStationAdded(LdmStation station) {
        // Because the argument is a String, this call resolves to the private native
        // onStationAdded(String), not back to this method.
        onStationAdded(Converter.convertStation(station).toJSONString());
    }

    @Override
    public void onStationUpdated(LdmStation station) {
        onStationUpdated(Converter.convertStation(station).toJSONString());
    }

    @Override
    public void onStationDeleted(LdmStation station) {
        onStationDeleted(Converter.convertStation(station).toJSONString());
    }

    // Events
    @Override
    public void onEventAdded(LdmEvent event) {
        // Converter.convertEvent wraps the event, and only the inner "event" object is sent to
        // native code.
        onEventAdded(((JSONObject) Converter.convertEvent(event).get("event")).toJSONString());
    }

    @Override
    public void onEventUpdated(LdmEvent event) {
        onEventUpdated(((JSONObject) Converter.convertEvent(event).get("event")).toJSONString());
    }

    @Override
    public void onEventDeleted(LdmEvent event) {
        onEventDeleted(((JSONObject) Converter.convertEvent(event).get("event")).toJSONString());
    }

    /**
     * Triggers are never forwarded to native code; only the LDM objects themselves are.
     */
    @Override
    public void onEventTriggerAdded(LdmEventTrigger trigger) {
    }

    @Override
    public void onEventTriggerUpdated(LdmEventTrigger trigger) {
    }

    @Override
    public void onEventTriggerDeleted(LdmEventTrigger trigger) {
    }

    // IVIs
    @Override
    public void onIviAdded(LdmIvi ivi) {
        onIviAdded(Converter.convertIvi(ivi).toJSONString());
    }

    @Override
    public void onIviUpdated(LdmIvi ivi) {
        onIviUpdated(Converter.convertIvi(ivi).toJSONString());
    }

    @Override
    public void onIviDeleted(LdmIvi ivi) {
        onIviDeleted(Converter.convertIvi(ivi).toJSONString());
    }

    @Override
    public void onIviTriggerAdded(LdmIviTrigger trigger) {
    }

    @Override
    public void onIviTriggerUpdated(LdmIviTrigger trigger) {
    }

    @Override
    public void onIviTriggerDeleted(LdmIviTrigger trigger) {
    }

    // POIs
    @Override
    public void onPoiAdded(LdmPoi poi) {
        onPoiAdded(Converter.convertPoi(poi).toJSONString());
    }

    @Override
    public void onPoiUpdated(LdmPoi poi) {
        onPoiUpdated(Converter.convertPoi(poi).toJSONString());
    }

    @Override
    public void onPoiDeleted(LdmPoi poi) {
        onPoiDeleted(Converter.convertPoi(poi).toJSONString());
    }

    @Override
    public void onPoiTriggerAdded(LdmPoiTrigger trigger) {
    }

    @Override
    public void onPoiTriggerUpdated(LdmPoiTrigger trigger) {
    }

    @Override
    public void onPoiTriggerDeleted(LdmPoiTrigger trigger) {
    }

    // Intersections
    @Override
    public void onIntersectionAdded(LdmTopo intersection) {
        onIntersectionAdded(Converter.convertTopo(intersection).toJSONString());
    }

    @Override
    public void onIntersectionUpdated(LdmTopo intersection) {
        onIntersectionUpdated(Converter.convertTopo(intersection).toJSONString());
    }

    @Override
    public void onIntersectionDeleted(LdmTopo intersection) {
        onIntersectionDeleted(Converter.convertTopo(intersection).toJSONString());
    }

    /**
     * SSM and SRM updates are accepted from the LDM but dropped, and no native method is declared
     * for them.
     */
    @Override
    public void onSsmAdded(LdmSsm v) {
    }

    @Override
    public void onSsmUpdated(LdmSsm v) {

    }

    @Override
    public void onSsmDeleted(LdmSsm v) {

    }

    @Override
    public void onSsmTriggerAdded(LdmSsmTrigger v) {

    }

    @Override
    public void onSsmTriggerUpdated(LdmSsmTrigger v) {

    }

    @Override
    public void onSsmTriggerDeleted(LdmSsmTrigger v) {

    }

    @Override
    public void onSrmAdded(LdmSrm v) {

    }

    @Override
    public void onSrmUpdated(LdmSrm v) {

    }

    @Override
    public void onSrmDeleted(LdmSrm v) {

    }

    @Override
    public void onSrmTriggerAdded(LdmSrmTrigger v) {

    }

    @Override
    public void onSrmTriggerUpdated(LdmSrmTrigger v) {

    }

    @Override
    public void onSrmTriggerDeleted(LdmSrmTrigger v) {

    }

    // Local station
    @Override
    public void onLocalStationUpdated(LdmStation station) {
    }

    // MessageConverter .......................................................................................

    @Override
    public LdmEvent parseDENM(byte[] uperData) throws Exception {
        String jsonString = uperDenmToJson(uperData);
        // A null from the native decoder means decoding failed. It becomes an exception here, so
        // callers never receive a null LdmEvent.
        if (jsonString == null) {
            throw new RuntimeException("Decoding DENM failed");
        }
        return Converter.parseEvent((JSONObject) parser.parse(jsonString));
    }

    @Override
    public byte[] convertDENM(LdmEvent event) throws Exception {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public LdmIvi parseIVIM(byte[] uperData) throws Exception {
        String jsonString = uperIvimToJson(uperData);
        if (jsonString == null) {
            throw new RuntimeException("Decoding IVIM failed");
        }
        return Converter.parseIvi((JSONObject) parser.parse(jsonString));
    }

    @Override
    public LdmStation parseCAM(byte[] uperData) throws Exception {
        String jsonString = uperCamToJson(uperData);
        if (jsonString == null) {
            throw new RuntimeException("Decoding CAM failed");
        }
        return Converter.parseStation((JSONObject) parser.parse(jsonString));
    }

    @Override
    public byte[] convertCAM(LdmStation station) throws Exception {
        // This is the reverse of the parse methods: the station becomes the same JSON the listener
        // callbacks send, and native code encodes it into UPER bytes.
        return jsonStationToUper(Converter.convertStation(station).toJSONString());
    }

    @Override
    public LdmTopo parseMAP(byte[] uperData) throws Exception {
        String jsonString = uperMapToJson(uperData);
        if (jsonString == null) {
            throw new RuntimeException("Decoding MAP failed");
        }
        return Converter.parseTopo((JSONObject) parser.parse(jsonString));
    }

    @Override
    public LdmTopo parseSPAT(byte[] uperData, LdmTopo intersection) throws Exception {
        String jsonString = uperSpatToJson(uperData);
        if (jsonString == null) {
            throw new RuntimeException("Decoding SPAT failed");
        }
        JSONObject spat = (JSONObject) parser.parse(jsonString);
        // The SPaT must name the same intersection as the MAP passed in. A missing region counts
        // as 0, so a SPaT with id 12 and no region fails against a MAP with id 12 and region 3. A
        // missing "id" throws NullPointerException.
        long intersectionId = Long.parseLong(spat.get("id").toString());
        long region = spat.containsKey("region")? Long.valueOf(spat.get("region").toString()) : 0;
        if (intersection.getId() != intersectionId || intersection.getRegion() != region) {
            throw new RuntimeException("SPAT intersectionId("+intersectionId+") / region("+region+")" +
                    " does not correspond to MAP intersectionId("+intersection.getId()+") / region("+intersection.getRegion()+")");
        }
        long now = System.currentTimeMillis();
        // With no generationTime the value is 0, which turns off the age check below.
        long generationTime = spat.containsKey("generationTime") ? Long.valueOf(spat.get("generationTime").toString()) : 0;
        // Controlle de date de génération de SPaT obligatoire : ignorer les SPaT générés il y a plus de 10 secondes
        long millisGenerated = now - generationTime;
        // Example: generated at 1000 ms, now 11000 ms, so 1000 + 10000 <= 11000. A SPaT exactly 10
        // s old is already ignored, and the intersection is returned unchanged without an
        // exception.
        if (generationTime != 0 && (generationTime + 10*1000) <= now) {
            LogFactory.getLog().log("Received SPaT that was generated " + (millisGenerated/1000) + "s ago, ignoring");
            return intersection;
        }
        // Traiter les phases de feu
        JSONArray states = (JSONArray) spat.get("states");
        // The raw cast lets the JSONArray be iterated as JSONObjects. An element that is not an
        // object throws ClassCastException inside the loop.
        for (JSONObject state : (Iterable<JSONObject>) (Iterable) states) {
            int signalId = Integer.parseInt(state.get("id").toString());
            LdmLane.SIGNAL_STATE signalState = Converter.signalStateFromInteger(Integer.parseInt(state.get("state").toString()));
            // Pour calculer la durée, il faut comparer à l'heure courante
            long timeOfChange = Long.parseLong(state.get("toc").toString());

            // When the state has no nextChanges, nextPhases stays null, and that null replaces any
            // earlier next phases on the matching lanes.
            List<SignalPhase> nextPhases = null;
            if (state.containsKey("nextChanges")) {
                nextPhases = new ArrayList<>();
                JSONArray nextChanges = (JSONArray) state.get("nextChanges");
                for (JSONObject nextChange : (Iterable<JSONObject>) (Iterable) nextChanges) {
                    SignalPhase nextPhase = new SignalPhase();
                    nextPhase.setSignal(Converter.signalStateFromInteger(Integer.parseInt(nextChange.get("state").toString())));
                    nextPhase.setTimeOfChange(Long.parseLong(nextChange.get("toc").toString()));
                    nextPhases.add(nextPhase);
                }
            }

            // Mettre à jour la topologie
            for (LdmLane currentLane : intersection.getLanes()) {
                // Each lane with this signal id gets its own current SignalPhase, but all such
                // lanes share one nextPhases list instance.
                if (signalId == currentLane.getSignalId()) {
                    SignalPhase currentPhase = new SignalPhase();
                    currentPhase.setSignal(signalState);
                    currentPhase.setTimeOfChange(timeOfChange);
                    currentLane.setCurrentPhase(currentPhase);
                    // Ajouter un timestamp pour la gestion de cache
                    if (generationTime != 0) {
                        currentLane.setSpatDate(generationTime);
                    } else {
                        // With no generationTime (0), the local reception time is used instead.
                        currentLane.setSpatDate(now);
                    }
                    currentLane.setNextPhases(nextPhases);
                }
            }
        }
        // The same intersection object comes back, changed in place. States whose signal id
        // matches no lane change nothing.
        return intersection;
    }

    @Override
    public LdmPoi parsePOIM(byte[] uperData) throws Exception {
        String jsonString = uperPoimToJson(uperData);
        if (jsonString == null) {
            throw new RuntimeException("Decoding POIM failed");
        }
        return Converter.parsePoi((JSONObject) parser.parse(jsonString));
    }

    // JNI exports ....................................................................................

    @Override
    public native void init();
    // CAM
    private native void onLocalStationUpdated(String cam);
    /**
     * These private natives receive the listener callbacks as JSON. They overload the public
     * LdmStation callbacks above by parameter type.
     */
    private native void onStationAdded(String cam);
    private native void onStationUpdated(String cam);
    private native void onStationDeleted(String cam);
    /**
     * The public decoders return JSON text. The parse methods treat a null result as a decode
     * failure.
     */
    public native String uperCamToJson(byte[] uperData);
    public native byte[] jsonStationToUper(String station);
    // DENM
    private native void onEventAdded(String denm);
    private native void onEventUpdated(String denm);
    private native void onEventDeleted(String denm);
    public native String uperDenmToJson(byte[] uperData);
    // IVIM
    private native void onIviAdded(String ivim);
    private native void onIviUpdated(String ivim);
    private native void onIviDeleted(String ivim);
    public native String uperIvimToJson(byte[] uperData);
    // MAP
    private native void onIntersectionAdded(String map);
    private native void onIntersectionUpdated(String map);
    private native void onIntersectionDeleted(String map);
    public native String uperMapToJson(byte[] uperData);
    // SPAT
    public native String uperSpatToJson(byte[] uperData);
    // POIM
    private native void onPoiAdded(String poim);
    private native void onPoiUpdated(String poim);
    private native void onPoiDeleted(String poim);
    public native String uperPoimToJson(byte[] uperData);


}
