/*
 * Builds an in-vehicle information alert fragment for a system overlay window. The service is
 * injected directly, the arguments bundle selects slide animations and the information layout, and
 * the view is inflated and its animations loaded during construction.
 */
package com.tallevio.cmobile.ui.alerts.overlay;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.ui.alerts.IviFragment;

@SuppressLint("ResourceType")
public class IviOverlayFragment extends IviFragment {

  /**
   * Use the other constructor.
   */
  public IviOverlayFragment() {
    // Any attempt to build this fragment without a service and inflater, such as declaring it in a
    // layout, fails at once.
    throw new RuntimeException("This fragment is not intended to be used in a layout");
  }

  /**
   * Constructeur du fragment d'overlay.
   * @param service Service du framework utilisé pour faire fonctionner le fragment
   * @param inflater LayoutInflater from the os
   */
  public IviOverlayFragment(MainService service, LayoutInflater inflater) {
    this.service = service;
    Bundle arguments = new Bundle();
    arguments.putInt("animationIn", R.anim.ivi_overlay_slide_in);
    arguments.putInt("animationOut", R.anim.ivi_overlay_slide_out);
    arguments.putInt("layout", R.layout.fragment_ivi);
    arguments.putBoolean("dismissByClick", true);
    // Arguments are set before inflate and loadAnimations run.
    this.setArguments(arguments);
    inflate(inflater);
    loadAnimations();
    // dismissByClick was set to true just above, so this check passes and taps on the animated
    // view reach this fragment's click handler.
    if (this.getArguments() != null
        && this.getArguments().containsKey("dismissByClick")
        && this.getArguments().getBoolean("dismissByClick")) {
      this.getAnimatedView().setOnClickListener(this);
    }
  }
}
