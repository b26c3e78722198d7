/*
 * Runnable that logs and then tells the given TripListAdapter to redraw its rows, for posting to a
 * Handler.
 */
package com.tordefen.obd;

import com.tordefen.obdlibrary.log.AppLogger;

class AdapterRefreshRunnable implements Runnable {
	final TripListAdapter adapter;
	AdapterRefreshRunnable(TripListAdapter adapter) {
		this.adapter=adapter;
	}
	@Override
	public void run() {
		AppLogger.debug("TripListAdapter","calling notifydatasetchanged");
		adapter.notifyDataSetChanged();
	}
}
