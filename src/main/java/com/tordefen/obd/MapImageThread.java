/*
 * Background thread that builds a trip's map bitmap through the adapter, stores it in the row's
 * MarkerInfo and posts a list refresh to the adapter's Handler.
 */
package com.tordefen.obd;

import android.graphics.Bitmap;

import com.tordefen.obdlibrary.trip.Trip;

class MapImageThread extends Thread {
	private final Trip trip;
	private final MarkerInfo state;
	final TripListAdapter adapter;

	MapImageThread(TripListAdapter adapter, Trip trip, MarkerInfo state) {
		this.adapter=adapter;
		this.trip=trip;
		this.state=state;
	}
	@Override
	public void run() {
		Bitmap map=adapter.buildMapBitmap(trip);
		if (map!=null) {
			state.bitmap=map;
			adapter.handler.post(new MapRefreshRunnable(this));
		}
	}
}
