/*
 * Click handler that sends the owning PairingFragment directly to step 1.
 */
package com.tordefen.obd;

import android.view.View;

class StateOneClickListener
        implements
        View.OnClickListener {
    final PairingFragment fragment;

    StateOneClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.setStep(1);

    }
}
