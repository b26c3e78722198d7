package com.tordefen.obd;

import android.app.Activity;
import android.view.View;

/**
 * Asks the user to turn Bluetooth on (request 111 of PairingFragment.onActivityResult).
 */
class EnableBluetoothClickListener
        implements View.OnClickListener {
    final PairingFragment fragment;

    EnableBluetoothClickListener(PairingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View arg0) {
        // Feeds request 111 to onActivityResult as if it had come back OK with no data, so the
        // code must match the fragment's.
        fragment.onActivityResult(111, Activity.RESULT_OK, null);
    }
}
