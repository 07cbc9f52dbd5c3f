/*
 * Shows SettingsFragment in the activity's content area and passes each permission result on to it
 * after the base class has handled it. The service connection callbacks are left empty here.
 */
package com.tallevio.cmobile.ui.preferences;

import android.os.Bundle;

import com.tallevio.cmobile.backend.IHostActivity;
import com.tallevio.cmobile.backend.MainService;

/**
 * Hosts SettingsFragment and passes it the permission results.
 */
public class SettingsActivity extends IHostActivity {
    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsFragment = new SettingsFragment();
        // replace, not add, so android.R.id.content holds only this fragment.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Relies on onCreate having set the field before any permission result arrives.
        settingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onServiceConnected(MainService service) {
    }

    @Override
    public void onServiceDisconnected() {
    }
}
