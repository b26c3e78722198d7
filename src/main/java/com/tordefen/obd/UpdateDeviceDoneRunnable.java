/*
 * Runs on the handler after a slot is written. It closes the wait dialog, then schedules
 * ReloadDevicesRunnable 100 ms later.
 */
package com.tordefen.obd;

class UpdateDeviceDoneRunnable implements Runnable {
	final UpdateDeviceThread thread;

	UpdateDeviceDoneRunnable(UpdateDeviceThread t) {
		thread = t;
	}

	@Override
	public void run() {
		thread.fragment.dismissDialogs();
		thread.fragment.handler.postDelayed(
				new ReloadDevicesRunnable(this), 100);
	}
}
