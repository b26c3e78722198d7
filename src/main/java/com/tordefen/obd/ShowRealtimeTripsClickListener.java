/*
 * Click handler that opens TripEventsDetailsActivity from the trip fragment with an explicit
 * intent that carries no extras; TripFragment hides the button it is attached to.
 */
package com.tordefen.obd;

import android.content.Intent;
import android.view.View;

class ShowRealtimeTripsClickListener implements View.OnClickListener {
    final TripFragment fragment;

    ShowRealtimeTripsClickListener(TripFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View arg0) {
        Intent i = new Intent(fragment.getActivity(), TripEventsDetailsActivity.class);
        fragment.startActivity(i);
    }
}
