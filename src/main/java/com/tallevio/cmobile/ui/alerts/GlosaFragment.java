/*
 * Shows the current list of GLOSA entries from each LDM update as a GlosaView plus a row of
 * traffic-light items, one per entry. onCreateView must run first, because inflate stores the
 * views that onLdmUpdate and updateGlosaView use later. On each update, a change in the first
 * entry's intersection identifier releases the previous show lock before the view is refreshed.
 * The transition is then logged, and comparing the previous and current lists picks the entry or
 * exit sound and the show or hide call. The traffic-light row is rebuilt only when the entry count
 * changes; otherwise the existing items are updated in place on the UI thread.
 */
package com.tallevio.cmobile.ui.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.normetec.its.common.ldm.Ldm;
import com.normetec.its.glosa.Glosa;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.logging.IntercorLogCreator;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.ui.views.GlosaView;
import com.tallevio.cmobile.ui.views.TrafficLightItem;
import com.tallevio.cmobile.backend.SoundNotificationManager;
import com.tallevio.its.intercorlog.action.TlmAction;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GlosaFragment extends AnimatedFragment {

    private View root;
    private GlosaView view;
    private ViewGroup trafficLightsContainer;
    private LinearLayout trafficLights;
    /**
     * Holds the children of trafficLights in the same order. Its size is compared with the size of
     * the incoming list to decide whether the row must be rebuilt.
     */
    private List<TrafficLightItem> trafficLightItems = new LinkedList<>();
    private ImageView leftArrow;
    private ImageView rightArrow;

    /**
     * Stays null until the first non-empty update, so the first identifier always counts as new
     * and releases the lock.
     */
    private String lastShownAlertIdentifier = null;

    /**
     * Only the layout and animation keys are set here. Instances built by this factory therefore
     * run in in-app mode and get no click listener.
     */
    public static GlosaFragment createInstance(int animationIn, int animationOut) {
        GlosaFragment fragment = new GlosaFragment();

        Bundle args = new Bundle();
        args.putInt("animationIn", animationIn);
        args.putInt("animationOut", animationOut);

        args.putInt("layout", R.layout.fragment_glosa);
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
        // The view is inflated with no parent and starts invisible.
        root = inflater.inflate(getArguments().getInt("layout"), null);
        root.setVisibility(View.INVISIBLE);

        view = root.findViewById(R.id.glosa_view);
        // A missing or false "overlay" argument selects in-app mode.
        if(getArguments().containsKey("overlay") && getArguments().getBoolean("overlay")) {
            view.setInapp(false);
        }
        else {
            view.setInapp(true);
        }
        trafficLightsContainer = root.findViewById(R.id.traffic_lights_container);
        trafficLights = root.findViewById(R.id.traffic_lights);

        leftArrow = root.findViewById(R.id.caution_left);
        rightArrow = root.findViewById(R.id.caution_right);

        if(getArguments().containsKey("dismissByClick") && getArguments().getBoolean("dismissByClick")) {
            // getAnimatedView returns root, so this fragment becomes the click listener of the
            // whole inflated view.
            getAnimatedView().setOnClickListener(this);
        }

        return root;
    }

    @Override
    public void onApplicationStateChange(ApplicationState state) {
    }

    @Override
    public void onLdmUpdate(Ldm ldm, final Alerts alerts) {
        // An update that arrives while there is no service is dropped entirely: no view change, no
        // log, no sound and no show or hide.
        if(service == null) {
            return;
        }

        if(alerts.currentGLOSA != null && !alerts.currentGLOSA.isEmpty()) {
            // Only the first entry sets the identity. Intersection 12 in region 3 gives "12_3", so
            // entries that change while the first entry stays at that intersection keep the
            // current lock.
            String identifier = alerts.currentGLOSA.get(0).lane.getIntersectId() + "_" + alerts.currentGLOSA.get(0).lane.getIntersectionRegion();
            if(!identifier.equals(this.lastShownAlertIdentifier)) {
                releaseShowLock(); // New display, release the last lock
            }
            this.lastShownAlertIdentifier = identifier;

            updateGlosaView(alerts.currentGLOSA);
        }

        // The log call runs on every update, including when both lists are null or empty.
        IntercorLogCreator.getInstance().logGlosaTlmAction(alerts.previousGLOSA, alerts.currentGLOSA, TlmAction.MODEL__PRESENTATION);

        if((alerts.currentGLOSA != null) && (!alerts.currentGLOSA.isEmpty())) {
            SoundNotificationManager sounds = service.getSoundManager();
            // The entry sound plays only when the previous list is null; an empty previous list
            // does not count.
            if (alerts.previousGLOSA == null && sounds != null)
                sounds.playGlosaIn();
            show(alerts.previousGLOSA == null);
        }
        else {
            SoundNotificationManager sounds = service.getSoundManager();
            if (alerts.previousGLOSA != null && sounds != null)
                sounds.playGlosaOut();
            // hide receives true only when a previous list existed; show above receives true only
            // when none did.
            hide(alerts.previousGLOSA != null);
        }
    }

    private void updateGlosaView(final List<Glosa> glosas) {
        // GlosaView is updated on the calling thread, while the traffic-light row below is posted
        // to the UI thread.
        view.update(glosas);

        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(trafficLightItems.size() != glosas.size()) {
                    trafficLights.removeAllViews();
                    trafficLightItems.clear();

                    // A container that has not been laid out yet reports a width of 0, which gives
                    // zero-sized items until the entry count changes again.
                    final int availWidth = trafficLightsContainer.getWidth();
                    // Short lists are divided by the minimum lane count instead of their own size.
                    // With a minimum of 4 and a 400 px container, 2 entries get 100 px each and 8
                    // entries get 50 px each.
                    final int itemWidth = glosas.size() <= view.getMinLanesToComputeWidth() ? availWidth / view.getMinLanesToComputeWidth() : availWidth / glosas.size();
                    // The height is capped at the item width and at the container height minus 6,
                    // so an item is never taller than it is wide.
                    final int itemHeight = Math.min(itemWidth, trafficLightsContainer.getHeight() - 6);
                    for(int i = 0; i < glosas.size(); ++i) {
                        TrafficLightItem item = new TrafficLightItem(service);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
                        trafficLightItems.add(item);
                        trafficLights.addView(item, params);
                    }

                    trafficLightsContainer.requestLayout();
                }

                // After the size check above, the two lists have the same length, so each item
                // gets the entry at its own position.
                Iterator<Glosa> glosaIterator = glosas.iterator();
                for(TrafficLightItem item : trafficLightItems) {
                    Glosa glosa = glosaIterator.next();
                    item.update(glosa);
                }
            }
        });
    }
}
