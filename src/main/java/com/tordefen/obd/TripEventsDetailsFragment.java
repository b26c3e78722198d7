/*
 * Lists recent trip events from the library component. The list refreshes on resume, on the reload
 * button, and whenever a dongle trip start, update or end broadcast arrives. The adapter starts
 * empty; reloadEvents() fetches the events, swaps them into the adapter, notifies it and shows a
 * toast. onStart() registers a new TripEventsReceiver and onStop() unregisters it, so broadcasts
 * trigger reloads only while the fragment is started.
 */
package com.tordefen.obd;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.tordefen.obdlibrary.ObdApplication;

import java.util.List;

public class TripEventsDetailsFragment extends Fragment{
    private ListView listView;

    private TripEventsAdapter adapter;

    private TripEventsReceiver receiver = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip_events_details, container, false);

        ImageButton btReload = (ImageButton) view.findViewById(R.id.btReloadEvents);
        btReload.setOnClickListener(new ReloadEventsClickListener(this));

        listView = (ListView)view.findViewById(R.id.listViewDetails);

        adapter = new TripEventsAdapter(getActivity(),null);

        listView.setAdapter(adapter);



        return view;
    }



    public void reloadEvents(){
        // Calls getTripEvents with arguments 0 and 1000; the returned list replaces the adapter's
        // old one instead of being appended to it.
        List events = ObdApplication.getInstance().getComponent().getTripEvents(0, 1000);
        adapter.setEvents(events);
        adapter.notifyDataSetChanged();

        // The toast appears on every reload, including the automatic ones from onResume() and from
        // the receiver.
        Toast.makeText(getActivity(),R.string.events_updated, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStart(){
        super.onStart();


        // The receiver registered here is the one onStop() unregisters.
        receiver = new TripEventsReceiver(this);

        // register receiver for intents
        IntentFilter intFilter = new IntentFilter("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_STARTED");
        intFilter.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_UPDATED");
        intFilter.addAction("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_ENDED");

        getActivity().registerReceiver(receiver, intFilter);
    }

    @Override
    public void onStop(){
        super.onStop();

        if(receiver!=null){
            // receiver is not reset to null here; onStart() replaces it before the next
            // registration.
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Events reload each time onResume() runs, not only when the view is created.
        reloadEvents();

    }
}
