/*
 * Reloads the device list after a slot is emptied, with refreshFirst false so nothing is cleared.
 */
package com.tordefen.obd;

class ReloadDevicesRunnable implements Runnable {
	final UpdateDeviceDoneRunnable parent;
	
	ReloadDevicesRunnable(UpdateDeviceDoneRunnable r) {
		parent = r;
	}
	
	@Override
	public void run() {
		new LoadDevicesTask(parent.thread.fragment, parent.thread.fragment, false).execute();
	}
}
