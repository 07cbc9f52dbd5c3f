package com.tallevio.cmobile.ui.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.normetec.its.common.EtsiTypes;
import com.tallevio.cmobile.R;

/**
 * Static helpers around the default SharedPreferences. The one-argument getters take their
 * fallback from a string resource named "pref_<key>_default", so each key read that way needs one.
 * For example, "map_type" needs "pref_map_type_default".
 */
public class PreferenceUtils {

    // User preferences

    public static final String CLIENT_ID = "clientid";
    /**
     * Stored values live under these exact strings. Renaming one leaves the value saved under the
     * old name unread.
     */
    public static final String STATION_ID = "stationid2";
    /**
     * Only the presence of this key is checked (contains), so changing the string makes earlier
     * acceptance invisible and the terms dialog asks again.
     */
    public static final String PRIVACY_POLICY = "privacy_policy_20210119";

    public static final String BASELINE_GLOSA = "baseline_glosa";
    public static final String BASELINE_IVS = "baseline_ivs";
    public static final String BASELINE_RHW = "baseline_rhw";
    public static final String BASELINE_SVW = "baseline_svw";
    public static final String MAP_TYPE = "map_type";
    public static final String ENABLE_OVERLAY = "enable_overlay";

    // Debug preferences
    public static final String DRAW_TILE = "draw_current_tile";
    public static final String ENABLE_LOG = "enable_log";
    public static final String IGNORE_TOKEN_EXPIRATION = "ignore_token_expiration";
    public static final String MAP_FILE = "map_file";


    /**
     * station_type is kept as a String (list values) and parsed by getInt, with its default from
     * pref_station_type_default.
     */
    public static EtsiTypes.StationType getStationType(Context context) {
        return getStationType(getInt(context, "station_type"));
    }

    public static EtsiTypes.StationType getStationType(int stationType) {
        return EtsiTypes.StationType.fromValue(stationType);
    }

    /**
     * Returns 0 (no icon) for null, which is what setIcon(0) in the settings screen also uses.
     * Types not listed fall back to the car icon.
     */
    public static int getStationTypeDrawable(EtsiTypes.StationType station) {
        if (null == station) {
            return 0;
        }
        switch (station) {
            case cyclist:
                return R.drawable.ic_bike;
            case heavyTruck:
            case lightTruck:
                return R.drawable.ic_truck;
        }
        return R.drawable.ic_car;
    }

    /**
     * Returns the value of the preference with given name as a String.
     *
     * @param context the app context
     * @param key     the preference name
     * @return the preference value
     */
    public static String getString(Context context, String key) {
        // getIdentifier returns 0 when the resource is missing, and getString(0) then throws
        // Resources.NotFoundException. That happens even when a value is already stored, because
        // the default is resolved first.
        int aDefault = context.getResources().getIdentifier("pref_" + key + "_default", "string", context.getPackageName());
        String defaultValue = context.getString(aDefault);
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * Returns the value of the preference with given name as a boolean.
     *
     * @param context      the app context
     * @param key          the preference name
     * @param defaultValue a custom default value
     * @return the preference value
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * Returns the value of the preference with given name as a boolean.
     *
     * @param context the app context
     * @param key     the preference name
     * @return the preference value
     */
    public static boolean getBoolean(Context context, String key) {
        int aDefault = context.getResources().getIdentifier("pref_" + key + "_default", "string", context.getPackageName());
        // Boolean.valueOf is true only for "true", ignoring case. Any other default text gives
        // false.
        boolean defaultValue = Boolean.valueOf(context.getString(aDefault));
        return getBoolean(context, key, defaultValue);
    }

    /**
     * Returns the value of the preference with given name as an integer.
     *
     * @param context the app context
     * @param key     the preference name
     * @return the preference value
     */
    public static int getInt(Context context, String key) {
        int aDefault = context.getResources().getIdentifier("pref_" + key + "_default", "string", context.getPackageName());
        // Ints are stored as Strings, as list preferences save them, and parsed here. A
        // non-numeric stored or default value throws NumberFormatException.
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(key, context.getString(aDefault)));
    }

    /**
     * Returns the value of the preference with given name as a long.
     *
     * @param context the app context
     * @param key     the preference name
     * @return the preference value
     */
    public static long getLong(Context context, String key) {
        // Unlike getInt, the value must be stored as a real long. A String stored under the same
        // key makes getLong throw ClassCastException.
        int aDefault = context.getResources().getIdentifier("pref_" + key + "_default", "string", context.getPackageName());
        long defaultValue = Long.valueOf(context.getString(aDefault));
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }

    /**
     * Returns the value of the preference with given name as a float.
     *
     * @param context the app context
     * @param key     the preference name
     * @return the preference value
     */
    public static float getFloat(Context context, String key) {
        // The value must be stored as a real float, for example by SeekBarPreference. The default
        // text must parse as a float.
        int aDefault = context.getResources().getIdentifier("pref_" + key + "_default", "string", context.getPackageName());
        float defaultValue = Float.valueOf(context.getString(aDefault));
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, defaultValue);
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue returns -1 when the value is not among the entry values, and
                // the summary is then cleared.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be persisted. This listener only updates the
            // summary.
            return true;
        }
    };

    /**
     * Same summary logic as the bound listener, for preferences that install their own change
     * listener and so lose it.
     */
    public static void setPreferenceSummary(Preference preference, String stringValue) {
        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    public static void bindPreferenceSummaryToValue(Preference preference) {
        // Null is ignored, so findPreference results for keys absent from the layout can be passed
        // directly. Otherwise any existing change listener is replaced. The current value is read
        // with getString, so the key must not be stored as another type.
        if (null == preference) {
            return;
        }
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }
}
