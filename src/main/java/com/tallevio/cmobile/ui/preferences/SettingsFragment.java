/*
 * Builds the settings screen from the preferences XML, removes the OBU and debug categories and
 * the CACC switch, and wires summaries and listeners onto the remaining entries. Two flows leave
 * the app and come back through onActivityResult: the overlay switch goes to the system
 * overlay-permission screen, and the map-file choice goes to FilePickerActivity. Each flow is told
 * apart by its request code. The client-id entry deletes the stored identity after a confirmation
 * dialog. The static terms dialog is shared with other callers and records privacy-policy
 * acceptance.
 */
package com.tallevio.cmobile.ui.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.logs.LogFactory;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.IHostActivity;
import com.tallevio.cmobile.ui.filepicker.FilePickerActivity;
import com.tallevio.cmobile.utils.FileUtils;
import com.tallevio.cmobile.utils.KeyStoreManager;

public class SettingsFragment extends PreferenceFragment {

    /**
     * These request codes must stay distinct so onActivityResult and onRequestPermissionsResult
     * can tell the flows apart.
     */
    public static final int OVERLAY_REQUEST = 167;
    public static final int READ_EXTERNAL_STORAGE_REQUEST = 124;

    private static final int MAP_FILE_PICKER_REQUEST = 123;

    private Preference mapFile;
    private ListPreference mapType;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);


        // The summary shows the current value and follows later changes.
        PreferenceUtils.bindPreferenceSummaryToValue(findPreference("startup_nav_app"));

        // STATION
        getPreferenceScreen().removePreference(findPreference("category_obu"));

        // The listener sets both the summary and an icon chosen from the station type.
        final ListPreference stationTypePreference = (ListPreference) findPreference("station_type");
        stationTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                PreferenceUtils.setPreferenceSummary(preference, newValue.toString());
                try {
                    // Any exception here, such as a non-numeric value in Integer.valueOf, clears
                    // the icon instead of failing the change.
                    EtsiTypes.StationType station = PreferenceUtils.getStationType(Integer.valueOf(newValue.toString()));
                    stationTypePreference.setIcon(PreferenceUtils.getStationTypeDrawable(station));
                } catch (Exception e) {
                    stationTypePreference.setIcon(0);
                }
                return true;
            }
        });
        // Runs the listener once with the stored value, so the summary and icon match it before
        // the user changes anything.
        stationTypePreference.getOnPreferenceChangeListener().onPreferenceChange(stationTypePreference, stationTypePreference.getValue());

        getPreferenceScreen().removePreference(findPreference("category_debug"));

        PreferenceCategory enabledServices = (PreferenceCategory) getPreferenceScreen().findPreference("category_enabled_services");
        enabledServices.removePreference(findPreference("enable_cacc"));

        SwitchPreference overlayEnabled = (SwitchPreference) findPreference(PreferenceUtils.ENABLE_OVERLAY);
        if (overlayEnabled != null) {
            overlayEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Turning the switch off is always accepted; turning it on needs overlay
                    // permission.
                    if (getActivity() != null && (boolean) newValue) {
                        IHostActivity activity = (IHostActivity) getActivity();
                        if (!activity.canDrawOverlays()) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                            // Returning false keeps the switch off for now. When the user comes
                            // back, onActivityResult with OVERLAY_REQUEST sets the switch from
                            // canDrawOverlays.
                            startActivityForResult(intent, OVERLAY_REQUEST);
                            return false;
                        }
                    }
                    return true;
                }
            });
        }

        final Preference clientId = findPreference(PreferenceUtils.CLIENT_ID);

        PreferenceUtils.bindPreferenceSummaryToValue(clientId);

        // Clicking the client id offers to delete the device identity after a yes/no confirmation.
        clientId.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                IHostActivity activity = (IHostActivity) getActivity();
                activity.forceOverlayOff();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.delete_identity_confirmation);
                builder.setCancelable(true);
                builder.setPositiveButton(
                        R.string.delete_identity_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The stored client id is removed and the summary cleared only if
                                // the key pair was deleted; otherwise only an error toast is
                                // shown.
                                if (KeyStoreManager.removeKeyPair()) {
                                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove(PreferenceUtils.CLIENT_ID).apply();
                                    clientId.setSummary(null);
                                    Toast.makeText(getActivity(), R.string.delete_identity_success, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), R.string.delete_identity_error, Toast.LENGTH_LONG).show();
                                }
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(
                        R.string.delete_identity_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();

                return true;
            }
        });

        PreferenceUtils.bindPreferenceSummaryToValue(findPreference("app_version"));
        findPreference("terms_and_conditions").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A null listener means nothing extra runs when the dialog is dismissed.
                openTermsAndConditionsDialog(getActivity(), null);
                return true;
            }
        });
        
        
        PreferenceUtils.bindPreferenceSummaryToValue(findPreference("speed_unit"));
    }

    /**
     * The summary is updated to the chosen entry. The mapFile entry is then added to
     * category_debug for the value "offline" and removed for any other value.
     */
    final void onMapTypeChanged(Preference mapType, String newValue) {
        PreferenceUtils.setPreferenceSummary(mapType, newValue);

        if ("offline".equals(newValue)) {
            ((PreferenceCategory) findPreference("category_debug")).addPreference(mapFile);
        } else {
            ((PreferenceCategory) findPreference("category_debug")).removePreference(mapFile);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MAP_FILE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The "selectedFile" extra carries the chosen path, which is shown as the summary
                // and stored under MAP_FILE.
                String result = data.getStringExtra("selectedFile");
                LogFactory.getLog().log(result);

                mapFile.setSummary(result);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(PreferenceUtils.MAP_FILE, result).apply();
            } else {
                // Reached when the picker was cancelled or returned no intent; the stored map file
                // is left as it was.
                LogFactory.getLog().log("Cannot select file");
            }

        } else if (requestCode == OVERLAY_REQUEST) {
            // The result code is not consulted; the stored switch value is taken from
            // canDrawOverlays, so it ends true only if the permission was actually granted in
            // settings.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final IHostActivity activity = (IHostActivity) getActivity();
            boolean value = activity.canDrawOverlays();
            pref.edit().putBoolean(PreferenceUtils.ENABLE_OVERLAY, value).apply();
            SwitchPreference overlayEnabled = (SwitchPreference) findPreference(PreferenceUtils.ENABLE_OVERLAY);
            if (overlayEnabled != null) {
                overlayEnabled.setChecked(value);
            }
        }


        // Other request codes fall through to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called directly on click when permission is held, or after a grant; the chosen path returns
     * under MAP_FILE_PICKER_REQUEST.
     */
    public void showFilePicker() {
        Intent intent = new Intent(getActivity(), FilePickerActivity.class);
        startActivityForResult(intent, MAP_FILE_PICKER_REQUEST);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == READ_EXTERNAL_STORAGE_REQUEST) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                LogFactory.getLog().log("Permission granted");
                // A denial or cancelled request does nothing, so the user must click again to be
                // asked once more.
                showFilePicker();
            }
        }
    }

    /**
     * Shows the privacy policy as HTML in a full-screen dialog. Its buttons depend on whether the
     * policy has already been accepted.
     */
    public static void openTermsAndConditionsDialog(final Activity activity, DialogInterface.OnDismissListener listener) {
        try {
            final Dialog dialog = new Dialog(activity, R.style.AppTheme);

            View mainView = activity.getLayoutInflater().inflate(R.layout.terms_and_conditions_dialog, null);
            ((TextView) mainView.findViewById(R.id.content)).setText(Html.fromHtml(FileUtils.readTextFile(activity, R.raw.privacy_policy)));

            Button buttonNeutral = (Button) mainView.findViewById(R.id.negative_button);

            Button buttonAccept = (Button) mainView.findViewById(R.id.positive_button);

            // Acceptance is detected by the key's presence alone, whatever boolean is stored under
            // it.
            boolean privacyPolicyAccepted = PreferenceManager.getDefaultSharedPreferences(activity).contains(PreferenceUtils.PRIVACY_POLICY);

            // Before acceptance, back and outside touches can't dismiss the dialog, so the user
            // must accept or decline.
            dialog.setCancelable(privacyPolicyAccepted);

            if (privacyPolicyAccepted) {
                buttonAccept.setText(R.string.terms_and_conditions_close);

                buttonAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                buttonNeutral.setVisibility(View.GONE);

            } else {
                buttonAccept.setText(R.string.terms_and_conditions_accept);

                buttonAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PreferenceUtils.PRIVACY_POLICY, true).apply();
                        dialog.dismiss();
                    }
                });

                buttonNeutral.setText(R.string.terms_and_conditions_decline);

                buttonNeutral.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Declining broadcasts "exit_cmobile" and finishes the calling activity.
                        activity.sendBroadcast(new Intent("exit_cmobile"));
                        activity.finish();
                    }
                });
            }

            // The listener also runs after accept, close and decline, since each of them dismisses
            // the dialog.
            if (listener != null) {
                dialog.setOnDismissListener(listener);
            }
            dialog.setContentView(mainView);
            dialog.show();
        } catch (Exception e) {
            // Any failure while building the dialog, for example reading the policy text, shows an
            // error toast instead of the dialog.
            Toast.makeText(activity, R.string.terms_and_conditions_error, Toast.LENGTH_LONG).show();
        }
    }

}
