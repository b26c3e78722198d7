package com.tordefen.obd;

import android.view.View;

/**
 * Advances the pairing fragment to its next step.
 */
class ConfigPollingClickListener
        implements
        View.OnClickListener {
    final PairingFragment fragment;

    ConfigPollingClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.nextStep();
    }
}
