/*
 * Shows a parking-destination banner whose text, colour, icon and yes/no buttons depend on the
 * destination status. onLdmUpdate logs the presentation for two statuses and builds an identity
 * string that decides whether to release the show lock. It then hands the destination to
 * updateParkingView on the UI thread and shows or hides the banner. updateParkingView derives
 * every display value from the status and writes only the values that differ from the cached last*
 * fields, so repeated identical updates neither reset the texts nor replace the click listeners.
 * Button clicks either hide and lock the banner or call the parking manager.
 */
package com.tallevio.cmobile.ui.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetec.its.common.ldm.Ldm;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.logging.IntercorLogCreator;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.beans.ParkingDestination;
import com.tallevio.cmobile.ui.parking.ParkingAdapter;
import com.tallevio.its.intercorlog.action.PoiAction;

public class ParkingDestinationFragment extends AnimatedFragment {

    /**
     * These mode keys are compared in updateParkingView to decide button text and listener; a null
     * mode hides the button.
     */
    private static final String YES_BUTTON_REACHED = "REACHED";
    private static final String YES_BUTTON_HIDE = "HIDE";
    private static final String NO_BUTTON_NOT_REACHED = "NOT_REACHED";
    private static final String NO_BUTTON_CANCEL = "CANCEL";

    private View root;

    /**
     * The cache of the last values written to the widgets. The strings start null, so the first
     * update always writes them, while color and icon start at 0.
     */
    private String lastMainText;
    private String lastSecondaryText;
    private int lastColor;
    private int lastIcon;
    private String lastYesButton;
    private String lastNoButton;

    private TextView mainTextView;
    private TextView secondaryTextView;
    private Button yes;
    private Button no;
    private ImageView iconView;

    private String lastShownAlertIdentifier = null;

    public static ParkingDestinationFragment createInstance(int animationIn, int animationOut) {
        ParkingDestinationFragment fragment = new ParkingDestinationFragment();

        Bundle args = new Bundle();
        args.putInt("animationIn", animationIn);
        args.putInt("animationOut", animationOut);

        // The layout is stored in the arguments, but inflate loads fragment_upa directly instead
        // of reading this value.
        args.putInt("layout", R.layout.fragment_upa);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View getAnimatedView() {
        return root;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflate(inflater);
    }

    protected View inflate(LayoutInflater inflater) {
        root = inflater.inflate(R.layout.fragment_upa, null);
        root.setVisibility(View.INVISIBLE);

        iconView = root.findViewById(R.id.icon);
        mainTextView = root.findViewById(R.id.mainText);
        secondaryTextView = root.findViewById(R.id.secondaryText);
        yes = root.findViewById(R.id.buttonYes);
        no = root.findViewById(R.id.buttonNo);

        return root;
    }

    @Override
    public void onApplicationStateChange(ApplicationState state) {
    }

    @Override
    public void onLdmUpdate(Ldm ldm, final Alerts alerts) {
        if(service == null) {
            return;
        }

        // The presentation is logged only for the driving and confirmed statuses, with the final
        // flag set to true.
        if((alerts.currentParkingDestination != null) && ((alerts.currentParkingDestination.status == ParkingDestination.ParkingDestinationStatus.DRIVING_TO_SELECTED_DESTINATION) || (alerts.currentParkingDestination.status == ParkingDestination.ParkingDestinationStatus.REACHED_PARKING_CONFIRMED))) {
            IntercorLogCreator.getInstance().logPoiAction(alerts.previousParkingDestination, alerts.currentParkingDestination, PoiAction.MODEL__PRESENTATION, true);
        }

        if(alerts.currentParkingDestination != null) {
            // Id and status name are joined with no separator. Provider "P", id "42" and
            // REACHED_PARKING give "P_42REACHED_PARKING", so a status change alone makes a new
            // identity.
            String identifier = alerts.currentParkingDestination.parking.getProviderId() + "_" + alerts.currentParkingDestination.parking.getId() + alerts.currentParkingDestination.status.name();
            if((alerts.currentParkingDestination.status == ParkingDestination.ParkingDestinationStatus.DRIVING_TO_SELECTED_DESTINATION) || (alerts.currentParkingDestination.status == ParkingDestination.ParkingDestinationStatus.REACHED_PARKING_CONFIRMED)) {
                // Force update upa view when parking status change (free places)
                identifier += ParkingAdapter.getParkingText(service, alerts.currentParkingDestination.parking);
            }
            if(!identifier.equals(this.lastShownAlertIdentifier)) {
                releaseShowLock(); // New display, release the last lock
            }
            this.lastShownAlertIdentifier = identifier;

            updateParkingView(alerts.currentParkingDestination);
        }

        // Show and hide receive true only on the change from no destination to one, or from one to
        // none.
        if(alerts.currentParkingDestination == null) {
            hide(alerts.previousParkingDestination != null);
        }
        else {
            show(alerts.previousParkingDestination == null);
        }
    }

    private void updateParkingView(final ParkingDestination current) {
        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Precaution, it should not happen ...
                if(service == null) {
                    return;
                }

                // Update texts
                String val = "";
                String secondaryVal = "";
                String yesButton = null;
                String noButton = null;
                int color = 0;
                int icon = 0;
                // While driving, the banner shows the destination name, the parking text and its
                // colour, and offers hide and cancel.
                if(current.status == ParkingDestination.ParkingDestinationStatus.DRIVING_TO_SELECTED_DESTINATION) {
                    val = service.getString(R.string.upa_driving_to, current.parking.getLocation().getName());

                    secondaryVal = ParkingAdapter.getParkingText(service, current.parking);
                    color = ParkingAdapter.getParkingColorResId(service, current.parking);
                    icon = R.drawable.ic_nav;

                    yesButton = YES_BUTTON_HIDE;
                    noButton = NO_BUTTON_CANCEL;
                }
                else if(current.status == ParkingDestination.ParkingDestinationStatus.REACHED_PARKING) {
                    val = service.getString(R.string.upa_reached_confirmation, current.parking.getLocation().getName());

                    icon = R.drawable.ic_help;

                    yesButton = YES_BUTTON_REACHED;
                    noButton = NO_BUTTON_NOT_REACHED;
                }
                else if(current.status == ParkingDestination.ParkingDestinationStatus.REACHED_PARKING_CONFIRMED) {
                    val = service.getString(R.string.upa_reached_confirmed, current.parking.getLocation().getName());

                    secondaryVal = ParkingAdapter.getParkingText(service, current.parking);
                    color = ParkingAdapter.getParkingColorResId(service, current.parking);
                    icon = R.drawable.ic_reached;

                    yesButton = YES_BUTTON_HIDE;
                }
                if((lastMainText == null) || (!lastMainText.equals(val))){
                    mainTextView.setText(val);
                    lastMainText = val;
                }
                // A null cache or a changed text triggers the write; an empty secondary text also
                // collapses its view.
                if((lastSecondaryText == null) || (!lastSecondaryText.equals(secondaryVal))){
                    secondaryTextView.setText(secondaryVal);
                    secondaryTextView.setVisibility(secondaryVal.isEmpty() ? View.GONE : View.VISIBLE);
                    lastSecondaryText = secondaryVal;
                }
                // Because lastColor starts at 0, a first update with color 0 (the reached status)
                // never calls setTextColor.
                if(lastColor != color) {
                    secondaryTextView.setTextColor(color);
                    lastColor = color;
                }
                // Likewise, a first icon of 0 is not written; a later change back to 0 passes 0 to
                // setImageResource.
                if(lastIcon != icon) {
                    iconView.setImageResource(icon);
                    lastIcon = icon;
                }

                // Update yes/no buttons
                if((lastYesButton == null) || (!lastYesButton.equals(yesButton))) {
                    if(yesButton == null) {
                        yes.setVisibility(View.GONE);
                    }
                    else {
                        if(YES_BUTTON_HIDE.equals(yesButton)) {
                            yes.setText(R.string.upa_hide);
                            yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The hide and not-reached buttons both call hideAndLock, one
                                    // from the yes side and one from the no side.
                                    hideAndLock();
                                }
                            });
                        }
                        else if(YES_BUTTON_REACHED.equals(yesButton)) {
                            yes.setText(R.string.upa_confirm);
                            yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Check service is still valid
                                    if(service != null) {
                                        // Marks the captured parking as reached through the
                                        // parking manager.
                                        service.getParkingManager().confirmParkingReached(current.parking);
                                    }
                                }
                            });
                        }

                        yes.setVisibility(View.VISIBLE);
                    }
                    lastYesButton = yesButton;
                }

                if((lastNoButton == null) || (!lastNoButton.equals(noButton))) {
                    if(noButton == null) {
                        no.setVisibility(View.GONE);
                    }
                    else {
                        if(NO_BUTTON_CANCEL.equals(noButton)) {
                            no.setText(R.string.upa_cancel);
                            no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Check service is still valid
                                    if(service != null) {
                                        // Passes null and true to parkingSelected for the cancel
                                        // button.
                                        service.getParkingManager().parkingSelected(null, true);
                                    }
                                }
                            });
                        }
                        else if(NO_BUTTON_NOT_REACHED.equals(noButton)) {
                            no.setText(R.string.upa_infirm);
                            no.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideAndLock();
                                }
                            });
                        }

                        no.setVisibility(View.VISIBLE);
                    }
                    lastNoButton = noButton;
                }
            }
        });
    }
}
