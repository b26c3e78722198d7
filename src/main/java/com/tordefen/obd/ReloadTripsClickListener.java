/*
 * Click handler that drops the trip fragment's adapter, resets lastTripIndex to -1, and starts a
 * fresh TripLoadTask for the fragment's device with no start index.
 */
package com.tordefen.obd;

import android.view.View;

class ReloadTripsClickListener implements View.OnClickListener {
    final TripFragment fragment;

    ReloadTripsClickListener(TripFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.tripAdapter = null;
        fragment.lastTripIndex = -1;
        new TripLoadTask(fragment,fragment.deviceId).execute((Integer)null);
    }
}
