/*
 * Binds this activity to MainService while it is in the foreground and relays connect and
 * disconnect events to registered observers, the activity itself included. Binding happens in
 * onResume and unbinding in onPause. Connecting switches the service's overlay manager off, and
 * pausing switches it back on when the preference and permission allow. An "exit_cmobile"
 * broadcast closes the activity.
 */
package com.tallevio.cmobile.backend;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.normetec.its.common.logs.LogFactory;
import com.tallevio.cmobile.ui.preferences.PreferenceUtils;

import java.util.HashSet;
import java.util.Set;

public abstract class IHostActivity extends AppCompatActivity implements ServiceConnectionObserver {
    protected MainService service = null;
    /**
     * A HashSet, so adding the same observer twice keeps a single entry.
     */
    private Set<ServiceConnectionObserver> serviceClients = new HashSet<>();

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogFactory.getLog().log("Received intent : " + intent.getAction());
            // The filter registered in onCreate admits only the "exit_cmobile" action.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A faire en premier!
        addServiceConnectionObserver(this);

        IntentFilter filter = new IntentFilter("exit_cmobile");
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onBackPressed() {
        // The next onServiceConnected clears this flag again.
        if (service != null)
            service.setForceOverlayDisabled(true);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, MainService.class);
        // Flag 0 leaves out auto-create, so onServiceConnected fires only if MainService is
        // already running.
        bindService(intent, serviceConnection, 0);
    }

    @Override
    protected void onPause() {
        // Overlay is handed to the service only with a live binding, the "enable_overlay"
        // preference on and overlay permission granted.
        if (service != null  && PreferenceUtils.getBoolean(this, "enable_overlay") && canDrawOverlays()) {
            service.setOverlayManagerEnabled(true);
        }
        unbindService(serviceConnection);
        // Cleared here because unbindService does not trigger onServiceDisconnected, so observers
        // get no disconnect call on pause.
        service = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Wrapped so a failed unregister is only logged and super.onDestroy still runs.
            unregisterReceiver(mReceiver);
        } catch (Exception exc) {
            LogFactory.getLog().error("Cannot unregister receiver", exc);
        }
        super.onDestroy();
    }


    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            for (ServiceConnectionObserver client : serviceClients) {
                client.onServiceDisconnected();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (((MainService.ServiceBinder) binder).getService());
            // Si l'overlay était actif dans un autre activity, le désactiver explicitement
            service.setOverlayManagerEnabled(false);
            service.setForceOverlayDisabled(false);
            for (ServiceConnectionObserver client : serviceClients) {
                client.onServiceConnected(service);
            }
        }

    };

    public void addServiceConnectionObserver(ServiceConnectionObserver observer) {
        serviceClients.add(observer);
        // An observer added while bound gets the current service at once instead of waiting for
        // the next bind.
        if (service != null) {
            observer.onServiceConnected(service);
        }
    }

    public void removeServiceConnectionObserver(ServiceConnectionObserver observer) {
        serviceClients.remove(observer);
    }


    public boolean canDrawOverlays() {
        // Before Android M the overlay permission needs no runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    public void forceOverlayOff() {
        if (service != null) {
            service.setForceOverlayDisabled(true);
        }
    }


}
