/*
 * Closes the wait dialog after a successful reset and schedules no reload.
 */
package com.tordefen.obd;

class ResetDoneRunnable implements Runnable {
	final ResetDeviceThread thread;

	ResetDoneRunnable(ResetDeviceThread t) {
		thread = t;
	}

	@Override
	public void run() {
		thread.fragment.dismissDialogs();
	}
}
