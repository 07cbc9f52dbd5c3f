/*
 * Works out a map zoom level from the current speed. The zoom bounds and the speed limit for each
 * level are read from Config once, at construction. getZoomFromSpeed passes the previous speed and
 * zoom to Constants.zoomFromSpeed, then stores the new pair for the next call, so results depend
 * on the order of calls.
 */
package com.tallevio.cmobile.backend.geomessaging;

import android.content.Context;

import com.normetec.its.common.logs.ILogger;
import com.tallevio.cmobile.Constants;
import com.tallevio.cmobile.utils.Config;
import com.tallevio.geomessaging.AbstractGeomessagingClient;
import com.tallevio.geomessaging.MessageConverter;
import com.tallevio.geomessaging.TokenProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public class AndroidGeomessagingClient extends AbstractGeomessagingClient {
    /** Config: zoom dans les limites */
    private int minZoom = 0;
    private int maxZoom = 0;
    private Map<Integer, Integer> maxSpeedByZoom = new LinkedHashMap<>();
    /** Dernière vitesse reçue */
    private double previousSpeed = 0;
    /** Dernier zoom calculé */
    private int previousZoom = 0;

    public AndroidGeomessagingClient(Context context,  TokenProvider tokenProvider, MessageConverter messageConverter, ILogger logger) {
        super(tokenProvider, messageConverter, logger);
        loadZoomConfiguration();
    }

    @Override
    public int getZoomFromSpeed(double currentSpeed) {
        // The first call sees a previous speed of 0 and a previous zoom of 0.
        int currentZoom = Constants.zoomFromSpeed(currentSpeed, previousSpeed, previousZoom, minZoom, maxSpeedByZoom);
        previousSpeed = currentSpeed;
        previousZoom = currentZoom;
        return currentZoom;
    }


    private void loadZoomConfiguration() {
        if (minZoom == 0 && maxZoom == 0) {
            // Configuration
            minZoom = Config.getInt("mqtt.min_zoom", 15);
            maxZoom = Config.getInt("mqtt.max_zoom", 17);
            try {
                // Minimum et maximum acceptés pour la conversion vitesse->zoom : 12 et 18
                if (minZoom < 12 || maxZoom > 18) {
                    // Any exception lands in the catch block, whether from this range check or
                    // from reading a level key, and restores the built-in defaults. For example,
                    // min_zoom 11 gives the range 15..17 with the default table.
                    throw new RuntimeException();
                }
                // Lire les limites de vitesse pour chaque niveau
                for (int zoom = minZoom; zoom <= maxZoom; zoom++) {
                    int maxSpeed = Config.getInt("mqtt.zoom.level_" + zoom);
                    maxSpeedByZoom.put(zoom, maxSpeed);
                }
            } catch (Exception e) {
                // Par défaut
                minZoom = 15;
                maxZoom = 17;
                maxSpeedByZoom = Constants.DEFAULT_MQTT_ZOOM_BY_SPEED;
            }
        }
    }
}
