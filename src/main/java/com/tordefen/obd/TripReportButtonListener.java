package com.tordefen.obd;

import android.content.Intent;
import android.view.View;

/**
 * Opens the trip events stored on the phone from the settings screen.
 */
class TripReportButtonListener implements View.OnClickListener {
    final SettingsFragment fragment;

    TripReportButtonListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // getActivity() is null once the fragment is detached, so this works only while it is
        // attached.
        fragment.startActivity(new Intent(fragment.getActivity(), TripEventsDetailsActivity.class));
    }
}
