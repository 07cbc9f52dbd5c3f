package com.tallevio.cmobile.ui.alerts.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.normetec.its.common.logs.LogFactory;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.MainService;
import com.tallevio.cmobile.ui.alerts.AnimatedFragment;
import com.tallevio.cmobile.ui.alerts.AnimatedFragmentListener;
import com.tallevio.cmobile.ui.preferences.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gère l'ensemble des fragments d'alertes en overlay.
 * Utilise l'interface AnimatedFragmentListener pour savoir quand un alerte s'affiche
 * ou se cache et modifier la vue en conséquence afin de ne pas gêner la conduite
 */
public class OverlayFragmentsManager
    implements AnimatedFragmentListener {

  /**
   * Converted with the screen density. For example, 240 dp at density 2.0 gives 480 px.
   */
  private static final int GLOSA_FRAGMENT_HEIGHT_DP = 240;

  // L'overlay manager a-t-il été activé via setEnabled
  private boolean enabled = false;

  // Liste des fragments, containers, etc utilisés par le manager
  private List<AnimatedFragment> fragments = new ArrayList<AnimatedFragment>();
  /**
   * Idle params match the alert params but with height 0. The window stays added yet takes no room
   * while no alert shows. Keys are fragment instances.
   */
  private Map<AnimatedFragment, LayoutParams> layoutParamsIdle =
      new HashMap<AnimatedFragment, LayoutParams>();
  private Map<AnimatedFragment, LayoutParams> layoutParamsAlert =
      new HashMap<AnimatedFragment, LayoutParams>();
  private Map<AnimatedFragment, ViewGroup> containers =
      new HashMap<AnimatedFragment, ViewGroup>();
  private Map<AnimatedFragment, String> enabledPreferences =
      new HashMap<AnimatedFragment, String>();

  private MainService service;
  private WindowManager windowManager;

  /**
   * Construit l'ensemble des fenêtres d'overlay pou rles alertes.
   * @param service Main service of the framework
   */
  public OverlayFragmentsManager(MainService service) {
    this.service = service;
    windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);

    LayoutInflater inflater
        = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Finds screen/ window size
    WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(metrics);
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;

    // Instancie tous les fragments et les ajoute dans la liste
    createOverlayFragment(new ParkingDestinationOverlayFragment(service, inflater),
        R.layout.overlay_fragment_upa, WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP,
        inflater, "enable_upa");

    createOverlayFragment(new IviOverlayFragment(service, inflater),
        R.layout.overlay_fragment_ivi, WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP,
        inflater, "enable_ivs");

    createOverlayFragment(new GlosaOverlayFragment(service, inflater),
        R.layout.overlay_fragment_glosa, WindowManager.LayoutParams.MATCH_PARENT,
        (int) (GLOSA_FRAGMENT_HEIGHT_DP * metrics.density), Gravity.BOTTOM,
        inflater, "enable_glosa");

    // The width is a third of the screen, measured once at construction. For example, 1080 px wide
    // gives 360 px.
    createOverlayFragment(new EventOverlayFragment(service, inflater),
        R.layout.overlay_fragment_event, width / 3,
        WindowManager.LayoutParams.WRAP_CONTENT, Gravity.END,
        inflater, "enable_rhw");
  }

  /**
   * Crée un fragment d'overlay. Instancie également les layoutParams à utiliser
   * pour les overlay hide et show.
   */
  private void createOverlayFragment(AnimatedFragment fragment,
                                     int layoutId,
                                     int layoutWidth, int layoutHeight, int gravity,
                                     LayoutInflater inflater,
                                     String enablingPreference) {
    // On crée le groupe de view
    // (à ajouter au window manager) et on l'ajoute dans la map
    // Contient le fragment et sert de background
    ViewGroup container = (ViewGroup) inflater.inflate(layoutId, null);
    // The container, not the fragment view, is what goes into the window manager.
    container.addView(fragment.getAnimatedView());
    this.containers.put(fragment, container);

    // Ajoute le fragment dans la liste
    this.fragments.add(fragment);

    // Construit les params lorsqu'il ne sont pas en alerte
    layoutParamsIdle.put(fragment, createOverlayLayoutParams(layoutWidth, 0, gravity));
    // Et quand ils sont en alerte
    layoutParamsAlert.put(fragment, createOverlayLayoutParams(layoutWidth, layoutHeight, gravity));

    // Préférence d'activation
    this.enabledPreferences.put(fragment, enablingPreference);

    // Lets onShown and onHidden resize this fragment's window.
    fragment.addListener(this);
  }

  /**
   * Crée les layout params nécessaires pour le fragment d'overlay.
   */
  private WindowManager.LayoutParams createOverlayLayoutParams(int width, int height, int gravity) {
    WindowManager.LayoutParams layoutParams;
    // From API 26, app overlays must use TYPE_APPLICATION_OVERLAY. FLAG_NOT_FOCUSABLE keeps key
    // input with the app behind, and touches outside the window pass through.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      layoutParams = new WindowManager.LayoutParams(
          width,
          height,
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          PixelFormat.TRANSLUCENT);
    } else {
      layoutParams = new WindowManager.LayoutParams(
          width,
          height,
          WindowManager.LayoutParams.TYPE_PHONE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          PixelFormat.TRANSLUCENT);
    }
    layoutParams.gravity = gravity;
    return layoutParams;
  }

  /**
   * Permet d'activer ou désactiver le manager via désactivation
   * des listeners et des observers.
   */
  public void setEnabled(boolean enabled) {
    // Repeated calls are ignored, so a container is never added to the window manager twice.
    if (this.enabled == enabled) {
      return;
    }
    if (enabled) {
      LogFactory.getLog().log("Enabling overlay manager");
      for (final AnimatedFragment fragment : fragments) {
        // The preference picks the containers to add here; disable removes those that were added.
        if (!PreferenceUtils.getBoolean(service, this.enabledPreferences.get(fragment))) {
          continue;
        }
        // Ajoute la vue dans la window manager
        windowManager.addView(this.containers.get(fragment), this.layoutParamsIdle.get(fragment));
        // On ajoute le fragment en observer pour les LDM
        this.service.addObserver(fragment);
      }
    } else {
      LogFactory.getLog().log("Disabling overlay manager");
      for (final AnimatedFragment fragment : fragments) {
        if (this.containers.get(fragment).getParent() == null) {
          continue;
        }
        // On retire le fragment des observers pour les LDM
        this.service.removeObserver(fragment);
        // Hidden without the flag before its window is removed.
        fragment.hide(false);
        // Retire la vue dans la window manager
        windowManager.removeView(this.containers.get(fragment));
      }
    }
    // Set only after the loop. If adding a view throws, the manager stays disabled.
    this.enabled = enabled;
  }

  /**
   * Coupe le manager et détruit les fragments.
   */
  public void close() {
    // Views are removed while the list still holds the fragments. After the clear, enabling again
    // adds nothing.
    this.setEnabled(false);
    fragments.clear();
  }

  @Override
  public void onShown(final AnimatedFragment fragment) {
    // The window change is posted through the service's UI runner, since this callback may arrive
    // on another thread.
    service.runOnUiThread(new Runnable() {
      public void run() {
        ViewGroup container = containers.get(fragment);
        // Switches the window to its full alert size.
        windowManager.updateViewLayout(container, layoutParamsAlert.get(fragment));
      }
    });
  }

  @Override
  public void onHidden(final AnimatedFragment fragment) {
    service.runOnUiThread(new Runnable() {
      public void run() {
        ViewGroup container = containers.get(fragment);
        // Returns to zero height and keeps the window attached for the next alert.
        windowManager.updateViewLayout(container, layoutParamsIdle.get(fragment));
      }
    });
  }
}
