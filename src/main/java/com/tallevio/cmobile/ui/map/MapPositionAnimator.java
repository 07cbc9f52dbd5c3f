/*
 * Background thread that smooths vehicle position updates into map camera frames at about 30 per
 * second. setPosition, called from another thread, moves the current state to previous, picks a
 * zoom from speed through Constants.zoomFromSpeed and damps small heading changes; run reads that
 * state under the same lock and interpolates latitude, longitude, heading and zoom scale from
 * previous to current, passing each frame to the listener. Zoom limits are read once from Config
 * on the first position change, and close stops the loop and drops the listener.
 */
package com.tallevio.cmobile.ui.map;

import com.normetec.its.common.mapmatching.MapMatching;
import com.tallevio.cmobile.Constants;
import com.tallevio.cmobile.utils.Config;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapPositionAnimator extends Thread
{
    /**
     * Frame period is 1000 / 30 = 33 ms with integer division.
     */
    public static final int FPS = 30;


    private int minMapZoom = 0;
    private int maxMapZoom = 0;
    /**
     * Zoom level to the highest speed allowed at that level, filled in ascending zoom order.
     */
    private Map<Integer, Integer> maxMapSpeedByZoom = new LinkedHashMap<Integer, Integer>();

    private double currentLat = 0.0;
    private double currentLon = 0.0;
    private double currentHeading = 0;
    private double currentSpeed = 0;
    private int currentZoom = 0;

    private double previousLat = 0;
    private double previousLon = 0.0;
    private double previousHeading = 0;
    private double previousSpeed = 0;
    private int previousZoom = 0;

    private int interpolationStep = 0;
    /**
     * Signed heading change from previous to current, kept within -180..180 so interpolation turns
     * the short way.
     */
    private double bearingDeviation = 0;

    /**
     * Set when a new fix lies more than 75 away from the last one; frames then snap to the current
     * values instead of interpolating.
     */
    private boolean positionJumped = false;
    private boolean cancelled = false;

    /**
     * close sets this to null from another thread, so run copies it to a local before the null
     * check.
     */
    public MapPositionListener listener;

    public MapPositionAnimator(MapPositionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        try
        {
            while (!cancelled)
            {
                long currentTime = System.currentTimeMillis();

                double lat = 0;
                double lon = 0;
                double heading = 0;
                double zoom = 0;

                synchronized (this)
                {
                    // Frames are produced for FPS * 3 = 90 steps after each change; the formulas
                    // divide by FPS, so step 30 lands on the current values and later steps
                    // continue past them at the same rate.
                    if (interpolationStep < FPS * 3)
                    {
                        // All previous values at zero means no earlier fix, so the first frame
                        // snaps to the current position.
                        if (!positionJumped && (previousLat != 0 || previousLon != 0 || previousHeading != 0 || previousZoom != 0))
                        {
                            lat = previousLat + (currentLat - previousLat) / FPS * interpolationStep;
                            lon = previousLon + (currentLon - previousLon) / FPS * interpolationStep;
                            // Adding 360 before the modulo keeps the heading in 0..360; e.g.
                            // previous 350, deviation +20, step 15 gives 360, then (360 + 360) %
                            // 360 = 0.
                            heading = (previousHeading + bearingDeviation / FPS * interpolationStep + 360.0) % 360.0;
                            // Zoom levels become scales 2^z so interpolation is linear in scale;
                            // from 17 to 18 (131072 to 262144) step 15 gives 196608.
                            double zoomPrevious = 1 << previousZoom;
                            double zoomCurrent = 1 << currentZoom;
                            zoom = zoomPrevious + (zoomCurrent - zoomPrevious) / FPS * interpolationStep;

                            interpolationStep++;
                        }
                        else
                        {
                            lat = currentLat;
                            lon = currentLon;
                            heading = currentHeading;
                            zoom = 1 << currentZoom;
                        }
                    }
                }

                // No frame is sent while lat, lon or zoom is zero, which covers the start state
                // and steps from 90 on.
                if (lat != 0 && lon != 0 && zoom != 0)
                {
                    MapPositionListener currentListener = listener;
                    if (currentListener != null)
                    {
                        currentListener.onMapPositionComputed(lat, lon, heading, zoom);
                    }
                }

                long diffTime = System.currentTimeMillis() - currentTime;

                // Sleeps only the remainder of the frame period, so slow listeners shorten the
                // pause rather than adding to it.
                if (diffTime < (1000 / FPS))
                {
                    Thread.sleep((1000 / FPS) - diffTime);
                }
            }
        }
        catch (InterruptedException e)
        {
        }
    }


    public synchronized void setPosition(double lat, double lon, double heading, double speed)
    {
        // A fix at identical coordinates is ignored, so a heading or speed change alone does not
        // restart interpolation.
        if (lat != currentLat || lon != currentLon)
        {
            loadZoomConfiguration();

            previousLat = currentLat;
            previousLon = currentLon;
            previousHeading = currentHeading;
            previousSpeed = currentSpeed;
            previousZoom = currentZoom;

            interpolationStep = 0;

            currentLat = lat;
            currentLon = lon;

            positionJumped = MapMatching.distance(previousLat, previousLon, lat, lon) > 75;

            currentSpeed = speed;

            currentZoom = Constants.zoomFromSpeed(currentSpeed, previousSpeed, previousZoom, minMapZoom, maxMapSpeedByZoom);

            // Raw heading change folded to the shortest turn; previous 350 and new 10 give -340,
            // folded to +20.
            double localHeading = heading - previousHeading;

            if (localHeading > 180.0)
            {
                localHeading -= 360.0;
            }

            if (localHeading < -180.0)
            {
                localHeading += 360;
            }

            // Large turns and jumps are taken at once; smaller turns move 30 percent of the way,
            // e.g. previous 100 and new 110 give 103.
            if (positionJumped || Math.abs(localHeading) > 20.0)
            {
                currentHeading = heading;
            }
            else
            {
                currentHeading = previousHeading + localHeading * 0.3;
            }

            bearingDeviation = currentHeading - previousHeading;
            if (bearingDeviation > 180.0)
            {
                bearingDeviation -= 360.0;
            }

            if (bearingDeviation < -180.0)
            {
                bearingDeviation += 360.0;
            }
        }
    }


    private void loadZoomConfiguration()
    {
        // Both limits at zero means the configuration is not loaded yet, so it is read once.
        if (minMapZoom == 0 && maxMapZoom == 0)
        {
            minMapZoom = Config.getInt("map.min_zoom", 17);
            maxMapZoom = Config.getInt("map.max_zoom", 18);

            try
            {
                // A range outside 16..20 or any exception while reading per-level speeds falls
                // back to zooms 17..18 and the default speed table.
                if (minMapZoom < 16 || maxMapZoom > 20)
                {
                    throw new RuntimeException();
                }

                for (int i = minMapZoom; i <= maxMapZoom; i++)
                {
                    maxMapSpeedByZoom.put(i, Config.getInt("map.zoom.level_" + i));
                }
            }
            catch (Exception e)
            {
                minMapZoom = 17;
                maxMapZoom = 18;

                maxMapSpeedByZoom = Constants.DEFAULT_MAP_ZOOM_BY_SPEED;
            }
        }
    }

    /**
     * Release the animator
     */
    public void close()
    {
        // The interrupt breaks a sleep in progress, so run leaves through the InterruptedException
        // instead of waiting out the frame.
        cancelled = true;
        interrupt();
        listener = null;
    }


    public interface MapPositionListener
    {
        void onMapPositionComputed(double lat, double lon, double heading, double zoom);
    }
}
