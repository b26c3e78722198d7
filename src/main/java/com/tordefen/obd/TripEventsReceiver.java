/*
 * Broadcast receiver that logs every action it gets and has the events fragment reload when the
 * action is a dongle trip start, update or end.
 */
package com.tordefen.obd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordefen.obdlibrary.log.AppLogger;

class TripEventsReceiver extends BroadcastReceiver {
    final TripEventsDetailsFragment fragment;

    TripEventsReceiver(TripEventsDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AppLogger.debug("TripEventsDetails","event receiver onReceive(), action:"+action);
        // These are the same three actions the fragment's IntentFilter registers; any other action
        // delivered here is logged and otherwise ignored.
        if("com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_STARTED".equals(action)||
                "com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_UPDATED".equals(action) ||
                "com.tordefen.obdlibrary.ACTION_DONGLE_TRIP_ENDED".equals(action)){

            fragment.reloadEvents();
        }
    }
}
