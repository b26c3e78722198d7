/*
 * Enables the foreground service off the UI thread, then posts a NotificationUpdateRunnable to the
 * fragment's handler so the screen is updated.
 */
package com.tordefen.obd;

import com.tordefen.obdlibrary.ObdApplication;

class NotificationUpdateThread extends Thread {
	final NotificationToggleListener listener;
	
	NotificationUpdateThread(NotificationToggleListener l){
		listener=l;
	}
	
	@Override
	public void run() {
		ObdApplication.getInstance().getComponent().setForegroundService(true);
		listener.fragment.handler.post(new NotificationUpdateRunnable(this));
	}

}
