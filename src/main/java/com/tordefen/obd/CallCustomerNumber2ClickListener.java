package com.tordefen.obd;

import android.view.View;

/**
 * Does the same as LanguageDialogClickListener: calls callCustomerService.
 */
class LanguageDialogAltClickListener
        implements View.OnClickListener {
    final PairingFragment fragment;

    LanguageDialogAltClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View arg0) {
        fragment.callCustomerService();
    }
}
