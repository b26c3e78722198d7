/*
 * Click handler that forwards a tap to the owning StartupFragment's acceptTerms(); the tapped view
 * itself is not used.
 */
package com.tordefen.obd;

import android.view.View;

class AcceptTermsClickListener implements View.OnClickListener {
    final StartupFragment fragment;

    AcceptTermsClickListener(StartupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.acceptTerms();
    }
}
