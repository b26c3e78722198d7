/*
 * Trip list click handler: a trip with a route toggles its expanded state in the adapter, a trip
 * without one shows an info dialog about missing GPS, and a null item does nothing.
 */
package com.tordefen.obd;

import android.view.View;
import android.widget.AdapterView;

import com.tordefen.obdlibrary.log.AppLogger;
import com.tordefen.obdlibrary.trip.Trip;

class TripItemClickListener implements AdapterView.OnItemClickListener {
    final TripFragment fragment;

    TripItemClickListener(TripFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
        Trip trip = null;

        // Reads the trip from fragment.tripAdapter rather than from parent, so it relies on the
        // list's adapter being that same object.
        trip = (Trip)fragment.tripAdapter.getItem(position);
        if(trip!=null) {
            AppLogger.debug("TripFragment","Clicked trip:"+position+", expanded:"+fragment.tripAdapter.isExpanded(position)+", has valid gps:"+trip.hasRoute());

            if(trip.hasRoute()) {

                fragment.tripAdapter.toggleExpanded(position);
            } else {
                fragment.showMessageDialog(fragment.getString(R.string.info), fragment.getString(R.string.nogpsfortrip), 0, null);
            }
        }
    }
}
