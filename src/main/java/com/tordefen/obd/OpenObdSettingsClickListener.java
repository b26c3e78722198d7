/*
 * Opens ObdSettingsFragment in place of the settings screen when the serial number text is tapped,
 * sliding in from the right.
 */
package com.tordefen.obd;

import android.support.v4.app.FragmentTransaction;
import android.view.View;

class OpenObdSettingsClickListener
        implements View.OnClickListener {
    final SettingsFragment fragment;

    OpenObdSettingsClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, android.R.anim.slide_in_left,
                R.anim.slide_out_right);
        transaction.replace(R.id.container, new ObdSettingsFragment(), "obd_settings");
        // Adding to the back stack under "obd_settings" lets Back pop this transaction and return
        // to settings with the reverse slide animations.
        transaction.addToBackStack("obd_settings");
        transaction.commit();
    }
}
