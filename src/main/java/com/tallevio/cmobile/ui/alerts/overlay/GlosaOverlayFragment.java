package com.tallevio.cmobile.ui.alerts.overlay;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.ui.alerts.GlosaFragment;

@SuppressLint("ResourceType")
public class GlosaOverlayFragment extends GlosaFragment {

  /**
   * Use the other constructor.
   */
  public GlosaOverlayFragment() {
    // Overlays need a service and an inflater, so a framework re-creation through this constructor
    // fails at once.
    throw new RuntimeException("This fragment is not intended to be used in a layout");
  }

  /**
   * Constructeur du fragment d'overlay.
   * @param service Service du framework utilisé pour faire fonctionner le fragment
   * @param inflater LayoutInflater from the os
   */
  public GlosaOverlayFragment(MainService service, LayoutInflater inflater) {
    this.service = service;
    Bundle arguments = new Bundle();
    arguments.putInt("animationIn", R.anim.glosa_overlay_slide_in);
    arguments.putInt("animationOut", R.anim.glosa_overlay_slide_out);
    arguments.putInt("layout", R.layout.fragment_glosa);
    arguments.putBoolean("dismissByClick", true);
    // Only this overlay sets the "overlay" flag.
    arguments.putBoolean("overlay", true);
    this.setArguments(arguments);
    // The arguments must already be set when inflate and loadAnimations run here.
    inflate(inflater);
    loadAnimations();
  }
}
