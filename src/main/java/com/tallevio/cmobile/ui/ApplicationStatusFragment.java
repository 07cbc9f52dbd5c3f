/*
 * Lists one line per subsystem that is not OK (GPS, geomessaging, GLOSA), each with an icon and a
 * text looked up from the enum value, and fades the list away once everything reports OK. The
 * service pushes states to onApplicationStateChange. A state equal to the last kept copy is
 * skipped. Otherwise the list is rebuilt on the service's UI thread. onCreateView must have run
 * first, since it stores the inflater and the container that the rebuild uses. This class never
 * calls show or hide; its visibility comes from the container's fade.
 */
package com.tallevio.cmobile.ui;

import android.animation.Animator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetec.its.common.ldm.Ldm;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;
import com.tallevio.cmobile.ui.alerts.AnimatedFragment;
import com.tallevio.geomessaging.GeomessagingStatus;

public class ApplicationStatusFragment extends AnimatedFragment {

    private View root;
    private LinearLayout container;
    /**
     * Copy of the last state acted on; it starts null until the first update arrives.
     */
    private ApplicationState lastStatus = null;
    private LayoutInflater inflater;

    /**
     * Puts in the three argument keys that AnimatedFragment.onCreate requires, or it throws. The
     * view itself is inflated from fragment_appstatus directly, not from the "layout" key.
     */
    public static ApplicationStatusFragment createInstance(int animationIn, int animationOut) {
        ApplicationStatusFragment result = new ApplicationStatusFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("animationIn", animationIn);
        arguments.putInt("animationOut", animationOut);
        arguments.putInt("layout", R.layout.fragment_appstatus);
        result.setArguments(arguments);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        root = inflater.inflate(R.layout.fragment_appstatus, null);
        this.container = (LinearLayout) root.findViewById(R.id.status_lines_container);
        return root;
    }

    @Override
    public View getAnimatedView() {
        return root;
    }


    @Override
    public void onLdmUpdate(Ldm ldm, Alerts lastAlerts) {
    }

    @Override
    public void onApplicationStateChange(final ApplicationState status) {
        // Skips the redraw when equals reports the new state matches the kept copy, so repeated
        // identical pushes cause no view churn.
        if (status.equals(lastStatus)) {
            return;
        }
        // The service hands the same object each time, so a copy is kept.
        lastStatus = new ApplicationState();
        lastStatus.gps = status.gps;
        lastStatus.geomessaging = status.geomessaging;
        lastStatus.glosa = status.glosa;
        if (service != null)
            service.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rebuilds the whole list each time, in the fixed order GPS, geomessaging,
                    // GLOSA. For example, GPS NO_SIGNAL with GLOSA NO_SPAT gives two lines: the
                    // no-GPS icon, then the no-SPAT icon.
                    container.removeAllViews();
                    if (!status.isGpsOk()) {
                        View line = buildStatusLine(getIconResId(status.gps),
                                getEnumResId(status.gps));
                        container.addView(line);
                    }
                    if (!status.isGeomessagingOk()) {
                        View line = buildStatusLine(getIconResId(status.geomessaging),
                                getEnumResId(status.geomessaging));
                        container.addView(line);
                    }
                    if (!status.isGlosaOk()) {
                        View line = buildStatusLine(getIconResId(status.glosa),
                                getEnumResId(status.glosa));
                        container.addView(line);
                    }
                    // Waits 1000 ms, then fades over 500 ms to alpha 0.
                    if (status.isEverythingOk()) {
                        container.animate().setStartDelay(1000)
                                .alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                container.setVisibility(View.GONE);
                                // Restores alpha after hiding, so the next time the list is made
                                // visible it is drawn opaque.
                                container.setAlpha(1);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // Reached when a failing state cancels a pending fade, which keeps
                                // the new lines visible at full alpha.
                                container.setVisibility(View.VISIBLE);
                                container.setAlpha(1);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).start();
                    } else {
                        // A fade still pending from an earlier all-OK state would hide these lines.
                        container.animate().cancel();
                        // Set after the cancel because a finished earlier fade may already have
                        // left the container GONE.
                        container.setVisibility(View.VISIBLE);
                    }
                }
            });

    }

    /**
     * Inflates without a parent; the caller adds the line to the container.
     */
    private View buildStatusLine(int iconResId, int titleResId) {
        View result = inflater.inflate(R.layout.status_line, null);
        ((ImageView) result.findViewById(R.id.status_icon)).setImageResource(iconResId);
        ((TextView) result.findViewById(R.id.status_title)).setText(titleResId);
        return result;
    }

    /**
     * Only NO_SPAT has an icon; every other value gives 0.
     */
    private int getIconResId(ApplicationState.Glosa status) {
        switch (status) {
            case NO_SPAT:
                return R.drawable.ic_no_spat;
            default:
                return 0;
        }
    }

    /**
     * A lost signal and a disabled provider share one icon.
     */
    private int getIconResId(ApplicationState.Gps status) {
        switch (status) {
            case NO_SIGNAL:
            case PROVIDER_DISABLED:
                return R.drawable.ic_no_gps;
            default:
                return 0;
        }
    }

    /**
     * Authentication, token and server failures use the server icon; the two network failures use
     * the network icon; any other value gives 0.
     */
    private int getIconResId(GeomessagingStatus status) {
        switch (status) {
            case CONNECTION_FAIL_AUTHENTICATION:
            case REGISTRATION_FAIL_INVALID_TOKEN:
            case REGISTRATION_FAIL_SERVER:
                return R.drawable.ic_no_server;
            case CONNECTION_FAIL_NETWORK:
            case REGISTRATION_FAIL_NETWORK:
                return R.drawable.ic_no_network;
            default:
                return 0;
        }
    }

    // Looks up the string resource named "<EnumClass>_<value>" by reflection
    private <T> int getEnumResId(T enumValue) {
        // The key is the enum's simple class name and constant joined by "_", for example
        // Gps.NO_SIGNAL gives "Gps_NO_SIGNAL".
        String key = enumValue.getClass().getSimpleName() + "_" + enumValue.toString();
        try {
            // Reads the static int field of that name. Any failure, such as no matching string,
            // falls back to enum_value_unavailable.
            return R.string.class.getDeclaredField(key).getInt(null);
        } catch (Exception e) {
            return R.string.enum_value_unavailable;
        }
    }
}
