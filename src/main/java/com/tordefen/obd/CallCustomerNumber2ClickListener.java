package com.tordefen.obd;

import android.view.View;

/**
 * Does the same as CallCustomerNumberClickListener, for the second number's button: calls
 * callCustomerService.
 */
class CallCustomerNumber2ClickListener
        implements View.OnClickListener {
    /**
     * Both number buttons end in the same call, so they cannot be told apart there.
     */
    final PairingFragment fragment;

    CallCustomerNumber2ClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View arg0) {
        fragment.callCustomerService();
    }
}
