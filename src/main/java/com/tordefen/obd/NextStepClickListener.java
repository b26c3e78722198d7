/*
 * Click handler that advances the owning PairingFragment to its next step through nextStep.
 */
package com.tordefen.obd;

import android.view.View;

class NextStepClickListener
        implements
        View.OnClickListener {
    final PairingFragment fragment;

    NextStepClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.nextStep();
    }
}
