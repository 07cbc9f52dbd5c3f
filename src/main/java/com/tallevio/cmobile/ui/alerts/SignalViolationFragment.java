/*
 * Shows and hides the red-light violation warning view in response to LDM updates. onCreateView
 * inflates the view hidden and getAnimatedView hands that same root to the animation base class.
 * onLdmUpdate logs each update that arrives while a service is set, then shows or hides the view
 * depending on whether a current warning exists, comparing it with the previous one so that sound
 * and animation happen only when the state changes.
 */
package com.tallevio.cmobile.ui.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetec.its.common.ldm.Ldm;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.logging.IntercorLogCreator;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.beans.SignalViolation;
import com.tallevio.cmobile.backend.SoundNotificationManager;
import com.tallevio.its.intercorlog.action.TlmAction;

public class SignalViolationFragment extends AnimatedFragment {

  public static SignalViolationFragment createInstance(int animationIn, int animationOut) {
    SignalViolationFragment fragment = new SignalViolationFragment();
    Bundle arguments = new Bundle();
    arguments.putInt("animationIn", animationIn);
    arguments.putInt("animationOut", animationOut);
    arguments.putInt("layout", R.layout.fragment_svw);
    fragment.setArguments(arguments);
    return fragment;
  }

  private View root;

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    // The view starts invisible and is revealed only through show, called from onLdmUpdate.
    root = inflater.inflate(R.layout.fragment_svw, null);
    root.setVisibility(View.INVISIBLE);
    return root;
  }

  @Override
  public View getAnimatedView() {
    return root;
  }

  @Override
  public void onApplicationStateChange(ApplicationState stateAlertes) {
    // ne fait rien
  }

  @Override
  public void onLdmUpdate(Ldm ldm, Alerts alertes) {
    // Until a service is set, updates are ignored entirely, logging included.
    if (this.service == null) {
      return;
    }
    IntercorLogCreator.getInstance()
        .logSignalViolationTlmAction(alertes.currentGLOSA, alertes.currentSVW, TlmAction.MODEL__RED_LIGHT_VIOLATION_EGO);
    if (alertes.currentSVW == null) {
      // Animates only when a warning has just ended: previous set and current null gives
      // hide(true), while both null gives hide(false).
      this.hide(alertes.previousSVW != null);
    } else {
      SoundNotificationManager sounds = this.service.getSoundManager();
      // Sound plays only on the update where a warning first appears, so a warning lasting several
      // updates rings once, and it is skipped silently when there is no sound manager.
      if (alertes.previousSVW == null && sounds != null)
        sounds.playRlvw();
      this.show(alertes.previousSVW == null);
    }
  }
}
