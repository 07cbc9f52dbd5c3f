/*
 * Persists one map viewport and the auto-center flag in a private SharedPreferences file named by
 * the caller; MapFragment uses its class simple name. Doubles are stored as raw long bits so
 * position and scale keep full precision. save clears the file and writes every key; load restores
 * only when latitude, longitude and scale exist, and also pushes the saved auto-center flag into
 * the fragment.
 */
package com.tallevio.cmobile.ui.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import org.oscim.core.MapPosition;
import org.oscim.map.Map;

/**
 * Save/restore MapPosition, and autocenter state for a map
 */
public class MapPreferencesExtended
{
    Context ctx;

    private static final String KEY_LATITUDE = "latitude";

    private static final String KEY_LONGITUDE = "longitude";

    private static final String KEY_SCALE = "scale";

    private static final String KEY_ORIENTATION = "orientation";

    private static final String KEY_TILT = "tilt";
    private static final String KEY_AUTOCENTER = "autocenter";

    private final String PREFERENCES_FILE;

    public MapPreferencesExtended(String preferences_file, Context ctx)
    {
        this.ctx = ctx;
        this.PREFERENCES_FILE = preferences_file;
    }

    public void clear()
    {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        Editor edit = prefs.edit();
        edit.clear();
        edit.apply();
    }

    private void putDouble(Editor editor, final String key, final double value)
    {
        // doubleToLongBits and longBitsToDouble round-trip the exact value, which putFloat would
        // not.
        editor.putLong(key, Double.doubleToLongBits(value));
    }

    private double getDouble(final SharedPreferences prefs, final String key)
    {
        // A missing key yields bits 0, i.e. 0.0.
        return Double.longBitsToDouble(prefs.getLong(key, 0));
    }

    private void putFloat(Editor editor, final String key, final float value)
    {
        editor.putFloat(key, value);
    }

    private float getFloat(final SharedPreferences prefs, final String key)
    {
        return prefs.getFloat(key, 0);
    }

    private void putBoolean(Editor editor, final String key, final boolean value)
    {
        editor.putBoolean(key, value);
    }

    private boolean getBoolean(final SharedPreferences prefs, final String key)
    {
        // Defaults to true so auto-center is on when no flag was saved.
        return prefs.getBoolean(key, true);
    }


    public void save(Map map, boolean isAutoCenter)
    {
        save(map.getMapPosition(), isAutoCenter);
    }


    /**
     * Se sauvegarder
     * @param position
     * @param isAutoCenter
     */
    public void save(MapPosition position, boolean isAutoCenter)
    {
        Editor edit = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit();
        // Clearing first drops stale keys; apply writes asynchronously, so a later load in the
        // same process still sees the values.
        edit.clear();
        // y goes under the latitude key and x under longitude; load reads them back into the same
        // fields, so they round-trip whatever units MapPosition uses.
        putDouble(edit, KEY_LATITUDE, position.y);
        putDouble(edit, KEY_LONGITUDE, position.x);
        putDouble(edit, KEY_SCALE, position.scale);
        putFloat(edit, KEY_TILT, position.tilt);
        putFloat(edit, KEY_ORIENTATION, position.bearing);
        putBoolean(edit, KEY_AUTOCENTER, isAutoCenter);
        edit.apply();
    }

    private static boolean containsViewport(SharedPreferences prefs)
    {
        // Tilt and orientation are optional and read back as 0 when absent.
        return prefs.contains(KEY_LATITUDE) && prefs.contains(KEY_LONGITUDE) && prefs.contains(KEY_SCALE);
    }

    public boolean load(Map map, MapFragment fragment)
    {
        MapPosition mapPosition = map.getMapPosition();
        // The position is filled in place and applied to the map only on success.
        boolean success = load(mapPosition, fragment);

        if (success)
        {
            map.setMapPosition(mapPosition);
        }

        return success;
    }

    /**
     * Remise en position de départ
     * @param mapPosition
     * @param fragment
     * @return
     */
    public boolean load(MapPosition mapPosition, MapFragment fragment)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        if (containsViewport(prefs))
        {
            mapPosition.x = getDouble(prefs, KEY_LONGITUDE);
            mapPosition.y = getDouble(prefs, KEY_LATITUDE);
            mapPosition.scale = getDouble(prefs, KEY_SCALE);
            mapPosition.tilt = getFloat(prefs, KEY_TILT);
            mapPosition.bearing = getFloat(prefs, KEY_ORIENTATION);

            // The saved auto-centering flag comes back with the viewport; it is on when none was
            // saved.
            fragment.setAutoCenter(getBoolean(prefs, KEY_AUTOCENTER));

            return true;
        }
        else
        {
            // With no viewport the scale is set to 32768 (1 << 15) and false is returned, so
            // load(Map) does not apply it.
            mapPosition.scale = 1 << 15;
            return false;
        }
    }
}
