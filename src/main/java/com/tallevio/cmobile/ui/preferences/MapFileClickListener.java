/*
 * Handles a settings click by switching off the host activity's overlay and then opening the
 * fragment's file picker. If storage-read permission is not yet held, it asks for that permission
 * first. The picker is then opened only after the permission result comes back as granted.
 */
package com.tallevio.cmobile.ui.preferences;

import android.Manifest;
import android.content.pm.PackageManager;
import android.preference.Preference;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.normetec.its.common.logs.LogFactory;
import com.tallevio.cmobile.backend.IHostActivity;

class MapFileClickListener implements Preference.OnPreferenceClickListener {
    final SettingsFragment fragment;

    MapFileClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A detached fragment has no activity, so the click is then ignored, though it is still
        // reported as handled.
        if (fragment.getActivity() != null) {
            // The hosting activity must implement IHostActivity or this cast throws
            // ClassCastException.
            IHostActivity activity = (IHostActivity) fragment.getActivity();
            activity.forceOverlayOff();

            if (ContextCompat.checkSelfPermission(fragment.getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted; request it. The result is
                // delivered to SettingsFragment.onRequestPermissionsResult.
                ActivityCompat.requestPermissions(fragment.getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        SettingsFragment.READ_EXTERNAL_STORAGE_REQUEST);
            } else {
                // Permission is already held, so the picker opens directly and its result returns
                // to SettingsFragment.onActivityResult.
                LogFactory.getLog().log("Show file picker");
                fragment.showFilePicker();
            }
        }
        // Returning true tells the framework the click was consumed, whichever branch ran.
        return true;
    }

}
