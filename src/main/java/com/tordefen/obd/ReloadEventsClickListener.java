/*
 * Click handler that asks the trip events fragment to reload its event list; the clicked view is
 * not used.
 */
package com.tordefen.obd;

import android.view.View;

class ReloadEventsClickListener implements View.OnClickListener {
    final TripEventsDetailsFragment fragment;

    ReloadEventsClickListener(TripEventsDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.reloadEvents();
    }
}
