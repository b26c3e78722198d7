/*
 * Turns the foreground service off on a background thread, then posts a WifiOnlyDisableRunnable to
 * the fragment's handler to update the label.
 */
package com.tordefen.obd;

import com.tordefen.obdlibrary.ObdApplication;

class WifiOnlyDisableThread extends Thread {
	final SettingsFragment fragment;
	
	WifiOnlyDisableThread(SettingsFragment f){
		fragment=f;
	}

	@Override
	public void run() {
		ObdApplication.getInstance().getComponent().setForegroundService(false);
		fragment.handler.post(new WifiOnlyDisableRunnable(this));
	}

}
