/*
 * Opens the date format picker when the date format row of the units settings screen is tapped.
 */
package com.tordefen.obd;

import android.view.View;

class DateFormatClickListener implements View.OnClickListener {
    final SettingsUnitsFragment settingsFragment;

    DateFormatClickListener(SettingsUnitsFragment settingsUnitsFragment) {
        settingsFragment = settingsUnitsFragment;
    }

    public void onClick(View view) {
        settingsFragment.showDateFormatDialog();
    }
}
