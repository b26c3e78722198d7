/*
 * Click handler that sends the owning PairingFragment directly to step 0.
 */
package com.tordefen.obd;

import android.view.View;

class StateZeroClickListener
        implements View.OnClickListener {
    final PairingFragment fragment;

    StateZeroClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.setStep(0);
    }
}
