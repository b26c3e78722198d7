/*
 * Trip list screen for a single device. onCreateView takes the device id and plate number from the
 * first of the server client's contracts, or from default shared preferences when there are no
 * contracts, and then wires the list, the pull-to-refresh and the reload controls. Loading is done
 * by TripLoadTask, which is given this fragment. onResume starts the first load, pull-to-refresh
 * reloads, and onUpdate loads more from lastTripIndex unless loadingMore is set. The reload button
 * clears tripAdapter and lastTripIndex first.
 */
package com.tordefen.obd;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.obdlibrary.log.AppLogger;

public class TripFragment extends BaseDialogFragment implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener, Refreshable {
    View messagePanel;

    TextView messageText;

    Button reloadButton;

    ListView tripList;

    ProgressBar loadingBar;

    String deviceId;

    SwipeRefreshLayout swipeRefresh;

    TextView lastUpdateLabel;

    /**
     * null means nothing loaded yet: onResume() then starts a load, and ReloadTripsClickListener
     * sets it back to null before reloading.
     */
    TripListAdapter tripAdapter = null;

    /**
     * -1 is the reset value set before a full reload; onUpdate() passes the current value to
     * TripLoadTask.execute().
     */
    int lastTripIndex = -1;

    /**
     * While true, onUpdate() starts no further load; this class only reads the flag and never sets
     * it.
     */
    boolean loadingMore = false;

    String plateNumber = "---";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip, container, false);

        deviceId = null;
        if(getApp().getController().getServerClient().contracts!=null) {
            // Only the first contract (index 0) supplies deviceId and plateNumber.
            deviceId = getApp().getController().getServerClient().contracts.optJSONObject(0).optString("deviceId");
            plateNumber = getApp().getController().getServerClient().contracts.optJSONObject(0).optJSONObject("asset").optString("plateNumber");
        }
        else {
            // Falls back to stored values. If no deviceId was stored it stays null, and onResume() then
            // starts no load.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            deviceId = prefs.getString("deviceId",null);
            plateNumber = prefs.getString("plateNum","---");
        }

        ((TextView)view.findViewById(R.id.lbCode)).setText(plateNumber);

        lastUpdateLabel = (TextView) view.findViewById(R.id.lbLastUpdate);


        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        Button btShow = (Button)view.findViewById(R.id.btShowRealtimeTrips);
        btShow.setOnClickListener(new ShowRealtimeTripsClickListener(this));
        // The realtime-trips button is wired but hidden, so its listener runs only if the button
        // is made visible again.
        btShow.setVisibility(View.GONE);

        tripList = (ListView)view.findViewById(R.id.tripList);

        loadingBar = (ProgressBar)view.findViewById(R.id.loading);


        tripList.setOnItemClickListener(new TripItemClickListener(this));


        messagePanel = view.findViewById(R.id.msgPanel);

        reloadButton = (Button)view.findViewById(R.id.btReloadTrips);
        reloadButton.setOnClickListener(new ReloadTripsClickListener(this));


        messageText = (TextView) view.findViewById(R.id.txtMsg);

        return view;
    }


    /**
     * Pull-to-refresh starts a TripLoadTask with flags false, true and no start index, whereas
     * onResume() passes false, false.
     */
    @Override
    public void onRefresh() {
        //try scroll update
        new TripLoadTask(this,deviceId,false,true).execute((Integer)null);
    }

    /**
     * Any message delivered here is ignored.
     */
    @Override
    public void handleMessage(Message msg) {



    }

    /**
     * Starts TripLoadTask with flags true, true and lastTripIndex as its argument; while
     * loadingMore is set the request is only logged.
     */
    @Override
    public void onUpdate() {
        AppLogger.debug("TripFragment","requested load more trips...");

        if (!loadingMore) {
            AppLogger.debug("TripFragment","should load more trips...");
            //try scroll update
            new TripLoadTask(this, deviceId,true,true).execute(lastTripIndex);
        }
    }


    @Override
    public void onStart(){
        super.onStart();

        // Reports the screen opening. onStop() reports the closing with the same category and label.
        CobraOBDServiceApplication.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(getString(R.string.APP_INFO))
                .setAction(getString(R.string.ACTION_TRIPS_OPENED))
                .setLabel("Demo App")
                .build());
    }

    @Override
    public void onStop(){
        super.onStop();

        CobraOBDServiceApplication.getInstance().getTracker().send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(getString(R.string.APP_INFO))
                .setAction(getString(R.string.ACTION_TRIPS_CLOSED))
                .setLabel("Demo App")
                .build());
    }
    @Override
    public void onResume(){
        super.onResume();

        // With a null deviceId this falls to the else branch, which attaches tripAdapter even when
        // it is null, so the spinner hides and the list shows empty; an existing adapter is reused
        // without reloading.
        if(tripAdapter == null && deviceId!=null) {
            new TripLoadTask(this,deviceId,false,false).execute((Integer)null);
        } else {

            tripList.setAdapter(tripAdapter);
            loadingBar.setVisibility(View.GONE);
            tripList.setVisibility(View.VISIBLE);
        }
    }
}
