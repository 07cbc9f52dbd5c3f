package com.tallevio.cmobile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Constants {

    /**
     * Zoom des tuiles MQTT -> plus grande vitesse (km/h) servie par ce niveau.
     */
    public static final Map<Integer, Integer> DEFAULT_MQTT_ZOOM_BY_SPEED;

    /**
     * Zoom de la carte -> plus grande vitesse (km/h) servie par ce niveau.
     */
    public static final Map<Integer, Integer> DEFAULT_MAP_ZOOM_BY_SPEED;

    static {
        Map<Integer, Integer> mqtt = new LinkedHashMap<>();
        mqtt.put(15, Integer.MAX_VALUE);
        mqtt.put(16, 70);
        mqtt.put(17, 30);
        DEFAULT_MQTT_ZOOM_BY_SPEED = Collections.unmodifiableMap(mqtt);

        Map<Integer, Integer> map = new LinkedHashMap<>();
        map.put(17, Integer.MAX_VALUE);
        map.put(18, 50);
        DEFAULT_MAP_ZOOM_BY_SPEED = Collections.unmodifiableMap(map);
    }

    /**
     * Plus grand zoom dont la vitesse maximale couvre la vitesse courante, minZoom sinon. En
     * ralentissant, le zoom plus fin n'est pris qu'une fois la vitesse precedente aussi dans sa
     * plage, pour ne pas osciller autour d'un seuil.
     */
    public static int zoomFromSpeed(double currentSpeed, double previousSpeed, int previousZoom, int minZoom, Map<Integer, Integer> maxSpeedByZoom) {
        int zoom = minZoom;
        for (Map.Entry<Integer, Integer> level : maxSpeedByZoom.entrySet()) {
            if (currentSpeed <= level.getValue() && level.getKey() > zoom) {
                zoom = level.getKey();
            }
        }
        if (zoom > previousZoom && previousZoom >= minZoom && previousSpeed > maxSpeedByZoom.get(zoom)) {
            return previousZoom;
        }
        return zoom;
    }
}
