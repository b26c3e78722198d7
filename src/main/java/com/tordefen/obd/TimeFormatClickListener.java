/*
 * Opens the time format picker when the time format row of the units settings screen is tapped.
 */
package com.tordefen.obd;

import android.view.View;

class TimeFormatClickListener implements View.OnClickListener {
    final SettingsUnitsFragment settingsFragment;

    TimeFormatClickListener(SettingsUnitsFragment settingsUnitsFragment) {
        settingsFragment = settingsUnitsFragment;
    }

    public void onClick(View view) {
        settingsFragment.showTimeFormatDialog();
    }
}
