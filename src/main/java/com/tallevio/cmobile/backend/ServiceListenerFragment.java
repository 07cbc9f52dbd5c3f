/*
 * Base fragment that reaches the bound MainService through its host activity: onResume registers
 * with the activity for connection callbacks, onServiceConnected keeps the service and subscribes
 * to it, and onPause drops both subscriptions. The host activity must implement IHostActivity, or
 * the casts throw.
 */
package com.tallevio.cmobile.backend;

import androidx.fragment.app.Fragment;

/**
 * Listener de service commun à plusieurs fragments
 */
public abstract class ServiceListenerFragment extends Fragment implements ServiceConnectionObserver, MainService.IObserver {
    protected MainService service = null;

    @Override
    public void onServiceConnected(MainService service) {
        this.service = service;
        service.addObserver(this);
    }

    @Override
    public void onServiceDisconnected() {
        // Clearing the reference stops onPause from unsubscribing from a service that has gone.
        this.service = null;
    }

    @Override
    public void onPause() {
        // Se désabonner du service
        if (service != null) {
            service.removeObserver(this);
        }
        // Stopper l'écoute des callbacks de connexion au service
        if (getActivity() != null) {
            ((IHostActivity) getActivity()).removeServiceConnectionObserver(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((IHostActivity) getActivity()).addServiceConnectionObserver(this);
        }
    }
}
