/*
 * Click handler that asks the owning PairingFragment to call customer service; it keeps no state
 * besides the fragment.
 */
package com.tordefen.obd;

import android.view.View;

class CallCustomerNumberClickListener
        implements
        View.OnClickListener {
    final PairingFragment fragment;

    CallCustomerNumberClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.callCustomerService();
    }
}
