/*
 * Supplies an LDM built only from the device's own GPS fixes. The constructor registers for every
 * GPS update on the main looper, and onLocationChanged keeps the latest fix and its receive time.
 * list(), also reached through getActualLdm, turns a fix younger than 2100 ms into the local
 * station, with a heading that only moves once the car has travelled far enough. The provider
 * callbacks and list() share providerEnabled and error, which getError reports. Every write method
 * ignores its input, and the create methods that return a long return 0.
 */
package com.tallevio.cmobile.backend.ldmprovider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.LdmEvent;
import com.normetec.its.common.ldm.LdmIvi;
import com.normetec.its.common.ldm.LdmPoi;
import com.normetec.its.common.ldm.LdmSrm;
import com.normetec.its.common.ldm.LdmStation;
import com.normetec.its.common.ldmprovider.ILdmProvider;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.time.ITimeProvider;
import com.normetec.its.common.time.SystemTimeProvider;
import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.backend.location.FakeGpsNmea;

import java.util.ArrayList;
import java.util.List;

public class InternalGpsLdmProvider implements ILdmProvider, LocationListener {

    private final MainService context;
    
    /**
     * Heading in degrees kept between list() calls and reused while the car barely moves.
     */
    private float currentHeading = 0;

    /**
     * Fix the heading was last measured from; it stays null until list() first sees a fresh fix.
     */
    private Location headingReference;

    private boolean providerEnabled;
    
    /**
     * Receive time taken from timeProvider rather than the fix's own timestamp, so freshness is
     * judged by when the fix arrived.
     */
    private long lastLocationDate;

    private Location lastLocation;
    
    private static final long MAX_GPS_DATE = 2100;

    private ILdmProvider.LdmError error = null;

    private ITimeProvider timeProvider;

    private FakeGpsNmea fakeGps;

    public InternalGpsLdmProvider(MainService context) {
        providerEnabled = true;
        this.context = context;
        timeProvider = new SystemTimeProvider();
        try {
            LogFactory.getLog().log("Using GPS");
            LocationManager sensorManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (sensorManager!=null) {
                // A minimum time and distance of zero ask for every fix, and passing the main
                // looper delivers the callbacks on that thread.
                sensorManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, this, Looper.getMainLooper());
                fakeGps = null;
            } else {
                throw new RuntimeException("Cannot get LocationManager");
            }
        } catch (SecurityException e) {
            error = LdmError.NO_GPS;
            // A missing location permission makes construction fail with a RuntimeException.
            throw new RuntimeException("Permission error", e);
        }
    }

    @Override
    public void cancelAllSrm() {

    }

    @Override
    public void cancelSrm(long srmId) {

    }

    @Override
    public void close() {
        LocationManager sensorManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (sensorManager !=null) {
            try {
                sensorManager.removeUpdates(this);
            } catch (SecurityException e) {
                LogFactory.getLog().log("Unable to unregister from GPS provider");
            }
        }
        if (fakeGps!=null) {
            fakeGps.cancel();
        }
    }

    @Override
    public long createEvent(LdmEvent event) {
        return 0;
    }

    @Override
    public void createEvents(List<LdmEvent> events) {

    }

    @Override
    public long createIvi(LdmIvi ivi) {
        return 0;
    }

    @Override
    public long createPoi(LdmPoi poi) {
        return 0;
    }

    @Override
    public void createSrm(LdmSrm srm) {

    }

    @Override
    public void deleteEvent(LdmEvent event) {

    }

    @Override
    public void deleteIvi(LdmIvi ivi) {

    }

    @Override
    public void deletePoi(LdmPoi poi) {

    }

    @Override
    public Ldm getActualLdm() {
        return list();
    }

    @Override
    public LdmError getError() {
        return error;
    }

    @Override
    public Ldm list() {
        // A disabled provider yields null rather than an empty Ldm.
        if (!providerEnabled) {
            error = LdmError.NO_GPS;
            return null;
        }
        Ldm ldm=new Ldm();
        // A fix older than 2100 ms leaves the Ldm without a local station and sets error to
        // NO_GPS.
        if (timeProvider.timeInMillis()-lastLocationDate<MAX_GPS_DATE) {
            error = null;
            LdmStation station = new LdmStation();
            station.setLatitude(lastLocation.getLatitude());
            station.setLongitude(lastLocation.getLongitude());
            station.setAltitude(lastLocation.getAltitude());
            // Location speed is in m/s, so 10 m/s becomes 36 km/h, and the heading test below
            // compares this km/h value.
            station.setSpeed(lastLocation.getSpeed()*3.6);
            if (headingReference==null) {
                headingReference = lastLocation;
                currentHeading = headingReference.getBearing();
            } else {
                float distance = headingReference.distanceTo(lastLocation);
                double speed = station.getSpeed();
                // The bearing changes only after the car is more than 5 m from the reference at
                // over 4 km/h. This keeps a stopped or crawling car from taking its heading from
                // GPS noise.
                if (distance>5 && speed>4) {
                    currentHeading=headingReference.bearingTo(lastLocation);
                    headingReference = lastLocation;
                }
            }
            // bearingTo returns -180 to 180 degrees, so -90 becomes 270, and the int cast then
            // drops the fraction.
            if (currentHeading<0)
                currentHeading+=360;
            station.setHeading((int)currentHeading);
            station.setType(LdmStation.STATION_TYPE.BASIC_CAR);
            station.setTime(lastLocation.getTime());
            ldm.setLocalStation(station);
        } else {
            // A fresh fix or onProviderEnabled sets error back to null.
            error = LdmError.NO_GPS;
        }

        // Every list is set even when there is no local station, so callers get empty lists rather
        // than nulls.
        ldm.setStations(new ArrayList<LdmStation>());
        ldm.setEvents(new ArrayList<LdmEvent>());
        ldm.setTopos(new ArrayList<>());
        ldm.setIvis(new ArrayList<LdmIvi>());
        ldm.setPois(new ArrayList<LdmPoi>());
        ldm.setEventTriggers(new ArrayList<>());
        ldm.setIviTriggers(new ArrayList<>());
        ldm.setPoiTriggers(new ArrayList<>());
        return ldm;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Any received fix marks the provider enabled again; list() clears error once it is fresh.
        providerEnabled = true;
        lastLocation=loc;
        lastLocationDate = timeProvider.timeInMillis();        
    }

    @Override
    public void onProviderDisabled(String provider) {
        LogFactory.getLog().log("GPS provider disabled : " + provider);
        // Setting both flags makes list() return null until onProviderEnabled runs or a new fix
        // arrives.
        error = LdmError.NO_GPS;
        providerEnabled=false;
    }

    @Override
    public void onProviderEnabled(String provider) {
        LogFactory.getLog().log("GPS provider enabled : " + provider);
        error = null;
        providerEnabled = true;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        
    }
}
