/*
 * Reloads the device list with refreshFirst true, so the bonding table is cleared after the read.
 */
package com.tordefen.obd;

class RefreshReloadRunnable implements Runnable {
	final RefreshDoneRunnable parent;

	RefreshReloadRunnable(RefreshDoneRunnable r) {
		parent = r;
	}

	@Override
	public void run() {
		new LoadDevicesTask(parent.thread.fragment, parent.thread.fragment, true).execute();
	}
}
