/*
 * Shows the events of one trip. It reads the Trip serialized in the host activity's intent under
 * "trip", binds it to a TripDetailsAdapter, and writes the trip id and start time into the header.
 */
package com.tordefen.obd;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tordefen.obdlibrary.trip.Trip;

public class TripDetailsFragment extends Fragment{
    private ListView listView;
    private Trip trip;

    private TripDetailsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_details, container, false);

        listView = (ListView)view.findViewById(R.id.listViewDetails);
        // The intent must carry a non-null "trip" extra, because the header line below
        // dereferences it directly.
        trip = (Trip) getActivity().getIntent().getSerializableExtra("trip");

        adapter = new TripDetailsAdapter(getActivity(),trip);

        listView.setAdapter(adapter);


        ((TextView)view.findViewById(R.id.txtTripId)).setText("TRIP ID: " + trip.getTripId()+", "+trip.getStartTime());



        return view;
    }

}
