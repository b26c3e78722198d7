/*
 * Runnable that makes the loading thread's adapter redraw its rows.
 */
package com.tordefen.obd;

class MapRefreshRunnable implements Runnable {
	final MapImageThread loader;
	MapRefreshRunnable(MapImageThread loader) {
		this.loader=loader;
	}
	@Override
	public void run() {
		loader.adapter.notifyDataSetChanged();
	}
}
