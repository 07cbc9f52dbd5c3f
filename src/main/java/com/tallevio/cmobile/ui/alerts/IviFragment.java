/*
 * Shows the current in-vehicle-information screen from each LDM update in an IviView. inflate
 * stores the root and the IviView. onLdmUpdate then builds an identity from provider, id and zone,
 * releases the show lock when that identity changes, and posts the screen to the view on the UI
 * thread. Finally it logs the transition and shows or hides the view depending on whether the
 * current and previous IVS are null.
 */
package com.tallevio.cmobile.ui.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetec.its.common.display.IviDisplay;
import com.normetec.its.common.ldm.Ldm;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.logging.IntercorLogCreator;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.ui.views.IviView;
import com.tallevio.cmobile.backend.SoundNotificationManager;
import com.tallevio.its.intercorlog.action.IviAction;

public class IviFragment extends AnimatedFragment {

    protected View root;
    protected IviView view;
    private String lastShownAlertIdentifier = null;

    /**
     * Stores the animation ids and the layout that inflate reads from the arguments.
     */
    public static IviFragment createInstance(int animationIn, int animationOut) {
        IviFragment fragment = new IviFragment();

        Bundle args = new Bundle();
        args.putInt("animationIn", animationIn);
        args.putInt("animationOut", animationOut);

        args.putInt("layout", R.layout.fragment_ivi);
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
        root = inflater.inflate(getArguments().getInt("layout"), null);
        root.setVisibility(View.INVISIBLE);

        view = root.findViewById(R.id.ivi_display);

        return root;
    }

    @Override
    public void onApplicationStateChange(ApplicationState state) {
    }

    @Override
    public void onLdmUpdate(Ldm ldm, final Alerts alerts) {
        // Without a service, the update is ignored, including logging and visibility.
        if(service == null) {
            return;
        }

        if(alerts.currentIVS != null) {
            // Provider 5, id 7 and zone 2 give "5_7_2"; a change in any part counts as a new
            // display.
            String identifier = alerts.currentIVS.providerId + "_" + alerts.currentIVS.id + "_" + alerts.currentIVS.zoneId;
            if(!identifier.equals(this.lastShownAlertIdentifier)) {
                releaseShowLock(); // New display, release the last lock
            }
            this.lastShownAlertIdentifier = identifier;

            updateIviView(alerts.currentIVS);
        }

        // The log call runs on every update, even when both screens are null.
        IntercorLogCreator.getInstance().logIviAction(alerts.previousIVS, alerts.currentIVS, IviAction.MODEL__PRESENTATION);

        if(alerts.currentIVS == null) {
            // Unlike the GLOSA fragment, no exit sound is played here; hide receives true only
            // when a screen was shown before.
            hide(alerts.previousIVS != null);
        }
        else {
            SoundNotificationManager sounds = service.getSoundManager();
            // The IVS sound plays only on the change from no screen to a screen.
            if (alerts.previousIVS == null && sounds != null)
                sounds.playIvs();
            show(alerts.previousIVS == null);
        }
    }

    private void updateIviView(final IviDisplay.IviScreen iviScreen) {
        service.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is touched only on the UI thread, because onLdmUpdate may be called
                // from another thread.
                view.update(iviScreen);
            }
        });
    }
}
