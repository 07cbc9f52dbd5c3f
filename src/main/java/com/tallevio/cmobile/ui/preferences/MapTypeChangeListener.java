/*
 * Forwards each new preference value, as a string, to SettingsFragment.onMapTypeChanged and always
 * accepts it.
 */
package com.tallevio.cmobile.ui.preferences;

import android.preference.Preference;

class MapTypeChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsFragment fragment;

    MapTypeChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String value = newValue.toString();
        fragment.onMapTypeChanged(preference, value);
        // Accepting lets the framework persist the new value.
        return true;
    }
}
