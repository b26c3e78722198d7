package com.tordefen.obd;

import android.view.View;

/**
 * Calls callCustomerService on the pairing fragment when clicked.
 */
class LanguageDialogClickListener
        implements
        View.OnClickListener {
    final PairingFragment fragment;

    LanguageDialogClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.callCustomerService();
    }
}
