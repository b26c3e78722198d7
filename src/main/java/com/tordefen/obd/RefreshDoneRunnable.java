/*
 * Runs on the handler after a clear succeeds. It closes the wait dialog, then schedules
 * RefreshReloadRunnable 100 ms later.
 */
package com.tordefen.obd;

class RefreshDoneRunnable implements Runnable {
	final RefreshDevicesThread thread;

	RefreshDoneRunnable(RefreshDevicesThread t) {
		thread = t;
	}

	@Override
	public void run() {
		thread.fragment.dismissDialogs();
		thread.fragment.handler.postDelayed(
				new RefreshReloadRunnable(this), 100);
	}
}
