/*
 * Shows the current road hazard warning as text, a distance, and either a cause icon or an ISO
 * 14823 road sign. Each LDM update logs the presentation and refreshes the fields on the UI
 * thread. It then shows or hides through AnimatedFragment, animating only when a warning appears
 * or disappears. The last* fields cache what was drawn, so unchanged values are not set again. A
 * warning with a new identity releases the show lock left by a click dismissal.
 */
package com.tallevio.cmobile.ui.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.common.ldm.ivi.IviRoadSign;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.logging.IntercorLogCreator;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.beans.EventDisplay;
import com.tallevio.cmobile.ui.views.RoadSign;
import com.tallevio.cmobile.utils.CauseDrawable;
import com.tallevio.cmobile.utils.IviUtils;
import com.tallevio.cmobile.backend.SoundNotificationManager;
import com.tallevio.its.intercorlog.action.DenmAction;

public class EventFragment extends AnimatedFragment {

    private View root;
    private TextView eventText;
    private TextView eventDistance;
    private ImageView eventImage;
    private RoadSign eventImageAsRoadSign;

    private String lastText = null;
    private String lastDistance = null;
    private IviRoadSign lastSign = null;
    private int lastResId = 0;
    /**
     * Station id and sequence number joined by "_".
     */
    private String lastShownAlertIdentifier = null;

    public static EventFragment createInstance(int animationIn, int animationOut) {
        EventFragment result = new EventFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("animationIn", animationIn);
        arguments.putInt("animationOut", animationOut);
        arguments.putInt("layout", R.layout.fragment_event);
        result.setArguments(arguments);
        return result;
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
        root = inflater.inflate(R.layout.fragment_event, null);
        root.setVisibility(View.INVISIBLE);
        eventImage = (ImageView) root.findViewById(R.id.event_image);
        eventImageAsRoadSign = (RoadSign) root.findViewById(R.id.event_image_as_roadsign);
        eventText = (TextView) root.findViewById(R.id.event_text);
        eventDistance = (TextView) root.findViewById(R.id.event_distance);
        return root;
    }

    @Override
    public void onApplicationStateChange(ApplicationState status) {
    }

    @Override
    public void onLdmUpdate(Ldm ldm, Alerts lastAlerts) {
        if (service == null)
            return;

        if (lastAlerts.currentRHW != null) {
            String id = lastAlerts.currentRHW.getStationId() + "_" + lastAlerts.currentRHW.getSeqno();
            // For example, going from "42_7" to "42_8" releases the lock, so dismissing one
            // warning does not block the next. Repeats of "42_7" stay dismissed.
            if (!id.equals(lastShownAlertIdentifier))
                releaseShowLock();
            lastShownAlertIdentifier = id;
            updateEventView(lastAlerts.currentRHW);
        }
        // Called on every update, including those with no warning, before show or hide.
        IntercorLogCreator.getInstance().logDenmAction(lastAlerts.previousRHW, lastAlerts.currentRHW, DenmAction.MODEL__PRESENTATION);
        if (lastAlerts.currentRHW == null) {
            // Slides out only when a warning was present in the previous update. Otherwise it
            // hides instantly if the view still counts as visible.
            hide(lastAlerts.previousRHW != null);
        } else {
            // The sound manager is gone once the service is destroyed.
            SoundNotificationManager sounds = service.getSoundManager();
            // The sound plays only when a warning first appears.
            if (lastAlerts.previousRHW == null && sounds != null)
                sounds.playRhw();
            // Slides in on first appearance. Later updates call show(false), which does nothing
            // once the view is visible or while it is locked.
            show(lastAlerts.previousRHW == null);
        }
    }

    private void updateEventView(final EventDisplay event) {
        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lastText == null || !lastText.equals(event.getText())) {
                    eventText.setText(event.getText());
                    lastText = event.getText();
                }
                String distance;
                if (event.isHistory()) {
                    // History warnings show the length still to cover. For example, length 500 and
                    // distance 120 give 380. If the distance exceeds the length, the value is
                    // clamped to 0.
                    distance = service.getString(R.string.during_some_meters, Math.max(0, event.getLength() - event.getDistance()));
                } else {
                    distance = service.getString(R.string.at_some_meters, event.getDistance());
                }
                if (lastDistance == null || !lastDistance.equals(distance)) {
                    eventDistance.setText(distance);
                    lastDistance = distance;
                }
                // With no sign, or one marked as no road sign, the cause icon is shown instead.
                if (event.getIso14823sign() == null || event.getIso14823sign().isNoRoadSign()) {
                    int resId = CauseDrawable.getInstance().getResourceId(event.getCause());
                    if (lastResId != resId) {
                        eventImage.setImageResource(resId);
                        lastResId = resId;
                    }
                    eventImageAsRoadSign.setVisibility(View.INVISIBLE);
                    eventImage.setVisibility(View.VISIBLE);
                    // Cleared so that a later sign is drawn again rather than matched against a
                    // stale one.
                    lastSign = null;
                } else {
                    // Skips redrawing when the new sign has the same base bitmap as the one drawn.
                    if (lastSign == null || !IviUtils.hasSameBaseBitmap(lastSign, event.getIso14823sign())) {
                        eventImageAsRoadSign.setValue(event.getIso14823sign());
                        lastSign = event.getIso14823sign();
                    }
                    eventImageAsRoadSign.setVisibility(View.VISIBLE);
                    eventImage.setVisibility(View.INVISIBLE);
                    // Reset so that switching back to a cause icon sets the image again.
                    lastResId = 0;
                }
            }
        });
    }
}
