/*
 * Click handler that moves the owning PairingFragment back one step through previousStep.
 */
package com.tordefen.obd;

import android.view.View;

class PairingBackClickListener
        implements
        View.OnClickListener {
    final PairingFragment fragment;

    PairingBackClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.previousStep();

    }
}
