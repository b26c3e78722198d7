package com.tordefen.obd;

import android.view.View;

/**
 * Moves the pairing fragment back one step on click.
 */
class TripReportClickListener
        implements
        View.OnClickListener {
    final PairingFragment fragment;

    TripReportClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.previousStep();

    }
}
