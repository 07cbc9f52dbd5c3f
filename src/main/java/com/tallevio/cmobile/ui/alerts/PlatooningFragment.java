/*
 * Shows the platooning state as an advice text, an optional speed sign and an enable/disable
 * button. onLdmUpdate passes the current platooning data to updateView, which runs on the UI
 * thread and writes only the values that changed since the cached lastText, lastSpeed and
 * lastEnabled. It then shows or hides the fragment depending on whether current and previous data
 * exist. The enable button flips the manager's state based on lastEnabled, the state last drawn,
 * not on the latest data.
 */
package com.tallevio.cmobile.ui.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.ivi.IviRoadSign;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.beans.Platooning;
import com.tallevio.cmobile.ui.views.RoadSign;

public class PlatooningFragment extends AnimatedFragment {
    private View root;
    private RoadSign speedAdvice;
    private TextView adviceText;
    private Button enable;

    /**
     * Double.MIN_VALUE is the smallest positive double, so it differs from 0 and from every
     * negative advice, and the first update redraws the sign.
     */
    private double lastSpeed = Double.MIN_VALUE;
    private String lastText;
    /**
     * This stays null until the first update is drawn; a click before then requests enabling.
     */
    private Boolean lastEnabled;

    public static PlatooningFragment createInstance(int animationIn, int animationOut) {
        PlatooningFragment fragment = new PlatooningFragment();

        Bundle args = new Bundle();
        args.putInt("animationIn", animationIn);
        args.putInt("animationOut", animationOut);

        args.putInt("layout", R.layout.fragment_platooning);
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
        root = inflater.inflate(R.layout.fragment_platooning, null);
        root.setVisibility(View.INVISIBLE);

        speedAdvice = root.findViewById(R.id.speedAdvice);
        adviceText = root.findViewById(R.id.adviceText);
        enable = root.findViewById(R.id.buttonEnable);

        enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service != null) {
                    // A null or false last state sends true, and a true last state sends false.
                    service.getPlatooningManager().setEnabled((lastEnabled == null) || (!lastEnabled));
                }
            }
        });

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

        // Unlike the other alert fragments, no identity or show lock is tracked here.
        if(alerts.currentPlatooning != null) {
            updateView(alerts.currentPlatooning);
        }

        if(alerts.currentPlatooning == null) {
            hide(alerts.previousPlatooning != null);
        }
        else {
            show(alerts.previousPlatooning == null);
        }
    }

    private void updateView(final Platooning current) {
        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The text resource comes from status and enabled together; see
                // textResIdFromStatus.
                String text = service.getString(textResIdFromStatus(current.status, current.enabled));
                if ((lastText == null) || (!lastText.equals(text))) {
                    adviceText.setText(text);
                    lastText = text;
                }

                double advice = current.adviceSpeed;
                if (lastSpeed != advice) {
                    // A negative advice hides the sign, while an advice of 0 still shows one.
                    if (advice < 0) {
                        speedAdvice.setVisibility(View.GONE);
                    }
                    else {
                        // Builds an informative road sign whose maximum speed is the advised
                        // speed, and hands it to the RoadSign view.
                        IviRoadSign iviRoadSign = new IviRoadSign();
                        iviRoadSign.setServiceCategoryCode(IviRoadSign.ServiceCategoryCode.informative);
                        iviRoadSign.setPictogramCategoryCode(887);
                        iviRoadSign.setSpeed(new IviRoadSign.SPE());
                        iviRoadSign.getSpeed().max = advice;

                        speedAdvice.setValue(iviRoadSign);
                        speedAdvice.setVisibility(View.VISIBLE);
                    }
                    lastSpeed = advice;
                }

                // Compares the cached Boolean with current.enabled, using a null cache to force
                // the first write; the label then offers the opposite action.
                if((lastEnabled == null) || (lastEnabled != current.enabled)) {
                    enable.setText(current.enabled ? R.string.cacc_disable : R.string.cacc_enable);
                    lastEnabled = current.enabled;
                }
            }
        });
    }

    private int textResIdFromStatus(Platooning.PlatooningStatus status, boolean enabled) {
        // Disabled overrides every status, so the status is consulted only while enabled.
        if(!enabled) {
            return R.string.cacc_disabled;
        }

        switch(status) {
            case DISABLED_FOLLOWING:
                return R.string.cacc_truck_ahead;
            case DISABLED_FOLLOWED:
                return R.string.cacc_truck_behind;
            case ENABLED_ACCELERATE:
                return R.string.cacc_accelerate;
            case ENABLED_DECELERATE:
                return R.string.cacc_decelerate;
            case ENABLED_MAINTAIN:
                return R.string.cacc_maintain;
            // Any status value not listed above falls back to cacc_nothing.
            default:
                return R.string.cacc_nothing;
        }
    }
}
