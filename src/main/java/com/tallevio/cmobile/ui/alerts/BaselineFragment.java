/*
 * Shows a fixed baseline view while the alerts report the baseline as running. The view starts
 * INVISIBLE and only becomes visible through show. Each LDM update maps the current and previous
 * running flags to show or hide, and animates only on a change.
 */
package com.tallevio.cmobile.ui.alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetec.its.common.ldm.Ldm;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.beans.Alerts;
import com.tallevio.cmobile.beans.ApplicationState;

public class BaselineFragment extends AnimatedFragment {

    private View root;

    public static BaselineFragment createInstance(int animationIn, int animationOut) {
        BaselineFragment result = new BaselineFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("animationIn", animationIn);
        arguments.putInt("animationOut", animationOut);
        arguments.putInt("layout", R.layout.fragment_baseline);
        result.setArguments(arguments);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflate(inflater);
    }

    protected View inflate(LayoutInflater inflater) {
        root = inflater.inflate(R.layout.fragment_baseline, null);
        root.setVisibility(View.INVISIBLE);
        return root;
    }

    @Override
    public View getAnimatedView() {
        return root;
    }

    @Override
    public void onLdmUpdate(Ldm ldm, Alerts lastAlerts) {
        if (service == null)
            return;

        if (lastAlerts.baselineRunning) {
            // Running now but not before gives show(true), a slide-in. Running both times gives
            // show(false), which does nothing once the view is visible.
            show(!lastAlerts.wasBaselineRunning);
        } else {
            // Stopped now after running gives hide(true), a slide-out. Stopped both times gives
            // hide(false), which acts only if the view still counts as visible.
            hide(lastAlerts.wasBaselineRunning);
        }
    }

    @Override
    public void onApplicationStateChange(ApplicationState state) {

    }
}
