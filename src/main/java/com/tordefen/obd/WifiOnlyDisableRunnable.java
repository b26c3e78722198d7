/*
 * Runs on the fragment's handler after the foreground service was turned off; it shows disabled on
 * the foreground label and closes dialogs.
 */
package com.tordefen.obd;

class WifiOnlyDisableRunnable implements Runnable {
	final WifiOnlyDisableThread thread;
	
	WifiOnlyDisableRunnable(WifiOnlyDisableThread t){
		thread=t;
	}
	
	@Override
	public void run() {
		thread.fragment.foregroundText.setText(R.string.disabled);
		thread.fragment.dismissDialogs();
 	}

}
