/*
 * Back button of the units settings screen: pops the most recent back stack entry of the
 * fragment's manager, returning to the previous screen.
 */
package com.tordefen.obd;

import android.view.View;

class SettingsBackListener implements View.OnClickListener {
    final SettingsUnitsFragment settingsFragment;

    SettingsBackListener(SettingsUnitsFragment settingsUnitsFragment) {
        settingsFragment = settingsUnitsFragment;
    }

    public void onClick(View view) {
        settingsFragment.getFragmentManager().popBackStack();
    }
}
