/*
 * Opens the distance units picker when the distance row of the units settings screen is tapped.
 */
package com.tordefen.obd;

import android.view.View;

class DistanceClickListener implements View.OnClickListener {
    private final SettingsUnitsFragment settingsFragment;

    DistanceClickListener(SettingsUnitsFragment settingsUnitsFragment) {
        settingsFragment = settingsUnitsFragment;
    }

    public void onClick(View view) {
        settingsFragment.showDistanceDialog();
    }
}
