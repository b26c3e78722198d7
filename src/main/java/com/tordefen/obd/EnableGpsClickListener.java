package com.tordefen.obd;

import android.app.Activity;
import android.view.View;

/**
 * Opens the location settings so the user turns GPS on (request 333 of
 * PairingFragment.onActivityResult).
 */
class EnableGpsClickListener
        implements View.OnClickListener {
    final PairingFragment fragment;

    EnableGpsClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View arg0) {
        // Feeds request 333 to onActivityResult as if it had come back OK with no data, so the
        // code must match the fragment's.
        fragment.onActivityResult(333, Activity.RESULT_OK, null);
    }
}
