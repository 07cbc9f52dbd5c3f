/*
 * Works out the speed unit from the speed_unit preference or the device locale, converts speeds
 * into it, and holds each unit's display text.
 */
package com.tallevio.cmobile.utils;

import android.content.Context;
import android.os.Build;

import com.tallevio.cmobile.ui.preferences.PreferenceUtils;

import java.util.Locale;

public class Utils {

    /**
     * "auto" gives MPH when the current locale equals Locale.UK and KMH otherwise.
     * Any other value must name a SpeedUnit case-insensitively, e.g. "mph".
     */
    public static SpeedUnit getSpeedUnit(Context context) {
        String speedUnitPreference = PreferenceUtils.getString(context, "speed_unit");
        if ("auto".equals(speedUnitPreference)) {
            // Locale.UK is en_GB, so en_US or a bare English locale still give KMH.
            return Locale.UK.equals(getLocale(context)) ? SpeedUnit.MPH : SpeedUnit.KMH;
        }
        return SpeedUnit.valueOf(speedUnitPreference.toUpperCase());
    }

    /**
     * Input is taken as km/h: KMH returns it unchanged and MPH scales it, so 100 becomes 62.1371.
     */
    public static double convertToLocalSpeed(Context context, double speed) {
        SpeedUnit unit = getSpeedUnit(context);
        switch (unit) {
            case KMH:
                return speed;
            case MPH:
                return speed * 0.621371;
            default:
                throw new RuntimeException("Cannot get current speed unit");
        }
    }

    public static Locale getLocale(Context context) {
        // From API 24 the first entry of the configured locale list is used; earlier releases read
        // the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    public enum SpeedUnit {
        KMH("km/h"),
        MPH("mph");

        private final String displayString;

        SpeedUnit(String displayText) {
            this.displayString = displayText;
        }

        public String toDisplayString() {
            return displayString;
        }
    }
}
